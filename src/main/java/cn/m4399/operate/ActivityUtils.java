/*
 * Tells whether an activity can still show UI: it is present, not finishing and not destroyed.
 */
package cn.m4399.operate;

import android.app.Activity;

public final class ActivityUtils {
    public static boolean isValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
