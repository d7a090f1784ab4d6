/*
 * Wraps one private SharedPreferences file that holds string values. Every call looks the file up
 * through the context in AppContext, so setConfig must have run first.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preference store.
 */
public final class CacheStore {
    private static final String NAME = "m4399_ope_cache";

    private static SharedPreferences prefs() {
        return AppContext.getInstance().getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background, but a later read in this process already sees
        // the new value.
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
