package com.dalmeza.main;

import com.dalmeza.callback.YYWPayCallBack;
import com.dalmeza.callback.YYWUserCallBack;
import com.dalmeza.domain.YYWOrder;
import com.dalmeza.domain.YYWUser;

/**
 * Static slots shared by the wrapper. Kgame.login and Kgame.pay write the user callback, the order
 * and the pay callback here, and each call replaces the last, so only one login and one pay are
 * tracked at a time.
 */
public class YYWMain {
    public static YYWUser mUser;
    public static YYWOrder mOrder;
    public static YYWUserCallBack mUserCallBack;
    public static YYWPayCallBack mPayCallBack;
}
