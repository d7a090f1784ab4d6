/*
 * The game-facing singleton, and setConfig must run first because every request reads the game key
 * and context from AppContext. init then loads the settings and stores the global listener, and
 * login stores the signed-in user. Both post the game key and device through one shared request
 * helper that unwraps the reply's result object. recharge hands an order to RechargeManager, and
 * shouldQuitGame asks the player through a dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.network.HttpRequest;

import org.json.JSONObject;

/**
 * The SDK's entry for games: init, sign-in, recharge and quit.
 */
public class OperateCenter {
    public static final int LOGIN_SUCCESS = 16;
    public static final int LOGIN_FAILED = 18;
    private static final String INIT_API = "https://m.operate-api.example/openapiv2/sdk-init.html";
    private static final String LOGIN_API = "https://m.operate-api.example/openapiv2/oauth-login.html";
    private static final OperateCenter INSTANCE = new OperateCenter();

    public static OperateCenter getInstance() {
        return INSTANCE;
    }

    public void setConfig(OperateConfig config) {
        AppContext.getInstance().setup(config);
    }

    /**
     * Asks the server for the game's settings. Only a successful init is reported.
     */
    public void init(Activity activity, final OnInitGlobalListener listener) {
        request(INIT_API, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(Result<JSONObject> result) {
                // Any failure, network or server, is only logged. The listener is not called, so
                // the game hears nothing about a failed init.
                if (result.getData() == null) {
                    Logger.error("Init failed: " + result.getCode() + ", " + result.getMessage());
                    return;
                }
                AppConfig config = new AppConfig();
                config.parse(result.getData());
                // Storing the listener here is what later lets endSession reach the game.
                AppContext.getInstance().onInited(config, listener);
                // isLogin and the account reflect whatever user AppContext holds at this moment.
                listener.onInitFinished(isLogin(), getCurrentAccount());
            }
        });
    }

    public boolean isLogin() {
        return AppContext.getInstance().getUser().isValid();
    }

    public User getCurrentAccount() {
        return AppContext.getInstance().getUser();
    }

    /**
     * Signs in with this device: code 16 with the account, or 18 when sign-in fails.
     */
    public void login(Activity activity, final OnLoginFinishedListener listener) {
        request(LOGIN_API, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(Result<JSONObject> result) {
                if (result.getData() == null) {
                    // On failure the account passed is the current one, which stays unchanged.
                    listener.onLoginFinished(false, LOGIN_FAILED, getCurrentAccount());
                    return;
                }
                UserInfo user = new UserInfo();
                user.parse(result.getData());
                // The new user replaces the current one, so a server set through setServer before
                // sign-in is dropped.
                AppContext.getInstance().setUser(user);
                listener.onLoginFinished(true, LOGIN_SUCCESS, user);
            }
        });
    }

    /**
     * Sends the game key and the device; the callback gets the reply's "result" object, or null
     * data when the call failed.
     */
    private static void request(String api, final ResultCallback<JSONObject> callback) {
        AppContext ctx = AppContext.getInstance();
        // Only game_key and device are sent; the device id comes from UdidManager through
        // AppContext.
        HttpRequest.post().url(api).param("game_key", ctx.getOperateConfig().gameKey)
                .param("device", ctx.getDevice())
                .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        // Data is non-null only when the call succeeded with code 200 and the body
                        // has a result object. A missing result also gives null, which init and
                        // login treat as failure.
                        JSONObject json = result.isSuccess() && result.getCode() == 200
                                ? result.getData().getJson().optJSONObject("result") : null;
                        // The new Result keeps the original code, success flag and message, so
                        // callers can log them alongside the unwrapped data.
                        callback.onResult(new Result<>(result, json));
                    }
                });
    }

    public void recharge(Activity activity, int money, String mark, String commodity,
                         OnRechargeFinishedListener listener) {
        // Orders from this entry never support excess, so an amount below a channel's minimum is
        // not raised to that minimum.
        RechargeManager.getInstance().startRecharge(activity, new Order(money, mark, commodity, false), listener);
    }

    /**
     * Asks the player to confirm quitting.
     */
    public void shouldQuitGame(Activity activity, final OnQuitGameListener listener) {
        // The dialog is not cancelable, so the listener always gets its answer from one of the two
        // buttons.
        new AlertDialog.Builder(activity)
                .setMessage(ResourceUtils.getStringId("m4399_ope_quit_game"))
                .setCancelable(false)
                .setPositiveButton(ResourceUtils.getStringId("m4399_ope_quit_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onQuitGame(true);
                    }
                })
                .setNegativeButton(ResourceUtils.getStringId("m4399_ope_quit_stay_at_game"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onQuitGame(false);
                    }
                })
                .show();
    }

    /**
     * The game server the player is on; pay requests send it.
     */
    public void setServer(String server) {
        // This writes onto the current user object, which login and endSession replace, so call it
        // after sign-in.
        AppContext.getInstance().getUser().server = server;
    }

    public interface OnInitGlobalListener {
        void onUserAccountLogout(boolean legal);

        void onSwitchUserAccountFinished(boolean legal, User user);

        void onInitFinished(boolean isLogin, User userInfo);
    }

    public interface OnLoginFinishedListener {
        void onLoginFinished(boolean legal, int code, User user);
    }

    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean legal, int resultCode, String msg);
    }

    public interface OnQuitGameListener {
        void onQuitGame(boolean quit);
    }
}
