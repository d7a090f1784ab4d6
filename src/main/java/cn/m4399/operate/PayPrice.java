/*
 * A display price with optional excess and discount parts, which toString joins into one line.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * A price as the pay page shows it, with the excess paid over it and the coupon discount.
 */
public class PayPrice {
    public final String price;
    public String excess;
    public String discount;

    public PayPrice(String price) {
        this.price = price;
    }

    public PayPrice withExcess(String excess) {
        this.excess = excess;
        return this;
    }

    public PayPrice withDiscount(String discount) {
        this.discount = discount;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        // Example: price 10 with excess 2 and discount 1 shows "10 +2 -1". Null or empty parts are
        // left out.
        return price + (TextUtils.isEmpty(excess) ? "" : " +" + excess)
                + (TextUtils.isEmpty(discount) ? "" : " -" + discount);
    }
}
