package cn.m4399.operate;

import java.security.MessageDigest;

/**
 * The type SHA1 holder.
 */
public final class Sha1Util {
    /**
     * Hex representation for sha1 of string specified <code>signSrc</code>.
     *
     * @param signSrc String to be sha1
     * @return The sha1 string
     */
    public static String sha1Hex(String signSrc) {
        // Returns null, not "", for null or empty input and when hashing or UTF-8 encoding throws.
        String data = null;
        try {
            if (!StringUtils.isEmpty(signSrc)) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(signSrc.getBytes("UTF-8"));
                byte[] arrayResult = md.digest();
                StringBuilder stringBuilder = new StringBuilder();
                for (byte item : arrayResult) {
                    // %02x prints each byte as two lowercase digits even when it is negative, e.g.
                    // -1 becomes "ff", giving 40 chars in total.
                    stringBuilder.append(String.format("%02x", item));
                }
                data = stringBuilder.toString();
            }
        } catch (Exception ignored) {
        }
        return data;
    }
}
