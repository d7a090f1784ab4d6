/*
 * Bridges page JavaScript to the native game SDK through Kgame: the @JavascriptInterface methods
 * start login, pay, exit, role reporting and real-name checks. Each result is pushed back by
 * loading a javascript: URL that calls ApiGameCallBack in the same X5WebView. Login state lives in
 * two static flags shared by all instances: isloginisshow marks a login prompt in progress and
 * isloginsuc marks a successful login, and every login callback resets both. Permission requests
 * go through the activity with request codes from MainActivity, so what happens after the user
 * answers is decided by the activity's permission-result handling.
 */
package com.melverel.gameqianguohwu;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.jf.permissonutils.PermissionUtils;
import com.dalmeza.callback.YYWAnimCallBack;
import com.dalmeza.callback.YYWApiCallback;
import com.dalmeza.callback.YYWExitCallback;
import com.dalmeza.callback.YYWPayCallBack;
import com.dalmeza.callback.YYWUserCallBack;
import com.dalmeza.domain.YYWOrder;
import com.dalmeza.domain.YYWUser;
import com.dalmeza.main.Kgame;
import com.dalmeza.utils.DeviceUtil;
import com.dalmeza.utils.Yayalog;

import org.json.JSONException;
import org.json.JSONObject;

public class GameApi {
    /**
     * Static, so the flags are shared by every GameApi instance and outlive any one of them; every
     * login outcome callback rewrites them.
     */
    public static boolean isloginsuc = false;
    public static boolean isloginisshow = false;
    public Activity mActivity;
    public X5WebView mWebView;

    public GameApi(Activity mActivity, X5WebView mWebView) {
        this.mActivity = mActivity;
        this.mWebView = mWebView;
    }

    @JavascriptInterface
    public void anmi() {
        // All three anim callbacks are empty, so the page gets no result from this call.
        Kgame.getInstance().anim(mActivity, new YYWAnimCallBack() {

            @Override
            public void onAnimSuccess(String msg, Object tag) {

            }

            @Override
            public void onAnimFailed(String msg, Object tag) {

            }

            @Override
            public void onAnimCancel(String msg, Object tag) {

            }
        });
    }

    public void showToast(String text) {
        Toast.makeText(mActivity, text, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void login() {
        System.out.println("login======调用本地登录");
        Yayalog.loger("login======调用本地登录");
        // The isneedpermisson game info picks the flow. "yes" requires all three permissions
        // before the SDK login opens. Any other value logs in first and asks for missing
        // permissions only after success.
        if (DeviceUtil.getGameInfo(mActivity, "isneedpermisson").equals("yes")) {
            if (PermissionUtils.checkPermission(mActivity, "android.permission.READ_EXTERNAL_STORAGE")
                    && PermissionUtils.checkPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")
                    && PermissionUtils.checkPermission(mActivity, "android.permission.READ_PHONE_STATE")) {
                System.out.println("login调用本地登录");
                // Unlike the other branch, there is no early return here when isloginisshow is
                // already true.
                isloginisshow = true;
                Kgame.getInstance().login(mActivity, new YYWUserCallBack() {
                    @Override
                    public void onLoginSuccess(YYWUser user, Object tag) {
                        System.out.println("login调用本地登陆成功");
                        isloginisshow = false;
                        isloginsuc = true;
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("uid", user.uid);
                            jsonObject.put("username", user.userName);
                            jsonObject.put("token", user.token);
                            Yayalog.loger("Gameapi登陆成功：" + user.uid);
                            // The JSON text is inserted directly as the argument of loginSuc, so
                            // the page receives an object literal with uid, username and token.
                            mWebView.loadUrl("javascript:ApiGameCallBack.loginSuc(" + jsonObject.toString() + ")");
                        } catch (JSONException e) {
                            Yayalog.loger("Gameapi登陆成功JSONException：" + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoginFailed(String msg, Object tag) {
                        Yayalog.loger("onLoginFailed");
                        isloginsuc = false;
                        isloginisshow = false;
                        mWebView.loadUrl("javascript:ApiGameCallBack.loginFail()");
                    }

                    @Override
                    public void onCancel() {
                        // A cancel is reported to the page as loginFail, the same as a failure,
                        // and the flags are cleared so the next login call can proceed.
                        Yayalog.loger("onLoginFailed");
                        mWebView.loadUrl("javascript:ApiGameCallBack.loginFail()");
                        isloginsuc = false;
                        isloginisshow = false;
                    }

                    @Override
                    public void onLogout(Object tag) {
                        mWebView.loadUrl("javascript:ApiGameCallBack.loginOut()");
                        isloginsuc = false;
                        isloginisshow = false;
                    }
                });
            } else {
                Yayalog.loger("请求权限对话框按钮按下");
                // No login starts in this case; only the permission request is made, tagged with
                // REQUEST_LOGIN_PERMISSIONS.
                cherkPermission();
            }
        } else {
            System.out.println("login调用本地登录");
            // Stops a second login prompt while one is pending; the flag clears on success,
            // failure, cancel or logout.
            if (isloginisshow) {
                System.out.println("login已经展示了登陆登录");
                return;
            }
            isloginisshow = true;
            Kgame.getInstance().login(mActivity, new YYWUserCallBack() {
                @Override
                public void onLoginSuccess(YYWUser user, Object tag) {
                    // In this flow permissions are asked for only after a successful login, and
                    // only those not yet granted.
                    cherkPermissionNoNeedPermission();
                    System.out.println("login调用本地登陆成功");
                    isloginisshow = false;
                    isloginsuc = true;
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("uid", user.uid);
                        jsonObject.put("username", user.userName);
                        jsonObject.put("token", user.token);
                        Yayalog.loger("Gameapi登陆成功：" + user.uid);
                        mWebView.loadUrl("javascript:ApiGameCallBack.loginSuc(" + jsonObject.toString() + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoginFailed(String msg, Object tag) {
                    Yayalog.loger("onLoginFailed");
                    isloginsuc = false;
                    isloginisshow = false;
                    mWebView.loadUrl("javascript:ApiGameCallBack.loginFail()");
                }

                @Override
                public void onCancel() {
                    Yayalog.loger("onLoginFailed");
                    mWebView.loadUrl("javascript:ApiGameCallBack.loginFail()");
                    isloginsuc = false;
                    isloginisshow = false;
                }

                @Override
                public void onLogout(Object tag) {
                    mWebView.loadUrl("javascript:ApiGameCallBack.loginOut()");
                    isloginsuc = false;
                    isloginisshow = false;
                }
            });
        }

    }

    public void cherkPermission() {
        mActivity.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"},
                MainActivity.REQUEST_LOGIN_PERMISSIONS);
    }

    /**
     * Collects just the permissions not yet granted. For example, if only READ_PHONE_STATE is
     * missing, the request holds that one alone; when none are missing, no request is made.
     */
    public void cherkPermissionNoNeedPermission() {
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};
        java.util.List<String> missing = new java.util.ArrayList<String>();
        for (String permission : permissions) {
            if (!PermissionUtils.checkPermission(mActivity, permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            mActivity.requestPermissions(missing.toArray(new String[0]), MainActivity.REQUEST_MISSING_PERMISSIONS);
        }
    }

    @JavascriptInterface
    public void gameloaded() {
        // Only logs; the page's load signal triggers nothing else on the native side.
        Yayalog.loger("gameloaded");
    }

    @JavascriptInterface
    public void pay(String trade_no, String goods, String money, String ext, String goods_id) {
        // money is parsed as a decimal long and passed on unchanged, so "600" becomes 600.
        YYWOrder order = new YYWOrder(trade_no, goods, Long.parseLong(money), ext);
        order.setGoods_id(goods_id);
        // Pay outcomes reach the page as shareSuc or shareFail, and a failure and a cancel are not
        // told apart.
        Kgame.getInstance().pay(mActivity, order, new YYWPayCallBack() {
            @Override
            public void onPaySuccess(YYWUser user, YYWOrder order, Object tag) {
                mWebView.loadUrl("javascript:ApiGameCallBack.shareSuc()");
            }

            @Override
            public void onPayFailed(String orderId, Object tag) {
                mWebView.loadUrl("javascript:ApiGameCallBack.shareFail()");
            }

            @Override
            public void onPayCancel(String orderId, Object tag) {
                mWebView.loadUrl("javascript:ApiGameCallBack.shareFail()");
            }
        });
    }

    @JavascriptInterface
    public void exit() {
        // The page is told only through onExit; this callback has no method for other outcomes.
        Kgame.getInstance().exit(mActivity, new YYWExitCallback() {
            @Override
            public void onExit() {
                mWebView.loadUrl("javascript:ApiGameCallBack.exitSuc()");
            }
        });
    }

    @JavascriptInterface
    public void setdata(String roleId, String uid, String roleName, String type, String serverid, String servername, String vip) {
        Yayalog.loger("gameapisetdata:");
        // The arguments are forwarded in the order received, so the page must send them in the
        // order Kgame.setData takes its parameters.
        Kgame.getInstance().setData(mActivity, roleId, uid, roleName, type, serverid, servername, vip);
    }

    @JavascriptInterface
    public void realName() {
        Kgame.getInstance().doGetVerifiedInfo(mActivity, new YYWApiCallback() {
            @Override
            public void onVerifySuccess(String infos) {
                Yayalog.loger(infos);
                // infos is spliced into the JavaScript call unquoted, so it must already be a
                // valid JavaScript expression such as JSON text.
                mWebView.loadUrl("javascript:ApiGameCallBack.onVerifySuccess(" + infos + ")");
            }

            @Override
            public void onVerifyCancel() {
                mWebView.loadUrl("javascript:ApiGameCallBack.onVerifyCancel()");
            }
        });
    }

    @JavascriptInterface
    public void ceshi() {
    }
}
