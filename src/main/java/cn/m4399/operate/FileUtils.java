/*
 * Reads and writes whole files as UTF-8 text. Both directions close their stream even when an
 * IOException is thrown.
 */
package cn.m4399.operate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    public static String readText(File file) throws IOException {
        return readText(new FileInputStream(file));
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream. Only the n bytes actually read are written,
            // because the last read may fill the buffer only partly.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static void writeText(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            // TextCodec encodes as UTF-8, which matches what readText decodes. An existing file is
            // overwritten, not appended to.
            out.write(TextCodec.encode(text));
        } finally {
            out.close();
        }
    }
}
