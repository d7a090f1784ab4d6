/*
 * Wraps the platform progress dialog, which cannot be cancelled and takes its message from a
 * string resource. show and dismiss act only while ActivityUtils.isValid accepts the owning
 * activity. open builds the dialog and shows it in one call.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ResourceUtils;

/**
 * A "please wait" dialog that is safe to show and dismiss when its activity has gone.
 */
public class ProgressDialog {
    private final Activity activity;
    private final android.app.ProgressDialog dialog;

    public ProgressDialog(Activity activity, int msgResId) {
        this.activity = activity;
        this.dialog = new android.app.ProgressDialog(activity);
        dialog.setMessage(ResourceUtils.getString(msgResId));
        dialog.setCancelable(false);
    }

    public static ProgressDialog open(Activity activity, int msgResId) {
        ProgressDialog dialog = new ProgressDialog(activity, msgResId);
        dialog.show();
        return dialog;
    }

    public void show() {
        if (ActivityUtils.isValid(activity)) {
            dialog.show();
        }
    }

    public void dismiss() {
        // Dismissing needs the dialog to be showing and the activity to be valid. Otherwise the
        // call does nothing.
        if (dialog.isShowing() && ActivityUtils.isValid(activity)) {
            dialog.dismiss();
        }
    }
}
