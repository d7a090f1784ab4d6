/*
 * Handles the reply to the pay-index submission. Success moves the recharge on to a balance query,
 * while failure closes the loading dialog, reports the code and ends the recharge with the
 * server's result. It holds the manager, order, activity and dialog so that later callbacks in the
 * chain can reach them.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;

import cn.m4399.operate.Result;
import cn.m4399.operate.Order;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.account.AccountReporter;
import cn.m4399.operate.support.app.ProgressDialog;

class OrderSubmitCallback implements ResultCallback<Void> {
    final RechargeManager manager;
    final Activity activity;
    final ProgressDialog dialog;
    final Order order;

    OrderSubmitCallback(RechargeManager manager,
                        Order order,
                        Activity activity,
                        ProgressDialog dialog) {
        this.manager = manager;
        this.order = order;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onResult(Result<Void> response) {
        if (response.getCode() == Result.CODE_SUCCESS) {
            // The dialog stays open on this path; a later step in the chain dismisses it.
            manager.rechargeState.getBalanceManager().queryBalance(new SubmitCheckCallback(this));
        } else {
            dialog.dismiss();
            AccountReporter.report(activity, response.getCode(), response.getMessage());
            manager.finishRecharge(response);
        }
    }
}
