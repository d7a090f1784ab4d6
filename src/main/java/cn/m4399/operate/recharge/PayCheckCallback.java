package cn.m4399.operate.recharge;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ResponseCallback;

/**
 * 支付前校验回调
 */
class PayCheckCallback implements ResponseCallback<Boolean> {
    final PayCheckEntry entry;

    PayCheckCallback(PayCheckEntry entry) {
        this.entry = entry;
    }

    @Override
    public void onResponse(ApiResponse<Boolean> response) {
        // Dismissed before either outcome, but only while the activity is still valid.
        if (ActivityUtils.isValid(entry.submitCheck.submit.activity)) {
            entry.submitCheck.submit.dialog.dismiss();
        }

        if (response.isSuccess()) {
            entry.submitCheck.submit.manager
                    .openChannelPage(entry.submitCheck.submit.activity);
        } else {
            // A failed check ends the recharge with code 5 and the check's message.
            entry.submitCheck.submit.manager.finishRecharge(
                    new ApiResponse<Void>(5, false, response.getMessage()));
        }
    }
}
