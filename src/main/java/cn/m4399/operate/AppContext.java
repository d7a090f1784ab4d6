/*
 * Process-wide singleton that OperateCenter fills in two steps. setup stores the game's config and
 * context and switches debug logging. onInited later stores the parsed init settings and the
 * global listener, and marks the SDK inited. The current user starts empty, is replaced on
 * sign-in, and is replaced again by endSession.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * Holds what the SDK shares: the context, the game's config, the init reply, the device and the
 * signed-in account.
 */
public class AppContext {
    private static final AppContext INSTANCE = new AppContext();

    private Context context;
    private OperateConfig operateConfig;
    /**
     * Starts as an empty config, so getConfig never returns null before init.
     */
    private AppConfig config = new AppConfig();
    /**
     * Empty until sign-in, so isLogin reports false until then.
     */
    private UserInfo user = new UserInfo();
    private final UdidManager udidManager = new UdidManager();
    private OperateCenter.OnInitGlobalListener initListener;
    private boolean inited;

    public static AppContext getInstance() {
        return INSTANCE;
    }

    void setup(OperateConfig operateConfig) {
        this.operateConfig = operateConfig;
        this.context = operateConfig.context;
        Logger.setEnabled(operateConfig.debugEnabled);
    }

    public Context getContext() {
        return context;
    }

    public OperateConfig getOperateConfig() {
        return operateConfig;
    }

    public AppConfig getConfig() {
        return config;
    }

    public UserInfo getUser() {
        return user;
    }

    void setUser(UserInfo user) {
        this.user = user;
    }

    public String getDevice() {
        return udidManager.getUdid();
    }

    public boolean isInited() {
        return inited;
    }

    void onInited(AppConfig config, OperateCenter.OnInitGlobalListener listener) {
        this.config = config;
        this.initListener = listener;
        this.inited = true;
    }

    /**
     * Ends the session the server no longer accepts and tells the game.
     */
    public void endSession() {
        // A fresh empty user makes isLogin false. The game is told only once init has succeeded,
        // because onInited is what sets the listener.
        user = new UserInfo();
        if (initListener != null) {
            initListener.onUserAccountLogout(true);
        }
    }
}
