/*
 * One channel entry of the pay config. parse fills its id, range and flags, and the amount checks
 * test against that range.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A pay channel with the amounts it takes. Orders that support excess may pay up to the channel's
 * minimum when their money is below it.
 */
public class PayChannel {
    public String id;
    public String name;
    public int min;
    public int max;
    public boolean disabled;
    private boolean couponIncluded;

    void parse(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        // Missing bounds default to 1 and Integer.MAX_VALUE, which leaves the range effectively
        // open.
        min = json.optInt("min", 1);
        max = json.optInt("max", Integer.MAX_VALUE);
        disabled = json.optInt("disabled") == 1;
        couponIncluded = json.optInt("coupon_included") == 1;
    }

    /**
     * The amount this channel charges for the money.
     */
    public int calcAssign(int money, boolean supportExcess, boolean hasCommodity) {
        // Example with min 10: money 6 with excess is charged 10, money 6 without excess stays 6,
        // and money 12 stays 12 either way.
        return supportExcess && money < min ? min : money;
    }

    public boolean supportsAmount(int amount, boolean supportExcess, boolean hasCommodity) {
        // The charged amount is what gets checked, so 6 with excess passes a min-10 channel while
        // 6 without excess fails.
        return supportsMoney(calcAssign(amount, supportExcess, hasCommodity));
    }

    public boolean supportsMoney(int money) {
        // Both bounds are inclusive.
        return money >= min && money <= max;
    }

    /**
     * Whether the channel takes the coupon itself, so that the full amount is charged.
     */
    public boolean isCouponIncluded() {
        return couponIncluded;
    }
}
