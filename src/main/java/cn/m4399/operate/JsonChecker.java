/*
 * Collects checks on a JSON object and runs them in check. Required top-level keys are checked
 * first, then expected values along key paths, and the first miss fails the whole check.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects expectations on a JSON body; check passes only when all of them hold.
 */
public class JsonChecker {
    private final List<Object[]> expected = new ArrayList<>();
    private final List<String> required = new ArrayList<>();

    /**
     * The value found at path (nested object keys) must equal value, compared as text.
     */
    public JsonChecker expect(Object value, String... path) {
        // The value and its path are stored together; check casts the second element back to
        // String[].
        expected.add(new Object[]{value, path});
        return this;
    }

    public JsonChecker require(String... keys) {
        for (String key : keys) {
            required.add(key);
        }
        return this;
    }

    public boolean check(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (String key : required) {
            if (!json.has(key)) {
                return false;
            }
        }
        for (Object[] one : expected) {
            Object found = valueAt(json, (String[]) one[1]);
            // Comparing String.valueOf of both sides lets an expected int 200 match a JSON 200 or
            // "200". A missing value always fails.
            if (found == null || !String.valueOf(one[0]).equals(String.valueOf(found))) {
                return false;
            }
        }
        return true;
    }

    private static Object valueAt(JSONObject json, String[] path) {
        // Steps through every path key but the last as a nested object. A missing or non-object
        // step leaves json null.
        for (int i = 0; i < path.length - 1 && json != null; i++) {
            json = json.optJSONObject(path[i]);
        }
        // Example: path {"code"} reads json.opt("code") directly, while path {"result", "code"}
        // reads code inside the result object. An empty path gives null.
        return json == null || path.length == 0 ? null : json.opt(path[path.length - 1]);
    }
}
