/*
 * Holds one coupon parsed from a server JSON object and makes its two server calls. use ties the
 * coupon to a payment order and sets the used flag only on success. unlock later reports that
 * order's outcome, and only once used is set. Both calls send the same state, device, order,
 * amount, coupon id and payoff arguments, signed through sign. use parses its reply through
 * CouponUseResponse, while unlock only logs the raw reply.
 */
package cn.m4399.operate.recharge.coupon;

import android.support.annotation.NonNull;

import cn.m4399.operate.account.AccountReporter;
import cn.m4399.operate.RequestSigner;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.HttpResponse;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Result;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The virtual coupon
 */
public class Coupon {
    public static final String EMPTY = "";
    /**
     * Status values accepted by isUsable; any other status, including the 0 left by a missing key,
     * marks the coupon unusable.
     */
    private static final int STATUS_AVAILABLE = 1;
    private static final int STATUS_ACTIVE = 5;
    private static final String COUPON_UNLOCK_URL =
            "https://m.4399api.com/openapiv2/coupon-unlock.html";
    private static final String COUPON_USE_URL =
            "https://m.4399api.com/openapiv2/coupon-use.html";

    /**
     * Payment states sent as pay_state by unlock; the caller's state argument is remapped onto
     * these before sending.
     */
    private static final int PAY_STATE_NONE = 0;
    private static final int PAY_STATE_PENDING = 1;
    private static final int PAY_STATE_FAILED = 2;
    private static final int PAY_STATE_CANCELLED = 3;

    public String couponId;
    public String couponName;
    public int quota;
    public int minRecharge;
    public String expireTime;
    public String limitGames;
    public int status;

    public long expire;
    public int iconType;
    public String iconTitle;

    /**
     * Set only by a successful use reply; unlock does nothing while it is false.
     */
    public boolean used;

    /**
     * Missing keys fall back to empty strings or zero, so parse leaves no string field null; for
     * example {"id":"7"} gives couponId "7", quota 0 and status 0.
     */
    public void parse(JSONObject json) {
        couponId = json.optString("id", EMPTY);
        couponName = json.optString("name", EMPTY);
        quota = json.optInt("quota", 0);
        minRecharge = json.optInt("min_recharge");
        expireTime = json.optString("expire_time", EMPTY);
        limitGames = json.optString("limit_games", EMPTY);
        status = json.optInt("status");

        expire = json.optLong("expire");
        iconType = json.optInt("icon_type");
        iconTitle = json.optString("icon_title");
    }

    @NonNull
    @Override
    public String toString() {
        return "Coupon{" + "id='" + couponId + '\'' + ", name='" + couponName + '\''
                + ", quota=" + quota + ", minRecharge=" + minRecharge + ", expireTime='"
                + expireTime + '\'' + ", limitGames='" + limitGames + '\'' + ", status="
                + status + ", iconTitle=" + iconTitle + '}';
    }

    /**
     * True only for status 1 or 5; CouponManager drops every other coupon while parsing its list.
     */
    public boolean isUsable() {
        return STATUS_AVAILABLE == status || STATUS_ACTIVE == status;
    }

    /**
     * Posts the use request for this coupon on order porder. On success the server's result string
     * is passed on; on failure the error result is forwarded and AccountReporter reacts to its code.
     */
    public void use(String porder, int money, final ResultCallback<String> callback) {
        final Map<String, String> args = new HashMap<>();
        args.put("state", AppContext.getInstance().getUser().state);
        args.put("device", AppContext.getInstance().getDevice());
        args.put("pay_mark", porder);
        args.put("pay_money", String.valueOf(money));

        args.put("coupon_id", couponId);
        // quota goes out as a decimal string, so quota 500 is sent as "500".
        args.put("coupon_payoff", "" + quota);
        // Signing takes the target URL as well as the arguments, so use and unlock each sign
        // against their own URL.
        final Map<String, String> params = sign(COUPON_USE_URL, args);

        HttpRequest.post().url(COUPON_USE_URL).params(params).execute(CouponUseResponse.class,
                new ResultCallback<CouponUseResponse>() {
                    @Override
                    public void onResult(Result<CouponUseResponse> response) {
                        // Success here means CouponUseResponse.isValid accepted the body, which
                        // requires code 200 and a result key.
                        if (response.isSuccess()) {
                            callback.onResult(
                                    new Result<>(Result.CODE_SUCCESS, response.getData().result));
                            // Set after the caller's callback returns, so code inside that
                            // callback still sees used as false.
                            used = true;
                        } else {
                            callback.onResult(new Result<>(response));
                            // The failed call's code and message go to AccountReporter after the
                            // caller has already been told.
                            AccountReporter.report(AppContext.getInstance().getContext(), response.getCode(),
                                    response.getMessage());
                        }
                    }
                });
    }

    /**
     * Unlock the coupon associated to the porder.
     *
     * @param porder Payment number
     * @param money Payment money
     * @param state Result of payment
     */
    public void unlock(String porder, int money, int state) {
        // A coupon that never completed use is not unlocked, so no request is sent.
        if (!used) {
            Logger.info("Coupon not used, so no need to unlock");
            return;
        }

        // Mapping traced: state 0 sends 0, state 2 sends 3, state 1 keeps the initial 2, and any
        // other value such as 3 or -1 sends 1.
        int payState = PAY_STATE_FAILED;
        if (PAY_STATE_NONE == state) {
            payState = PAY_STATE_NONE;
        } else if (PAY_STATE_FAILED == state) {
            payState = PAY_STATE_CANCELLED;
        } else if (PAY_STATE_PENDING != state) {
            payState = PAY_STATE_PENDING;
        }

        final Map<String, String> args = new HashMap<>();
        args.put("state", AppContext.getInstance().getUser().state);
        args.put("device", AppContext.getInstance().getDevice());
        args.put("pay_mark", porder);
        args.put("pay_money", String.valueOf(money));
        args.put("pay_state", String.valueOf(payState));

        args.put("coupon_id", couponId);
        args.put("coupon_payoff", String.valueOf(quota));
        final Map<String, String> params = sign(COUPON_UNLOCK_URL, args);

        // The reply is not parsed; its code and message only reach the debug log, so callers get
        // no result.
        HttpRequest.post().url(COUPON_UNLOCK_URL).params(params).executeRaw(new ResultCallback<HttpResponse>() {
            @Override
            public void onResult(Result<HttpResponse> result) {
                Logger.debug("Unlock coupon: %s, %s", result.getCode(), result.getMessage());
            }
        });
    }

    private Map<String, String> sign(String url, Map<String, String> params) {
        return RequestSigner.sign(url, params, "YOUR_SIGN_KEY");
    }

    /**
     * Parses the use reply; only the result string is kept, and use forwards it to its caller.
     */
    static class CouponUseResponse implements ResponseModel {
        private String result;

        @Override
        public boolean isValid(int code, JSONObject json) {
            return new JsonChecker().expect(200, "code").require("result").check(json);
        }

        @Override
        public void parse(JSONObject json) {
            result = json.optString("result");
        }
    }
}
