/*
 * Adapts the OperateCenter SDK to the YYWMain callbacks through static methods and shared static
 * state. inintsdk must run first: it stores the activity used by initSDK and tishi, builds the SDK
 * config from the GAME_KEY game info and the screen orientation, and registers a global listener
 * that sets isInit and turns a logout or an account switch into loginOut. login, pay, exit and
 * setData all use mOpeCenter, so they depend on that setup. Results flow back through loginSuce,
 * loginFail, paySuce and payFail, which forward to YYWMain.mUserCallBack or YYWMain.mPayCallBack
 * when those are set. The lifecycle hooks are empty apart from onCreate, which may show the
 * version dialog.
 */
package com.dalmeza.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.User;

import com.dalmeza.callback.YYWExitCallback;
import com.dalmeza.domain.YYWUser;
import com.dalmeza.main.YYWMain;
import com.dalmeza.proxy.Versionnumber_dialog;
import com.dalmeza.utils.DeviceUtil;
import com.dalmeza.utils.Handle;
import com.dalmeza.utils.JSONUtil;
import com.dalmeza.utils.Yayalog;

public class YaYawanconstants {
    /**
     * Activity captured by inintsdk; initSDK and tishi read it, so both need inintsdk to have run
     * first.
     */
    private static Activity mActivity;
    static OperateCenter mOpeCenter;

    /**
     * Set only by onInitFinished; login will not open the SDK login until this is true.
     */
    private static Boolean isInit = false;// 初始化是否完成

    /**
     * Each run sets a fresh config and calls init again, so a call from login repeats the whole
     * setup with the stored mActivity.
     */
    private static void initSDK() {
        mOpeCenter = OperateCenter.getInstance();

        String gamekey = DeviceUtil.getGameInfo(mActivity, "GAME_KEY");
        Yayalog.loger("gamekey = "+gamekey);
        // 方向：0 横屏，1 竖屏
        if(DeviceUtil.isLandscape(mActivity)) {
            mOpeCenter.setConfig(new OperateConfig.Builder(mActivity).setDebugEnabled(false)
                    .setGameKey(gamekey).setOrientation(0).build());
        }else{
            mOpeCenter.setConfig(new OperateConfig.Builder(mActivity).setDebugEnabled(false)
                    .setGameKey(gamekey).setOrientation(1).build());
        }

        // Both a logout and a finished account switch are reported as loginOut, so the game drops
        // its session and has to log in again; onInitFinished ignores its login arguments and only
        // marks init as done.
        mOpeCenter.init(mActivity, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onUserAccountLogout(boolean legal) {
                loginOut();
            }

            @Override
            public void onSwitchUserAccountFinished(boolean legal, User user) {
                loginOut();
            }

            @Override
            public void onInitFinished(boolean isLogin, User userInfo) {
                isInit = true;
            }
        });
    }

    public static void inintsdk(Activity mactivity) {
        mActivity = mactivity;
        initSDK();
    }

    public static void applicationInit(Context applicationContext) {

    }

    // 登录
    public static void login(final Activity mactivity) {
        Yayalog.loger("YaYawanconstantssdk登录");
        // Before init finishes, the call restarts initialization and reports failure at once
        // instead of waiting, so the caller has to call login again later.
        if (!isInit) {
            initSDK();
            loginFail();
            return;
        }
        // An account the SDK already holds is reported as a fresh login without showing the login
        // UI.
        if (!mOpeCenter.isLogin()) {
            mOpeCenter.login(mactivity, new OperateCenter.OnLoginFinishedListener() {
                @Override
                public void onLoginFinished(boolean legal, final int code, User user) {
                    // Any code other than success or failed is treated as a failure plus a toast
                    // with that code, posted through runOnUiThread because a Toast has to be shown
                    // from the UI thread.
                    if (code == OperateCenter.LOGIN_SUCCESS) {
                        // 登录成功
                        loginSuce(mactivity, user.getUid(), user.getName(), user.getState());
                    } else if (code == OperateCenter.LOGIN_FAILED) {
                        // 登录失败
                        loginFail();
                    } else {
                        // 登录异常
                        loginFail();
                        mactivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mactivity, "登录异常，请重新登录："+code, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } else {
            User user = mOpeCenter.getCurrentAccount();
            loginSuce(mactivity, user.getUid(), user.getName(), user.getState());
        }
    }

    // 支付接口（支付回调统一处理）
    public static void pay(final Activity mactivity, String morderid, String sign, String time) {

        // The amount passed is money divided by 100 with integer division: 600 gives 6, and 650
        // also gives 6. Only legal is checked, so resultCode and msg affect nothing but the log.
        mOpeCenter.recharge(mactivity, Integer.parseInt(YYWMain.mOrder.money / 100 + ""), morderid, YYWMain.mOrder.goods,
                new OperateCenter.OnRechargeFinishedListener() {
                    @Override
                    public void onRechargeFinished(boolean legal, int resultCode, String msg) {
                        Yayalog.loger(msg);
                        if(legal){
                             //充值成功
                            paySuce();
                        }else{
                             //充值失败
                            payFail();
                        }
                    }
                });
    }

    public static void exit(final Activity activity, final YYWExitCallback callback) {
        Yayalog.loger("YaYawanconstantssdk退出");
        // The quit prompt runs on the UI thread; callback.onExit is called only when quit is true,
        // and a declined quit gives no callback at all.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //退出游戏
                mOpeCenter.shouldQuitGame(activity, new OperateCenter.OnQuitGameListener() {
                    @Override
                    public void onQuitGame(boolean quit) {
                        if (quit) {
                            callback.onExit();

                        }
                    }
                });
            }
        });
    }

    /**
     *
     * @param activity
     *            活动
     * @param roleId
     *            角色id
     * @param roleName
     *            角色名称
     * @param roleLevel
     *            角色等级
     * @param zoneId
     *            区服id
     * @param zoneName
     *            区服名称
     * @param roleCTime
     *            角色创建时间
     * @param ext
     *            上报数据类型，为1时上报区服
     */
    public static void setData(Activity activity, String roleId, String roleName, String roleLevel, String zoneId,
            String zoneName, String roleCTime, String ext) {
        Yayalog.loger("YaYawanconstants设置角色信息");
        // Only ext "1" reaches the SDK, which receives zoneId as the server; all other values are
        // just logged.
        if (ext.equals("1")) {
            mOpeCenter.setServer(zoneId);
        }
    }

    public static void onResume(final Activity activity) {

    }

    public static void onPause(final Activity activity) {

    }

    public static void onDestroy(final Activity activity) {

    }

    public static void onActivityResult(final Activity activity) {

    }

    public static void onNewIntent(final Intent intent) {

    }

    public static void onStart(final Activity activity) {

    }

    public static void onRestart(final Activity activity) {

    }

    public static void onCreate(final Activity activity) {
        // 弹出版本信息
        String banhaoxinxitime = DeviceUtil.getGameInfo(activity, "banhaoxinxitime");
        // A value of 0 turns off the version-number dialog and any other number shows it. Errors
        // while showing the dialog are swallowed, so onCreate still completes.
        long time = Long.parseLong(banhaoxinxitime);
        if (time == 0) {
            Yayalog.loger("开始闪版号信息时间为0不闪：");
        } else {
            Yayalog.loger("开始闪版号信息");
            try {
                Versionnumber_dialog versionnumber_dialog = new Versionnumber_dialog(activity);
                versionnumber_dialog.dialogShow();
            } catch (Exception e) {
            }
        }

    }

    public static void onStop(final Activity activity) {

    }

    /**
     * Prefixes the ids with the game id: game id 12 and uid 345 give uid "12-345". A null username
     * falls back to the uid, so userName is also "12-345". The token wraps the SDK state string
     * together with the prefixed name, and login_handler runs only when a user callback is
     * registered.
     */
    public static void loginSuce(final Activity mactivity, String uid, String username, String session) {
        YYWMain.mUser = new YYWUser();
        YYWMain.mUser.uid = DeviceUtil.getGameId(mactivity) + "-" + uid;
        if (username != null) {
            YYWMain.mUser.userName = DeviceUtil.getGameId(mactivity) + "-" + username;
        } else {
            YYWMain.mUser.userName = DeviceUtil.getGameId(mactivity) + "-" + uid;
        }
        YYWMain.mUser.token = JSONUtil.formatToken(mactivity, session, YYWMain.mUser.userName);

        if (YYWMain.mUserCallBack != null) {
            YYWMain.mUserCallBack.onLoginSuccess(YYWMain.mUser, "success");
            Handle.login_handler(mactivity, YYWMain.mUser.uid, YYWMain.mUser.userName);
        }

    }

    /**
     * This and the other forwarders below do nothing when the matching YYWMain callback is null;
     * the failure paths pass nulls, so receivers get no message or tag.
     */
    public static void loginOut() {
        if (YYWMain.mUserCallBack != null) {
            YYWMain.mUserCallBack.onLogout(null);
        }
    }

    public static void loginFail() {
        if (YYWMain.mUserCallBack != null) {
            YYWMain.mUserCallBack.onLoginFailed(null, null);
        }
    }

    public static void paySuce() {
        if (YYWMain.mPayCallBack != null) {
            // Reports whatever YYWMain.mUser and YYWMain.mOrder hold at that moment, which is the
            // same order that pay read its amount and goods from.
            YYWMain.mPayCallBack.onPaySuccess(YYWMain.mUser, YYWMain.mOrder, "success");
        }
    }

    public static void payFail() {
        if (YYWMain.mPayCallBack != null) {
            YYWMain.mPayCallBack.onPayFailed(null, null);
        }
    }

    /**
     * Uses the activity stored by inintsdk, not the caller's, and posts the toast to that
     * activity's UI thread so any thread may call this.
     */
    public static void tishi(final String msg) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

}
