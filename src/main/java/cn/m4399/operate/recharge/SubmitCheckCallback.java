/*
 * Second link of the check chain. The balance result is not read. This step reaches the manager
 * and the order only through the OrderSubmitCallback it holds, and PayCheckEntry reaches them
 * through this object in turn.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;

/**
 * After the balance query: loads the order's coupon list, then goes on to the whitelist check.
 */
class SubmitCheckCallback implements ResultCallback<Double> {
    final OrderSubmitCallback submit;

    SubmitCheckCallback(OrderSubmitCallback submit) {
        this.submit = submit;
    }

    @Override
    public void onResult(Result<Double> balance) {
        submit.manager.getCoupons().loadPayList(submit.order.money(), new PayCheckEntry(this));
    }
}
