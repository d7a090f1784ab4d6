/*
 * Callback for the verified-info request. Kgame sends the uid and realname as JSON text, or
 * cancels when no account is logged in.
 */
package com.dalmeza.callback;

public interface YYWApiCallback {
    void onVerifySuccess(String infos);

    void onVerifyCancel();
}
