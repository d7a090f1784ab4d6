/*
 * Reads key-value settings bundled in the app's assets and answers whether an activity is in
 * landscape. getGameInfo opens and parses the properties file again on every call, with no
 * caching, and getGameId is a shortcut to one of its keys.
 */
package com.dalmeza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class DeviceUtil {
    private static final String GAME_INFO_FILE = "gameinfo.properties";

    /**
     * A value from the game settings file in the assets, or null when the key or the file is missing.
     */
    public static String getGameInfo(Context context, String key) {
        Properties properties = new Properties();
        Reader reader = null;
        try {
            // Values are decoded as UTF-8 so they may hold non-ASCII text. A missing file throws
            // here, is logged, and leaves properties empty, so the lookup below gives null.
            reader = new InputStreamReader(context.getAssets().open(GAME_INFO_FILE), "UTF-8");
            properties.load(reader);
        } catch (IOException e) {
            Yayalog.loger("getGameInfo failed: " + e.getMessage());
        } finally {
            // reader stays null when open failed, so only a stream that was opened gets closed. A
            // failure to close is dropped because the values are already loaded by then.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return properties.getProperty(key);
    }

    public static String getGameId(Context context) {
        return getGameInfo(context, "GAME_ID");
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
