/*
 * The game's web view, with JavaScript turned on when it is built.
 */
package com.melverel.gameqianguohwu;

import android.content.Context;
import android.webkit.WebView;

/**
 * The game's web view. Tencent's X5 SDK is not available, so this is the platform WebView.
 */
public class X5WebView extends WebView {
    public X5WebView(Context context) {
        super(context);
        // Without this the page could run no scripts and could not call the GameApi bridge that
        // MainActivity adds.
        getSettings().setJavaScriptEnabled(true);
    }
}
