/*
 * Shows short toasts from any thread, using the context held by AppContext.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastUtils {
    public static void show(final String msg) {
        // Posting to the main looper lets background threads show a toast, since a toast must be
        // shown from a looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getInstance().getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void show(int resId) {
        // A resource id of 0 shows an empty toast.
        show(ResourceUtils.getString(resId));
    }
}
