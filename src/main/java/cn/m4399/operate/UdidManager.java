/*
 * Supplies a persistent device id that is kept in memory and mirrored both to files on external
 * storage and to a preference cache. getUdid returns the in-memory value, otherwise reads storage,
 * and otherwise generates a new id and saves it to both stores. An id is accepted only when its
 * checksum suffix matches, so a truncated or edited copy is ignored and rewritten from the other
 * store on the next read. File storage works only while external-storage write permission is
 * granted; without it the preference cache alone carries the id.
 */
package cn.m4399.operate;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

class UdidManager {
    private final CompositeUdidStorage storage = new CompositeUdidStorage();
    /**
     * Empty means not loaded yet; getUdid is synchronized so that concurrent first calls on one
     * instance share a single id.
     */
    private String udid = "";

    @NonNull
    synchronized String getUdid() {
        // The second check assigns the stored value, so storage is read only when the memory copy
        // is empty, and an id is generated only when storage also returns empty.
        if (TextUtils.isEmpty(udid) && TextUtils.isEmpty(udid = storage.get())) {
            udid = UdidGenerator.generate();
            storage.save(udid);
        }
        return udid;
    }

    /**
     * Composite storage, it will backup while writing, and backup while reading.
     */
    private static class CompositeUdidStorage implements UdidStorage {
        private final FileUdidStorage fileStorage = new FileUdidStorage();
        private final PrefUdidStorage prefStorage = new PrefUdidStorage();

        @Override
        public void save(@NonNull String udid) {
            // Clearing first follows the UdidStorage contract and removes stale copies in every
            // directory before rewriting.
            clear();
            fileStorage.save(udid);
            prefStorage.save(udid);
        }

        @Override
        @NonNull
        public String get() {
            final String fromFile = fileStorage.get();
            final String fromPref = prefStorage.get();

            // Always read from file(while file is existing), fallback to SP. If both of these two
            // ways aren't available, then it lets the caller to generate a new udid(return "").
            final String udid;
            if (UdidGenerator.isValid(fromFile)) {
                udid = fromFile;
            } else if (UdidGenerator.isValid(fromPref)) { // note: fallback to SP.
                udid = fromPref;
            } else {
                udid = "";
            }

            // Backup while reading, it will heal the lost or broken of storage automatically.
            if (!udid.equals(fromFile)) {
                fileStorage.save(udid);
            }
            if (!udid.equals(fromPref)) {
                prefStorage.save(udid);
            }

            return udid;
        }

        @Override
        public void clear() {
            fileStorage.clear();
            prefStorage.clear();
        }
    }

    /**
     * An id is 62 chars: a 48-char payload (the 14-digit timestamp, the MD5 hex of a random UUID,
     * then "00") followed by the first 14 chars of the MD5 hex of SALT plus payload.
     */
    private static class UdidGenerator {
        private static final String SALT = "cn.example.uuid";
        private static final int PAYLOAD_LENGTH = 48;
        private static final int CHECKSUM_LENGTH = 14;
        private static final int UDID_LENGTH = PAYLOAD_LENGTH + CHECKSUM_LENGTH;

        @NonNull
        public static String generate() {
            // Local time to the second; the random part keeps ids made in the same second
            // distinct.
            final String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            final String random = Md5Util.md5Hex(UUID.randomUUID().toString());
            final String reserved = "00";

            final String payload = time + random + reserved;

            return payload + checksum(payload);
        }

        @NonNull
        private static String checksum(@NonNull String payload) {
            return Md5Util.md5Hex(SALT + payload).substring(0, CHECKSUM_LENGTH);
        }

        public static boolean isValid(@Nullable String udid) {
            // Null and wrong lengths are rejected before slicing, so substring never throws here.
            if (udid == null || UDID_LENGTH != udid.length()) {
                return false;
            }

            final String payload = udid.substring(0, PAYLOAD_LENGTH);
            final String signature = udid.substring(PAYLOAD_LENGTH);

            return signature.equals(checksum(payload));
        }
    }

    private interface UdidStorage {

        /**
         * Cache the udid, you should explicitly call {@link #clear} before caching.
         *
         * @param udid The new udid.
         */
        void save(@NonNull String udid);

        /**
         * Read udid from the cache. You should check whether it is available.
         *
         * @return Get the udid, or return "".
         */
        @NonNull
        String get();

        /**
         * Clear the cache of udid, especially on file.
         */
        void clear();
    }

    /**
     * The way to storage udid to file system, while external storage permission is granted.
     */
    private static class FileUdidStorage implements UdidStorage {
        /**
         * The same file name is kept in each of DIR_NAMES under the external-storage root; reads
         * return the first valid copy in array order.
         */
        private static final String UDID_FILE = ".sys_idx0";
        private static final String BACKUP_FILE = ".cn.example.udid.txt";
        private static final String[] DIR_NAMES = new String[]{".system_ext", ".system_process",
                "Download", "Music", "Video", "Picture"};

        private boolean hasStoragePermission() {
            return PackageManager.PERMISSION_GRANTED ==
                    ContextCompat.checkSelfPermission(AppContext.getInstance().getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        private File getExternalDir() {
            return Environment.getExternalStorageDirectory();
        }

        @NonNull
        private String readUdidFile() {
            final File sdCard = getExternalDir();
            String udid;
            for (String dir : DIR_NAMES) {
                try {
                    final File folder = new File(sdCard, dir);
                    final File udidFile = new File(folder, UDID_FILE);
                    // A missing, unreadable or invalid file only moves the search on to the next
                    // directory.
                    if (udidFile.exists() && UdidGenerator.isValid(udid = FileUtils.readText(udidFile))) {
                        return udid;
                    }
                } catch (Exception e) {
                    if (Logger.isEnabled()) {
                        Logger.d(e.getMessage());
                    }
                }
            }

            return "";
        }

        private void deleteUdidFiles() {
            final File sdCard = getExternalDir();
            for (String dir : DIR_NAMES) {
                try {
                    final File folder = new File(sdCard, dir);
                    final File udidFile = new File(folder, UDID_FILE);
                    if (udidFile.exists()) {
                        udidFile.delete();
                    }
                } catch (Exception e) {
                    if (Logger.isEnabled()) {
                        Logger.d(e.getMessage());
                    }
                }
            }

            try {
                final File backupFile = new File(sdCard, BACKUP_FILE);
                if (backupFile.exists()) {
                    backupFile.delete();
                }
            } catch (Exception e) {
                if (Logger.isEnabled()) {
                    Logger.d(e.getMessage());
                }
            }
        }

        @Override
        public void save(@NonNull String udid) {
            if (hasStoragePermission()) {
                writeUdidFiles(udid);
            }
        }

        @Override
        @NonNull
        public String get() {
            // Without the permission this store reports nothing, so the composite falls back to
            // preferences.
            return hasStoragePermission() ? readUdidFile() : "";
        }

        private void writeUdidFiles(@NonNull String udid) {
            final File sdcard = getExternalDir();
            // Each directory is written on its own, so a failure is logged and the other
            // directories still get a copy; mkdir creates only the last level under the root.
            for (String dir : DIR_NAMES) {
                try {
                    final File folder = new File(sdcard, dir);
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    final File udidFile = new File(folder, UDID_FILE);
                    FileUtils.writeText(udidFile, udid);

                } catch (Exception e) {
                    if (Logger.isEnabled()) {
                        Logger.d(e.getMessage());
                    }
                }
            }

            try {
                // A further copy at the root of external storage, which deleteUdidFiles also
                // removes.
                final File backupFile = new File(sdcard, BACKUP_FILE);
                FileUtils.writeText(backupFile, udid);
            } catch (Exception e) {
                if (Logger.isEnabled()) {
                    Logger.d(e.getMessage());
                }
            }
        }

        @Override
        public void clear() {
            if (hasStoragePermission()) {
                deleteUdidFiles();
            }
        }
    }

    /**
     * The way to save udid to SP.
     */
    private static class PrefUdidStorage implements UdidStorage {
        private static final String KEY = "local_udid";

        @Override
        public void save(@NonNull String udid) {
            CacheStore.putString(KEY, udid);
        }

        @Override
        @NonNull
        public String get() {
            // An invalid stored value is reported as "", so the composite treats it as absent and
            // rewrites it.
            final String udid = CacheStore.getString(KEY, "");
            return UdidGenerator.isValid(udid) ? udid : "";
        }

        @Override
        public void clear() {
            CacheStore.remove(KEY);
        }
    }
}
