/*
 * Encodes text as UTF-8 bytes; a null argument becomes the bytes of "null".
 */
package cn.m4399.operate;

import java.nio.charset.Charset;

public final class TextCodec {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static byte[] encode(CharSequence text) {
        return String.valueOf(text).getBytes(UTF_8);
    }
}
