/*
 * Holds a name/func pair filled from JSON; keys that are absent become empty strings.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public class NamedFunc {
    private String name;
    private String func;

    NamedFunc parse(JSONObject jsonItem) {
        // A null item yields a fresh instance with null fields and leaves this one untouched.
        if (jsonItem == null) {
            return new NamedFunc();
        }
        name = jsonItem.optString("name", "");
        func = jsonItem.optString("func", "");
        return this;
    }

    public String getName() {
        return name;
    }

    public String getFunc() {
        return func;
    }
}
