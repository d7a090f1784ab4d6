/*
 * Hosts the game page in a web view, exposes GameApi to the page's JavaScript and starts Kgame. It
 * runs login again when the login permission request comes back with every permission granted.
 */
package com.melverel.gameqianguohwu;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dalmeza.main.Kgame;
import com.dalmeza.utils.DeviceUtil;

public class MainActivity extends Activity {
    /** GameApi.cherkPermission(): login runs again once all are granted. */
    public static final int REQUEST_LOGIN_PERMISSIONS = 100;
    /** GameApi.cherkPermissionNoNeedPermission(): no follow-up. */
    public static final int REQUEST_MISSING_PERMISSIONS = 101;

    public X5WebView webView;
    public GameApi gameApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new X5WebView(this);
        setContentView(webView);
        gameApi = new GameApi(this, webView);
        // Registered before loadUrl so the page's scripts can find the GameApi object from their
        // first run.
        webView.addJavascriptInterface(gameApi, "GameApi");
        // The URL comes from the bundled properties file, which is read again here.
        webView.loadUrl(DeviceUtil.getGameInfo(this, "GAME_URL"));
        Kgame.getInstance().onCreate(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes, REQUEST_MISSING_PERMISSIONS among them, need no follow-up. An empty
        // result array comes from an interrupted request and counts as not granted.
        if (requestCode != REQUEST_LOGIN_PERMISSIONS || grantResults.length == 0) {
            return;
        }
        // A single denial among several stops the retry, so login runs again only when every
        // permission was granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        gameApi.login();
    }
}
