/*
 * Callback for the logo animation. Kgame.anim calls onAnimSuccess on it with a null message and a
 * null tag.
 */
package com.dalmeza.callback;

public interface YYWAnimCallBack {
    void onAnimSuccess(String msg, Object tag);

    void onAnimFailed(String msg, Object tag);

    void onAnimCancel(String msg, Object tag);
}
