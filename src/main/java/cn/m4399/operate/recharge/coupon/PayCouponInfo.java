/*
 * Reply model for an order's coupon. A body counts as valid only when its code is 200 and it has a
 * result field. Parsing then fills the coupon from that result object.
 */
package cn.m4399.operate.recharge.coupon;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * The coupon that an order brought.
 */
public class PayCouponInfo implements ResponseModel {
    public final Coupon coupon = new Coupon();

    @Override
    public boolean isValid(int code, JSONObject json) {
        return new JsonChecker().expect(200, "code").require("result").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        coupon.parse(json.optJSONObject("result"));
    }
}
