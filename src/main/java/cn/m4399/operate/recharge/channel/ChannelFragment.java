/*
 * Builds the channel page from the manager's current order. It shows the balance and adds one
 * radio button for each configured channel the order allows. The price and the coupon are redrawn
 * whenever the choice changes. Confirm runs these steps in order: pay, then the coupon use if any,
 * then submit, then inquire. Each step goes on only when the one before succeeded, and any failure
 * goes to fail. The inquiry's final result goes to finishPay before the activity closes.
 */
package cn.m4399.operate.recharge.channel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayChannel;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.AccountReporter;
import cn.m4399.operate.recharge.ChannelStore;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.inquire.PaymentInquiry;
import cn.m4399.operate.recharge.inquire.PaymentRules;
import cn.m4399.operate.recharge.status.Status;
import cn.m4399.operate.support.network.HttpRequest;

import com.melverel.gameqianguohwu.R;

import org.json.JSONObject;

/**
 * The channel page: the order's price, the balance, the usable channels and the picked coupon.
 * Paying uses the order's coupon first, submits the order on the chosen channel and polls its
 * payment until it ends.
 */
public class ChannelFragment extends Fragment {
    private static final String PAY_SUBMIT_API = "https://m.operate-api.example/openapiv2/pay-submit.html";
    /**
     * Inquiry polls, one a second.
     */
    static final int INQUIRY_TIMEOUT = 30;

    /**
     * These views are kept as fields because showPrice and pay update them after onCreateView
     * returns.
     */
    private TextView price;
    private TextView coupon;
    private View confirm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.m4399_pay_entry_fragment, container, false);
        final RechargeManager manager = RechargeManager.getInstance();
        final OrderModel payInfo = manager.getPayInfo();
        price = root.findViewById(R.id.tv_payable_value);
        coupon = root.findViewById(R.id.m4399_pay_coupon_name);
        confirm = root.findViewById(R.id.m4399_pay_tv_confirm);
        // Without an order, only the bare layout is returned, with no listeners attached, so
        // confirm and close do nothing.
        if (payInfo == null) {
            return root;
        }
        // A negative balance shows as empty text. Zero and above are formatted with the balance
        // string.
        double balance = manager.getBalance();
        ((TextView) root.findViewById(R.id.tv_user_name)).setText(balance < 0 ? ""
                : ResourceUtils.format(R.string.m4399_pay_channel_youbi_name_fmt, new Object[]{balance}));

        RadioGroup channels = root.findViewById(R.id.m4399_pay_chip_group);
        // Only channels the order accepts get a button. Each button stores its channel id as its
        // tag, which the change listener reads back.
        for (PayChannel channel : manager.getPayConfig().getChannels()) {
            if (payInfo.isChannelUsable(channel.id)) {
                RadioButton chip = new RadioButton(getActivity());
                // Each button gets a unique generated id, which the RadioGroup uses to keep only
                // one of them checked.
                chip.setId(View.generateViewId());
                chip.setTag(channel.id);
                chip.setText(channel.name);
                channels.addView(chip);
                // The button is checked before the listener is set, so restoring the order's
                // current channel does not pick the coupon again.
                chip.setChecked(channel.id.equals(payInfo.getChannelId()));
            }
        }
        channels.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String channelId = (String) group.findViewById(checkedId).getTag();
                payInfo.setChannelId(channelId);
                // A new channel changes the order's channel, picks the coupon again for that
                // channel, and then redraws the price from the updated order.
                payInfo.setCouponId(manager.pickCoupon(channelId));
                showPrice(payInfo);
            }
        });
        root.findViewById(R.id.m4399_nav_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recharge is cancelled before the activity finishes, as Back does in
                // RechargeActivity.
                manager.cancelRecharge();
                getActivity().finish();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay(payInfo);
            }
        });
        showPrice(payInfo);
        return root;
    }

    private void showPrice(OrderModel payInfo) {
        price.setText(payInfo.getFinalPrice().toString());
        // The coupon name is shown only while the order still holds a valid coupon. Otherwise the
        // label is cleared.
        Coupon picked = payInfo.hasValidCoupon() ? payInfo.getCoupon() : null;
        coupon.setText(picked == null ? "" : picked.couponName);
    }

    private void pay(final OrderModel payInfo) {
        // Confirm is disabled at the start, so repeated taps cannot start a second submission.
        confirm.setEnabled(false);
        // The mark comes from the order's origin, and both the coupon use and the submit request
        // send it.
        payInfo.setMark(payInfo.origin.mark());
        if (!payInfo.hasValidCoupon()) {
            submit(payInfo);
            return;
        }
        // A valid coupon is used on the server first. The order is submitted only after that
        // succeeds, and a failed use ends the attempt through fail.
        payInfo.getCoupon().use(payInfo.getMark(), payInfo.getAssign(), new ResultCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                if (result.isSuccess()) {
                    submit(payInfo);
                } else {
                    fail();
                }
            }
        });
    }

    private void submit(final OrderModel payInfo) {
        final String channelId = payInfo.getChannelId();
        AppContext ctx = AppContext.getInstance();
        UserInfo user = ctx.getUser();
        // coupon_id is sent empty when the order no longer holds a valid coupon. money is the pay
        // amount as text.
        HttpRequest.post().url(PAY_SUBMIT_API).param("state", user.state).param("token", user.token)
                .param("device", ctx.getDevice()).param("mark", payInfo.getMark())
                .param("channel", channelId).param("money", String.valueOf(payInfo.getPayAmount()))
                .param("coupon_id", payInfo.hasValidCoupon() ? payInfo.getCouponId() : "")
                .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        // The order data sits under result in the reply. The call also needs code
                        // 200, which execute takes from the body's code field. If either is
                        // missing, the code and message are reported and the attempt fails.
                        JSONObject order = result.isSuccess() ? result.getData().getJson().optJSONObject("result") : null;
                        if (result.getCode() != 200 || order == null) {
                            AccountReporter.report(getActivity(), result.getCode(), result.getMessage());
                            fail();
                            return;
                        }
                        // The payment id is stored on the order and the channel is remembered in
                        // ChannelStore before polling starts.
                        payInfo.setPayId(order.optString("porder"));
                        ChannelStore.put(channelId);
                        inquire(order.optString("inquiry_url"), channelId);
                    }
                });
    }

    private void inquire(String inquiryUrl, String channelId) {
        // Polls the inquiry URL with the channel's rule. Whatever the poll ends with becomes a
        // Status for finishPay, and the activity is closed only if it is still valid.
        new PaymentInquiry(INQUIRY_TIMEOUT, inquiryUrl, PaymentRules.ruleFor(channelId), new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                RechargeManager.getInstance().finishPay(new Status(result.getCode()).setMessage(result.getMessage()));
                if (ActivityUtils.isValid(getActivity())) {
                    getActivity().finish();
                }
            }
        }).poll();
    }

    private void fail() {
        FragmentActivity activity = getActivity();
        // Every failed step ends here with the same unknown-failure message, whichever step
        // failed.
        RechargeManager.getInstance().failWithCode(activity,
                ResourceUtils.getStringId("m4399_pay_status_failed_details_unknown"));
    }
}
