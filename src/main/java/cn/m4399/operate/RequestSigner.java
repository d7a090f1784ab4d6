/*
 * Signs request parameters with a key using MD5. It returns a new map, so the caller's params are
 * never changed.
 */
package cn.m4399.operate;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class RequestSigner {
    /**
     * Returns the params plus "sign": the MD5 of the URL's path, "?", every param as k=v sorted by
     * key and joined by "&", and the key. The path alone is signed, so the signature does not
     * depend on the host the request goes to.
     */
    public static Map<String, String> sign(String url, Map<String, String> params, String key) {
        // Example: for a URL whose path is /pay/x.html, with params b=2 and a=1 and key K, the
        // signed text is /pay/x.html?a=1&b=2K.
        StringBuilder text = new StringBuilder(URI.create(url).getPath()).append('?');
        String separator = "";
        // TreeMap sorts the keys in natural string order; only a copy is sorted.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            text.append(separator).append(e.getKey()).append('=').append(e.getValue());
            separator = "&";
        }
        Map<String, String> signed = new HashMap<>(params);
        // The key is appended right after the last param with no separator.
        signed.put("sign", Md5Util.md5Hex(text.append(key).toString()));
        return signed;
    }
}
