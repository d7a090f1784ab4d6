/*
 * Shows a short greeting toast with a custom layout after a login.
 */
package com.dalmeza.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melverel.gameqianguohwu.R;

public class Handle {
    /**
     * Greets the signed-in user with a short toast.
     */
    public static void login_handler(final Activity activity, String uid, final String userName) {
        // Posted to the UI thread because views must be inflated and a toast shown there, so
        // callers may call this from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = LayoutInflater.from(activity).inflate(R.layout.jfacountloginsuccess, null);
                TextView name = view.findViewById(R.id.tv_user_name);
                // The greeting is a format resource, and userName fills its argument.
                name.setText(activity.getString(R.string.yaya_login_greeting, userName));
                Toast toast = new Toast(activity);
                toast.setView(view);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
