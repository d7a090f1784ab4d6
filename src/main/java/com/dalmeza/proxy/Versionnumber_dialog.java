/*
 * Reads both game settings through DeviceUtil.getGameInfo on the given activity. The dialog is
 * shown before the delay is read, and the dismissal is posted to the main looper.
 */
package com.dalmeza.proxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.dalmeza.utils.DeviceUtil;

/**
 * Shows the version text from the game settings for banhaoxinxitime seconds.
 */
public class Versionnumber_dialog {
    private final Activity mActivity;

    public Versionnumber_dialog(Activity activity) {
        mActivity = activity;
    }

    public void dialogShow() {
        final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setMessage(DeviceUtil.getGameInfo(mActivity, "VERSION_INFO"))
                .create();
        dialog.show();
        // The setting is parsed as whole seconds and multiplied by 1000 for postDelayed, so a
        // setting of 3 gives a 3000 ms delay.
        long seconds = Long.parseLong(DeviceUtil.getGameInfo(mActivity, "banhaoxinxitime"));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dismissal is skipped if the dialog was already closed or the activity was
                // destroyed in the meantime.
                if (dialog.isShowing() && !mActivity.isDestroyed()) {
                    dialog.dismiss();
                }
            }
        }, seconds * 1000);
    }
}
