/*
 * Tells whether the activity already holds a given runtime permission.
 */
package com.jf.permissonutils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    public static boolean checkPermission(Activity activity, String permission) {
        // Any result other than granted reads as false.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
