/*
 * Packs the session, the user name and the bundled game id into one JSON string token.
 */
package com.dalmeza.utils;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    public static String formatToken(Activity activity, String session, String userName) {
        JSONObject json = new JSONObject();
        try {
            json.put("session", session);
            json.put("username", userName);
            // Reads the assets file on each call. When GAME_ID is missing, putting its null value
            // leaves the key out of the token.
            json.put("gameid", DeviceUtil.getGameId(activity));
        } catch (JSONException e) {
            Yayalog.loger("formatToken JSONException: " + e.getMessage());
        }
        return json.toString();
    }
}
