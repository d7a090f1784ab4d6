/*
 * Keeps the current list of usable coupons for a checkout and loads it from the server.
 * loadPayList replaces the held list only on a successful reply, and filter, findById and
 * hasCoupons read whichever list is held at the time. loadNewPay is a separate request whose reply
 * goes straight to its caller.
 */
package cn.m4399.operate.recharge.coupon;

import android.text.TextUtils;

import cn.m4399.operate.Filter;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The coupon manager for retrieve list or new coupon.
 */
public class CouponManager {
    // Get coupon list
    static final String PAY_LIST_URL =
            "https://m.4399api.com/openapiv2/gbcoupon-payList.html";
    // Obtain coupon
    static final String NEW_PAY_URL =
            "https://m.4399api.com/openapiv2/gbcoupon-getNewPay.html";

    /**
     * Starts as an empty list, so the read methods work before any load and never see null.
     */
    private CouponList coupons = new CouponList();

    /**
     * Returns the held list itself, not a copy; after a later successful load the field points at
     * a new list and this reference keeps the old one.
     */
    public ArrayList<Coupon> getCoupons() {
        return coupons;
    }

    /**
     * Load available coupon list
     *
     * @param money Checkout money
     */
    public void loadPayList(int money, final ResultCallback<Void> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", AppContext.getInstance().getDevice());
        params.put("state", AppContext.getInstance().getUser().state);
        params.put("money", String.valueOf(money));

        HttpRequest.post().url(PAY_LIST_URL).params(params).execute(CouponList.class, new ResultCallback<CouponList>() {
            @Override
            public void onResult(Result<CouponList> response) {
                if (response.isSuccess()) {
                    // On failure the previous list stays in place.
                    coupons = response.getData();
                }
                // Success or not, it should be callback.
                callback.onResult(new Result<>(response));
            }
        });
    }

    public void loadNewPay(String porder, ResultCallback<PayCouponInfo> callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", AppContext.getInstance().getDevice());
        params.put("state", AppContext.getInstance().getUser().state);
        // Sends the order number under mark rather than pay_mark; the reply is parsed into
        // PayCouponInfo and handed to the callback unchanged.
        params.put("mark", porder);

        HttpRequest.post().url(NEW_PAY_URL).params(params).execute(PayCouponInfo.class, callback);
    }

    public boolean hasCoupons() {
        return coupons.size() > 0;
    }

    /**
     * Builds a new list of the held coupons the predicate accepts, in held order; the list is
     * empty when none match.
     */
    public List<Coupon> filter(Filter<Coupon> predicate) {
        List<Coupon> filtered = new ArrayList<>();
        for (Coupon coupon : coupons) {
            if (predicate.accept(coupon)) {
                filtered.add(coupon);
            }
        }
        return filtered;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null id matches a coupon whose couponId is
     * null; returns the first match, or null when none matches.
     */
    public Coupon findById(String couponId) {
        for (Coupon one : coupons) {
            if (TextUtils.equals(couponId, one.couponId)) {
                return one;
            }
        }
        return null;
    }

    static class CouponList extends ArrayList<Coupon> implements ResponseModel {
        @Override
        public boolean isValid(int code, JSONObject json) {
            // Validity depends only on the body's code field being 200; the HTTP code passed in is
            // not consulted.
            return 200 == json.optInt("code");
        }

        @Override
        public void parse(JSONObject json) {
            JSONArray list = json.optJSONArray("result");
            // A missing or empty result array leaves the list empty, which still counts as a
            // successful load.
            if (null == list || list.length() <= 0) {
                return;
            }
            for (int i = 0; i < list.length(); i++) {
                Coupon coupon = new Coupon();
                coupon.parse(list.optJSONObject(i));
                // Exclude those coupons unavailable
                if (coupon.isUsable()) {
                    add(coupon);
                }
            }
        }
    }
}
