/*
 * Callback for the pay outcome. Kgame.pay stores it in YYWMain.mPayCallBack together with the
 * order it was given.
 */
package com.dalmeza.callback;

import com.dalmeza.domain.YYWOrder;
import com.dalmeza.domain.YYWUser;

public interface YYWPayCallBack {
    void onPaySuccess(YYWUser user, YYWOrder order, Object tag);

    void onPayFailed(String orderId, Object tag);

    void onPayCancel(String orderId, Object tag);
}
