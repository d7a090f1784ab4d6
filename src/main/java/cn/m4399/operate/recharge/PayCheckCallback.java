/*
 * Last step before payment: it closes the loading dialog if the activity is still usable, then
 * either opens the channel page or ends the recharge with code 5 and the check's message. It
 * reaches the manager, activity and dialog through the entry's submitCheck.submit chain.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;

/**
 * 支付前校验回调
 */
class PayCheckCallback implements ResultCallback<Boolean> {
    final PayCheckEntry entry;

    PayCheckCallback(PayCheckEntry entry) {
        this.entry = entry;
    }

    @Override
    public void onResult(Result<Boolean> response) {
        if (ActivityUtils.isValid(entry.submitCheck.submit.activity)) {
            entry.submitCheck.submit.dialog.dismiss();
        }

        if (response.isSuccess()) {
            entry.submitCheck.submit.manager
                    .openChannelPage(entry.submitCheck.submit.activity);
        } else {
            entry.submitCheck.submit.manager.finishRecharge(
                    new Result<Void>(5, false, response.getMessage()));
        }
    }
}
