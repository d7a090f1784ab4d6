/*
 * Answers questions about pay channel ids by looking them up in the recharge pay config and in the
 * inquiry rules.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.PaymentRules;

/**
 * Rules on channel ids.
 */
public final class ChannelRules {
    /**
     * The channel that groups 161, 162 and 163.
     */
    static final String CHANNEL_GROUP = "160";

    public static boolean isChannelGroup(String channelId) {
        // This is an exact text match, so null or any other id is not the group.
        return CHANNEL_GROUP.equals(channelId);
    }

    /**
     * A coupon shows as a discount only where it is deducted, that is on channels that do not
     * include it.
     */
    public static boolean showsDiscount(String channelId) {
        // An id that the pay config does not list shows no discount.
        PayChannel channel = RechargeManager.getInstance().getPayConfig().getChannel(channelId);
        return channel != null && !channel.isCouponIncluded();
    }

    /**
     * A channel is valid when its payment can be inquired.
     */
    public static boolean isValid(String channelId) {
        // A channel with no inquiry rule is treated as invalid.
        return PaymentRules.ruleFor(channelId) != null;
    }
}
