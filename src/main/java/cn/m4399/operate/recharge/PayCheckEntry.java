/*
 * Third link of the pay check chain. When the coupon list has loaded, it starts the whitelist
 * check and passes a PayCheckCallback that holds this object, so later steps can reach the earlier
 * ones.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;

/**
 * After the coupon list: checks whether the user may recharge virtually.
 */
class PayCheckEntry implements ResultCallback<Void> {
    final SubmitCheckCallback submitCheck;

    PayCheckEntry(SubmitCheckCallback submitCheck) {
        this.submitCheck = submitCheck;
    }

    @Override
    public void onResult(Result<Void> coupons) {
        // The coupon result is not read, so a failed coupon load still goes on to the whitelist
        // check.
        submitCheck.submit.manager.whiteListChecker.checkWhiteList(new PayCheckCallback(this));
    }
}
