/*
 * An immutable set of game settings, built with its Builder and passed to OperateCenter.setConfig.
 * AppContext then keeps the context and applies the debug flag.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * The game's settings for the SDK.
 */
public class OperateConfig {
    public final Context context;
    public final boolean debugEnabled;
    public final String gameKey;
    public final int orientation;

    private OperateConfig(Builder builder) {
        this.context = builder.context;
        this.debugEnabled = builder.debugEnabled;
        this.gameKey = builder.gameKey;
        this.orientation = builder.orientation;
    }

    public static class Builder {
        private final Context context;
        private boolean debugEnabled;
        private String gameKey;
        private int orientation;

        public Builder(Context context) {
            // The application context is kept rather than the caller's activity, because
            // AppContext holds it for the life of the process.
            this.context = context.getApplicationContext();
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        /**
         * 0 landscape, 1 portrait.
         */
        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public OperateConfig build() {
            // Fields that were not set keep their defaults: debug off, a null game key and
            // orientation 0 (landscape).
            return new OperateConfig(this);
        }
    }
}
