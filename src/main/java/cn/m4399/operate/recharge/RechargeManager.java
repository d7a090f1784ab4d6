/*
 * Process-wide singleton that drives one recharge at a time and reports its end to the game's
 * listener at most once. startRecharge loads the pay config if needed, then doRecharge records the
 * order and listener, validates it and sends the pay-index request. The OrderSubmitCallback chain
 * later calls openChannelPage, which picks a channel and coupon and opens the channel screen. A
 * run ends through finishRecharge (with a Result) or notifyRechargeFinished (with the current
 * Status). Each calls the listener, clears it and drops the recharging flag, which lets a new
 * recharge start.
 */
package cn.m4399.operate.recharge;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Result;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.ChannelRules;
import cn.m4399.operate.Filter;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponManager;
import cn.m4399.operate.recharge.order.history.OrderHistoryDetail;
import cn.m4399.operate.recharge.order.history.OrderHistoryList;
import cn.m4399.operate.recharge.status.Status;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RechargeManager {
    private static final RechargeManager INSTANCE = new RechargeManager();
    /**
     * Code of the in-progress status that is set when the channel page opens.
     */
    public static final int STATUS_PROCESSING = -1;

    private OrderModel payInfo;
    private Status status;
    private OperateCenter.OnRechargeFinishedListener rechargeListener;
    /**
     * True from doRecharge until the run ends; startRecharge rejects a second call while it is
     * set.
     */
    private boolean recharging;
    final RechargeState rechargeState = new RechargeState();
    final VirtualRechargeChecker whiteListChecker = new VirtualRechargeChecker();

    private RechargeManager() {
    }

    public static RechargeManager getInstance() {
        return INSTANCE;
    }

    public OrderHistoryDetail getOrderHistoryDetail() {
        synchronized (rechargeState) {
            return rechargeState.orderHistoryDetail;
        }
    }

    public OrderHistoryList getOrderHistoryList() {
        return rechargeState.orderHistoryList;
    }

    public CouponManager getCoupons() {
        return rechargeState.getCouponManager();
    }

    public double getBalance() {
        return rechargeState.getBalanceManager().getBalanceValue();
    }

    /**
     * Resets all of rechargeState, not just the balance, whereas refreshBalance only empties the
     * balance cache so the next query fetches again.
     */
    public void resetBalance() {
        rechargeState.reset();
    }

    public void refreshBalance() {
        rechargeState.getBalanceManager().reset();
    }

    public void queryBalance(ResultCallback<Double> callback) {
        rechargeState.getBalanceManager().queryBalance(callback);
    }

    public void setDeliveryListener(@NonNull SingleGame.OnDeliveringGoodsListener listener) {
        rechargeState.setDeliveringGoodsListener(listener);
    }

    /**
     * Does nothing when no recharge is running. Otherwise it reports status code 1 through
     * notifyRechargeFinished, which also unlocks a held coupon, then clears status and payInfo so
     * getStatus falls back to its default.
     */
    public void cancelRecharge() {
        if (recharging) {
            status = new Status(1)
                    .setDetails(ResourceUtils.getStringId("m4399_pay_status_cancelled_details"));
            notifyRechargeFinished();
            recharging = false;
            status = null;
            payInfo = null;
        }
    }

    public Status getStatus() {
        // Never returns null: with no status it gives a code 9 status carrying the null-status
        // details.
        return status != null ? status : new Status(9).setDetails(
                ResourceUtils.getStringId("m4399_pay_status_failed_details_null"));
    }

    public void startRecharge(final Activity activity,
                              final Order order,
                              final OperateCenter.OnRechargeFinishedListener orderCallback) {
        Logger.debug("*****************: %s, %s", recharging, order);
        // A null listener is only logged; no dialog opens and no state changes.
        if (orderCallback == null) {
            Logger.error("Example Operate SDK: recharge callback CANNOT be null!");
            return;
        }
        // 重复调用时，直接返回对应的错误
        if (recharging) {
            // The second caller gets code 5 at once, and the running recharge carries on
            // untouched.
            orderCallback.onRechargeFinished(false, 5,
                    ResourceUtils.getString(ResourceUtils.getStringId("m4399_pay_error_repeat_call")));
            return;
        }
        final ProgressDialog dialog =
                ProgressDialog.open(activity, ResourceUtils.getStringId("m4399_ope_loading"));
        if (!rechargeState.isConfigReady()) {
            rechargeState.loadConfig(new ResultCallback<PayConfig>() {
                @Override
                public void onResult(Result<PayConfig> response) {
                    // On a failed config load the listener is called directly with code 5;
                    // recharging was never set, so no manager state needs clearing.
                    if (response.isSuccess()) {
                        doRecharge(activity, dialog, order, orderCallback);
                    } else {
                        dialog.dismiss();
                        orderCallback.onRechargeFinished(false, 5, response.getMessage());
                    }
                }
            });
        } else {
            doRecharge(activity, dialog, order, orderCallback);
        }
    }

    public String pickCoupon(String channelId) {
        // A whitelisted user with virtual recharge enabled gets an empty coupon id, meaning no
        // coupon is applied.
        return canRechargeWithWhitelist() ? "" : pickOptimalCoupon(channelId);
    }

    private String pickOptimalCoupon(final String channelId) {
        // 优惠券选择：过滤——排序——选择
        List<Coupon> valids = getCoupons().filter(new Filter<Coupon>() {
            @Override
            public boolean accept(Coupon coupon) {
                return payInfo.acceptsCoupon(channelId, coupon);
            }
        });
        Collections.sort(valids, new Comparator<Coupon>() {
            @Override
            public int compare(Coupon coupon, Coupon another) {
                // Uses the pay info's current channel, which openChannelPage sets to the same
                // channel just before pickCoupon runs, so the filter and the sort agree.
                OrderModel payInfo = RechargeManager.getInstance().getPayInfo();
                boolean cv = payInfo.acceptsCoupon(payInfo.getChannelId(),
                        coupon) /*有效性*/;
                boolean av = payInfo.acceptsCoupon(payInfo.getChannelId(),
                        another) /*有效性*/;
                // Order: valid coupons first; among valid ones the larger quota first, then the
                // higher quota-to-minRecharge ratio, then the smaller expire value. For example,
                // quotas 5 and 10 give 10 - 5 = 5 > 0, so the 10 coupon sorts ahead.
                if (cv ^ av) { // 一真一假
                    return cv ? -1 : 1;
                } else if (cv) { // 都真
                    if (coupon.quota != another.quota) { /*金额*/
                        return another.quota - coupon.quota;
                    }
                    // Example: quota 10 with minimum 50 (ratio 0.2) against quota 10 with minimum
                    // 100 (ratio 0.1) gives 0.1 - 0.2 < 0, so the first coupon sorts ahead.
                    double ratioDiff = (another.quota / (double) another.minRecharge) - (
                            coupon.quota / (double) coupon.minRecharge) /*比例*/;
                    if (ratioDiff == 0) { // 如果面值和门槛比例都相同
                        long expired =
                                coupon.expire /*过期*/ - another.expire/*过期*/;
                        // The long difference is reduced to -1, 0 or 1, so the coupon with the
                        // smaller expire value comes first.
                        return expired == 0 ? 0 : expired < 0 ? -1 : 1;
                    } else {
                        return ratioDiff < 0 ? -1 : 1;
                    }
                } else { // 都假
                    return 0;
                }
            }
        });
        // After sorting the best coupon is first; an empty list yields "" (no coupon).
        return valids.size() > 0 ? valids.get(0).couponId : "";
    }

    public OrderModel getPayInfo() {
        return payInfo;
    }

    public boolean canRechargeWithWhitelist() {
        return getPayConfig().virtualEnabled && whiteListChecker.isWhiteListed();
    }

    public boolean isRechargeBlocked() {
        AppContext ctx = AppContext.getInstance();
        // Blocked when the SDK is not initialised, no order is recorded, the order lacks its
        // original Order, the user is invalid, or the pay config has not loaded.
        return !ctx.isInited() || payInfo == null || payInfo.origin == null
                || !ctx.getUser().isValid() || !rechargeState.isConfigReady();
    }

    public synchronized void notifyRechargeFinished() {
        Logger.debug("*****************>>>>>: %s, %s, %s, %s", recharging, payInfo, status,
                rechargeListener == null);

        // Outside a recharge this does nothing, so repeated end notifications are harmless.
        if (recharging) {
            // A coupon held by a failed or cancelled recharge is unlocked with the order's mark,
            // amount and pay status.
            if (!status.isSuccess() && payInfo.hasValidCoupon()) {
                getPayInfo().getCoupon()
                        .unlock(payInfo.getMark(), payInfo.getPayAmount(), payInfo.getStatus());
            }
            if (rechargeListener != null) {
                rechargeListener.onRechargeFinished(status.isSuccess(), status.code, status.message);
                // Cleared after the call so the same listener is never called twice.
                rechargeListener = null;
            }
            recharging = false;
        }
    }

    /**
     * Ends the paid or failed recharge with the payment's status; a paid order is also handed to
     * the game's delivery listener.
     */
    public void finishPay(Status result) {
        status = result;
        // The game's delivery listener gets the original Order only on success and only if one was
        // set, and it runs before the recharge listener.
        if (result.isSuccess() && rechargeState.deliveringGoodsListener != null) {
            rechargeState.deliveringGoodsListener.onDeliveringGoods(payInfo.origin);
        }
        notifyRechargeFinished();
    }

    /**
     * Follows the same once-only rule as notifyRechargeFinished, but reports the given Result
     * instead of the current status and unlocks no coupon.
     */
    synchronized void finishRecharge(Result<Void> response) {
        Logger.debug("+++++++++++++++++>>>>>: %s, %s, %s", recharging, payInfo, response,
                rechargeListener == null);

        if (recharging) {
            if (rechargeListener != null) {
                rechargeListener.onRechargeFinished(response.isSuccess(), response.getCode(),
                        response.getMessage());
                rechargeListener = null;
            }
            recharging = false;
        }
    }

    private String pickChannel() {
        List<PayChannel> supported = getPayConfig().getChannels();

        // 默认通道存在且支持则使用它
        String choice = ChannelStore.get(supported.get(0).id);
        if (ChannelRules.isValid(choice) && payInfo.isChannelUsable(choice)) {
            return choice;
        }

        // 否则选择一个可用的通道
        for (PayChannel c : supported) {
            if (payInfo.isChannelUsable(c.id)) {
                return c.id;
            }
        }

        return null;
    }

    public boolean rejectIfStateBroken(FragmentActivity activity) {
        // Returns true when blocked. The listener is not called here; only status code 5 is
        // recorded, a toast is shown and the activity is closed.
        if (isRechargeBlocked()) {
            String msg;
            Context ctx = AppContext.getInstance().getContext();
            // Without an application context the fixed English message is used.
            if (ctx != null) {
                msg = ctx.getString(ResourceUtils.getStringId("m4399_error_broken_state"));
            } else {
                msg = "Example Operate sdk: state broken";
            }

            ToastUtils.show(msg);
            status = new Status(5).setMessage(msg);
            if (ActivityUtils.isValid(activity)) {
                activity.finish();
            }
            return true;
        }

        return false;
    }

    public void failWithCode(FragmentActivity activity, int msgResId) {
        ToastUtils.show(msgResId);
        // Ends the run with code 3 and the string resource id as its message, then closes the
        // activity.
        finishRecharge(new Result<Void>(3, false, msgResId));
        if (ActivityUtils.isValid(activity)) {
            activity.finish();
        }
    }

    public PayConfig getPayConfig() {
        return rechargeState.payConfig;
    }

    public void doRecharge(Activity activity,
                           ProgressDialog dialog,
                           Order order,
                           OperateCenter.OnRechargeFinishedListener callback) {
        payInfo = OrderModel.create(order);
        payInfo.setCurrency(getPayConfig().currency);
        rechargeListener = callback;
        // Set before validation, because the validator fails through finishRecharge, which only
        // reports and clears state while recharging is true.
        recharging = true;

        // ChannelStore is set up from the config before pickChannel later looks up a stored
        // choice.
        ChannelStore.init(rechargeState.payConfig);

        if (new RechargeValidator().validate(order, getPayConfig(), activity)) {
            // The default channel holds until openChannelPage replaces it with the picked one.
            payInfo.setChannelId(getPayConfig().defaultChannel);
            new PayIndexRequest().requestPayIndex(order,
                    new OrderSubmitCallback(this, order, activity, dialog));
        } else {
            // On a failed check the validator has already ended the run, so only the dialog is
            // closed here.
            dialog.dismiss();
        }
    }

    void openChannelPage(Activity activity) {
        String choice = pickChannel();
        if (choice == null) {
            // With no usable channel the run ends through notifyRechargeFinished with status 5.
            status = new Status(5).setDetails(
                    ResourceUtils.getStringId("m4399_pay_error_no_available_channel"));
            notifyRechargeFinished();
        } else {
            payInfo.setChannelId(choice);
            payInfo.setCouponId(pickCoupon(choice));
            // This processing status is what getStatus returns while the channel screen is open.
            status = new Status(STATUS_PROCESSING)
                    .setDetails(ResourceUtils.getStringId("m4399_pay_status_processing_details"))
                    .setTips(ResourceUtils.getStringId("m4399_pay_status_processing_tips"));
            // 要打开的是充值页面
            AbsActivity.with(activity, RechargeActivity.class).fragment(ChannelFragment.class).start();
        }
    }
}
