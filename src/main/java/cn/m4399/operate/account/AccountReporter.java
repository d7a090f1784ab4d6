/*
 * Maps an API result code to its effect. A session-invalid code ends the session and tells the
 * game, and any other code is only logged when debug is on.
 */
package cn.m4399.operate.account;

import android.content.Context;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Logger;

/**
 * Reacts to the codes that API calls end with.
 */
public final class AccountReporter {
    /**
     * The server no longer accepts the session.
     */
    public static final int CODE_SESSION_INVALID = 606;

    public static void report(Context context, int code, String msg) {
        if (code == CODE_SESSION_INVALID) {
            AppContext.getInstance().endSession();
        } else {
            Logger.debug("API code %s: %s", code, msg);
        }
    }
}
