/*
 * Remembers the last paid channel in CacheStore, under a key built from the game union. init must
 * run before get or put, so that the key exists.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.CacheStore;
import cn.m4399.operate.PayConfig;

/**
 * Remembers, per game, the channel that was last paid with.
 */
public final class ChannelStore {
    private static String key;

    static void init(PayConfig config) {
        // Example: game union 12 gives the key pay_channel_12, so each game keeps its own choice.
        key = "pay_channel_" + config.gameUnion;
    }

    /**
     * The stored channel, or the given one when none is stored.
     */
    static String get(String defaultChannel) {
        return CacheStore.getString(key, defaultChannel);
    }

    public static void put(String channelId) {
        CacheStore.putString(key, channelId);
    }
}
