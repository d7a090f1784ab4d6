/*
 * Checks a recharge request before it is sent, in the order activity, pay config, user, order
 * fields and SDK initialisation, and stops at the first failure. Each failure ends the current
 * recharge through RechargeManager.finishRecharge, so the caller only needs the boolean.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Result;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Order;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.ResourceUtils;

class RechargeValidator {
    /**
     * Money must lie in 1..50000 inclusive: 0 and 50001 fail, while 1 and 50000 pass.
     */
    private static final int MIN_MONEY = 1;
    private static final int MAX_MONEY = 50000;

    boolean validate(Order order, PayConfig paySettings, Activity activity) {
        return checkActivity(activity) && checkPayConfig(paySettings)
                && checkUserValid() && checkOrder(order) && checkInited();
    }

    private boolean checkActivity(Activity activity) {
        if (!ActivityUtils.isValid(activity)) {
            fail("Activity invalid, ignore recharge call this time");
            return false;
        }

        return true;
    }

    private boolean checkPayConfig(PayConfig paySettings) {
        if (paySettings == null || paySettings.isInvalid()) {
            fail(ResourceUtils.getStringId("m4399_ope_init_pay_config_error"));
            return false;
        }

        return true;
    }

    private boolean checkUserValid() {
        if (!AppContext.getInstance().getUser().isValid()) {
            // A user failure ends with code 7; every other check here ends with code 5 through
            // fail.
            RechargeManager.getInstance().finishRecharge(
                    new Result<Void>(7, false,
                            ResourceUtils.getStringId("m4399_ope_user_invalid")));
            return false;
        }

        return true;
    }

    private boolean checkOrder(Order order) {
        //step 1: check mark
        String mark = order.mark();
        // Checked before the character scan, so an over-long mark is rejected without looking at
        // its characters.
        if (mark.length() > Order.MARK_MAX_LENGTH) {
            fail(ResourceUtils.getString(ResourceUtils.getStringId("m4399_pay_error_mark_length_exceed")));
            return false;
        }
        for (int i = 0; i < mark.length(); i++) {
            char c = mark.charAt(i);
            // The first character not found in MARK_CHARSETS is named in the error message.
            if (Order.MARK_CHARSETS.indexOf(c) == -1) {
                fail(ResourceUtils.format(
                        ResourceUtils.getStringId("m4399_pay_error_mark_contains_illegal_char"),
                        new Object[]{c}));
                return false;
            }
        }
        //step 2: check if the recharge amount is valid
        int money = order.money();
        if (money < MIN_MONEY || money > MAX_MONEY) {
            fail(ResourceUtils.getStringId("m4399_pay_error_money_exceed_limit"));
            return false;
        }
        //step 3: check if the commodity is valid
        String goods = order.commodity();
        // An empty or null commodity skips the length check.
        if (!TextUtils.isEmpty(goods)) {
            int length = goods.length();
            // Each character counts as two, so 32 characters pass (64) and 33 fail (66).
            if (length * 2 > 64) {
                fail(ResourceUtils.getStringId("m4399_pay_error_commodity_length_exceed"));
                return false;
            }
        }

        return true;
    }

    private boolean checkInited() {
        if (!AppContext.getInstance().isInited()) {
            fail(ResourceUtils.getStringId("m4399_login_error_not_inited"));
            return false;
        }

        return true;
    }

    private void fail(int msgResId) {
        RechargeManager.getInstance().finishRecharge(
                new Result<Void>(5, false, msgResId));
    }

    private void fail(String msg) {
        RechargeManager.getInstance().finishRecharge(
                new Result<Void>(5, false, msg));
    }
}
