/*
 * Singleton entry point that the game calls for SDK actions. onCreate initializes through
 * YaYawanconstants. login and pay first store their callback, and for pay the order, in YYWMain's
 * static fields, then start the action on the UI thread. doGetVerifiedInfo and anim answer their
 * own callbacks on the UI thread. exit and setData pass straight through on the caller's thread.
 */
package com.dalmeza.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;

import com.dalmeza.callback.YYWAnimCallBack;
import com.dalmeza.callback.YYWApiCallback;
import com.dalmeza.callback.YYWExitCallback;
import com.dalmeza.callback.YYWPayCallBack;
import com.dalmeza.callback.YYWUserCallBack;
import com.dalmeza.domain.YYWOrder;
import com.dalmeza.impl.YaYawanconstants;
import com.dalmeza.utils.Yayalog;
import com.melverel.gameqianguohwu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Kgame {
    private static final Kgame INSTANCE = new Kgame();

    public static Kgame getInstance() {
        return INSTANCE;
    }

    public void onCreate(Activity activity) {
        YaYawanconstants.inintsdk(activity);
        YaYawanconstants.onCreate(activity);
    }

    /*
     * GameApi's JavaScript methods run on the WebView's bridge thread. The callbacks of login, pay and
     * doGetVerifiedInfo load URLs into the WebView and the SDK opens dialogs, so these run on the UI thread.
     */
    public void login(final Activity activity, YYWUserCallBack callback) {
        // The callback is stored before the login is posted, so it is already in place whenever
        // the login reports back.
        YYWMain.mUserCallBack = callback;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                YaYawanconstants.login(activity);
            }
        });
    }

    public void pay(final Activity activity, final YYWOrder order, YYWPayCallBack callback) {
        // The order and the callback go into the static fields before the pay call is posted, and
        // they replace those of any earlier pay.
        YYWMain.mOrder = order;
        YYWMain.mPayCallBack = callback;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes the order id and the current time in whole seconds. For example, 12345 ms
                // becomes 12.
                YaYawanconstants.pay(activity, order.id, null, String.valueOf(System.currentTimeMillis() / 1000));
            }
        });
    }

    public void exit(Activity activity, YYWExitCallback callback) {
        YaYawanconstants.exit(activity, callback);
    }

    public void setData(Activity activity, String roleId, String uid, String roleName, String type,
                        String serverid, String servername, String vip) {
        // The arguments are reordered for the SDK: roleId, roleName, an empty string, serverid,
        // servername, another empty string, and type last.
        YaYawanconstants.setData(activity, roleId, roleName, "", serverid, servername, "", type);
    }

    public void doGetVerifiedInfo(Activity activity, final YYWApiCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OperateCenter center = OperateCenter.getInstance();
                // With no account logged in, the callback is cancelled instead of getting data.
                if (!center.isLogin()) {
                    callback.onVerifyCancel();
                    return;
                }
                User user = center.getCurrentAccount();
                JSONObject json = new JSONObject();
                try {
                    json.put("uid", user.getUid());
                    json.put("realname", user.realName);
                } catch (JSONException e) {
                    Yayalog.loger("doGetVerifiedInfo JSONException: " + e.getMessage());
                }
                callback.onVerifySuccess(json.toString());
            }
        });
    }

    /**
     * Slides the logo in over the activity's content, then removes it and reports success.
     */
    public void anim(final Activity activity, final YYWAnimCallBack callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The logo is added to the activity's content frame, centred at its natural size,
                // so it lies over the game's views.
                final ViewGroup content = activity.findViewById(android.R.id.content);
                final ImageView logo = new ImageView(activity);
                logo.setImageResource(R.drawable.youwanlogo);
                content.addView(logo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.yaya_slide_in_up);
                logo.startAnimation(animation);
                // The delay equals the animation's duration, so a 500 ms slide removes the logo
                // about 500 ms after it starts.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        content.removeView(logo);
                        callback.onAnimSuccess(null, null);
                    }
                }, animation.getDuration());
            }
        });
    }
}
