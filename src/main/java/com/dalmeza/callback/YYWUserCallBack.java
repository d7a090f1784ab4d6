/*
 * Callback for login and session events. Kgame.login stores it in YYWMain.mUserCallBack before the
 * login starts.
 */
package com.dalmeza.callback;

import com.dalmeza.domain.YYWUser;

public interface YYWUserCallBack {
    void onLoginSuccess(YYWUser user, Object tag);

    void onLoginFailed(String msg, Object tag);

    void onCancel();

    void onLogout(Object tag);
}
