/*
 * Wraps an Order with the payment state chosen during checkout: channel, coupon, assigned amount,
 * currency and per-channel extras. The static factory picks an excess-capable or a plain variant
 * from the order. Each variant decides which channels and coupons it accepts and how the displayed
 * price is built. Channels, coupons and status are looked up through the RechargeManager singleton
 * on every call, so results follow its current config. Set the channel and currency before asking
 * for prices, since setChannelId computes assign and the base prices read currency.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;

import java.util.HashMap;
import java.util.Map;

public abstract class OrderModel {
    public static final String KEY_KASTR = "kastr";
    public static final String KEY_KAPWD = "kapwd";

    /**
     * Free-form per-channel values; setChannelId wipes them, so add them only after choosing the
     * channel.
     */
    final public Map<String, String> extra = new HashMap<>();
    final public Order origin;

    protected PriceConfig currency;
    protected String channelId;
    /**
     * Amount the current channel will charge, computed by PayChannel.calcAssign from the order
     * money; excess orders can end up with assign above the order money.
     */
    protected int assign;
    private String couponId;
    private String payId;
    private String mark;
    /**
     * Stamped in epoch milliseconds whenever a pay id is set.
     */
    private long createAt;

    protected OrderModel(Order origin) {
        this.origin = origin;
    }

    public static OrderModel create(Order origin) {
        return origin.supportExcess() ? new ExcessOrderModel(origin) : new PlainOrderModel(origin);
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    protected final PayChannel findChannel(String channelId) {
        return RechargeManager.getInstance().getPayConfig().getChannel(channelId);
    }

    protected final Coupon findCoupon(String couponId) {
        return RechargeManager.getInstance().getCoupons().findById(couponId);
    }

    /**
     * The coupon must be usable, money must reach its minimum recharge, and money must stay
     * strictly above its quota; e.g. money 10 with quota 10 fails, while money 11 passes if
     * minRecharge is at most 11.
     */
    public boolean isCouponApplicable(int money, Coupon theCoupon) {
        return theCoupon != null && theCoupon.isUsable() && money >= theCoupon.minRecharge && money > theCoupon.quota;
    }

    /**
     * Returns false for coupon ids that resolve to nothing; otherwise the variant's acceptsCoupon
     * rule decides.
     */
    public boolean checkCoupon(String channelId, String couponId) {
        Coupon coupon = findCoupon(couponId);
        return coupon != null && acceptsCoupon(channelId, coupon);
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public void setPayId(String payId) {
        this.payId = payId;
        this.createAt = System.currentTimeMillis();
    }

    public boolean isChannelUsable(String channelId) {
        PayChannel channel = findChannel(channelId);
        return channel != null && acceptsChannel(channel);
    }

    abstract public boolean acceptsChannel(PayChannel channel);

    public abstract boolean acceptsCoupon(String channelId, Coupon coupon);

    /**
     * Falls back to the base price when couponId matches no known coupon.
     */
    public PayPrice getFinalPrice() {
        Coupon coupon = findCoupon(couponId);
        return coupon == null ? getBasePrice() : priceWithCoupon(coupon);
    }

    protected abstract PayPrice getBasePrice();

    protected abstract PayPrice priceWithCoupon(Coupon coupon);

    /**
     * Needs a non-empty id that still resolves to a coupon in the current coupon list.
     */
    public boolean hasValidCoupon() {
        return !TextUtils.isEmpty(couponId) && getCoupon() != null;
    }

    public String getMark() {
        return mark;
    }

    public String getPayId() {
        return payId;
    }

    /**
     * The quota is deducted unless the channel already folds coupons into its amount: assign 100
     * with quota 10 gives 90 on a normal channel and 100 on a coupon-included one.
     */
    public int getPayAmount() {
        if (!hasValidCoupon()) {
            return assign;
        }

        Coupon coupon = getCoupon();

        return getChannel().isCouponIncluded() ? assign : assign - coupon.quota;
    }

    /**
     * Reflects the global recharge status, not anything stored on this order.
     */
    public int getStatus() {
        return RechargeManager.getInstance().getStatus().code;
    }

    @NonNull
    @Override
    public String toString() {
        return "OrderModel{" +
                "extra=" + extra +
                ", origin=" + origin +
                ", currency=" + currency +
                ", channelId='" + channelId + '\'' +
                ", assign=" + assign +
                ", couponId='" + couponId + '\'' +
                ", payId='" + payId + '\'' +
                ", mark='" + mark + '\'' +
                ", createAt='" + createAt + '\'' +
                ", status=" + getStatus() +
                '}';
    }

    public void setCurrency(PriceConfig currency) {
        this.currency = currency;
    }

    public PayChannel getChannel() {
        return findChannel(channelId);
    }

    public String getChannelId() {
        return channelId;
    }

    public Coupon getCoupon() {
        return RechargeManager.getInstance().getCoupons().findById(couponId);
    }

    /**
     * Switch pay channel, and re-calc the assign price.
     *
     * @param channelId New channel id.
     */
    public void setChannelId(String channelId) {
        // Assign is recomputed from the order money on every switch, overwriting any value set
        // through setAssign.
        this.channelId = channelId;
        this.assign = RechargeManager.getInstance().getPayConfig().getChannel(channelId).calcAssign(origin.money(),
                origin.supportExcess(), origin.hasCommodity());
        // Clear the extra fields when switching to another channel.
        this.extra.clear();
    }

    public String getCouponId() {
        return couponId;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setAssign(int assign) {
        this.assign = assign;
    }

    public OrderModel putExtra(String key, CharSequence val) {
        // String.valueOf turns a null value into the text "null" rather than skipping it.
        this.extra.put(key, String.valueOf(val));
        return this;
    }

    public int getAssign() {
        return assign;
    }

    /**
     * Variant for orders that may pay more than the order money; channel checks pass the excess
     * and commodity flags to supportsAmount.
     */
    private static class ExcessOrderModel extends OrderModel {
        protected ExcessOrderModel(Order origin) {
            super(origin);
        }

        @Override
        public boolean acceptsChannel(PayChannel channel) {
            return !channel.disabled && channel.supportsAmount(origin.money(),
                    origin.supportExcess(), origin.hasCommodity());
        }

        @Override
        public boolean acceptsCoupon(String channelId, Coupon coupon) {
            // A channel group accepts the coupon if any of its three fixed member channel ids
            // does.
            return ChannelRules.isChannelGroup(channelId)
                    ? (checkCouponOn("161", coupon) || checkCouponOn("162", coupon) || checkCouponOn("163", coupon))
                    : checkCouponOn(channelId, coupon);
        }

        private boolean checkCouponOn(String channelId, Coupon coupon) {
            PayChannel channel = findChannel(channelId);
            if (channel == null || channel.disabled) {
                return false;
            }

            int money = origin.money();
            boolean supportExcess = origin.supportExcess();
            boolean hasCommodity = origin.hasCommodity();

            // When the channel folds the coupon into its amount, it must support assign and the
            // coupon is tested against the recomputed assign; otherwise the money minus the quota
            // must itself be payable, e.g. money 50 with quota 5 needs the channel to support 45.
            if (channel.isCouponIncluded()) {
                return channel.supportsAmount(assign, supportExcess, hasCommodity) &&
                        isCouponApplicable(channel.calcAssign(assign, supportExcess, hasCommodity), coupon);
            }

            return isCouponApplicable(money, coupon) && channel.supportsAmount(money - coupon.quota,
                    supportExcess, hasCommodity);
        }

        @Override
        public PayPrice getBasePrice() {
            if (origin.hasCommodity()) {
                String commodity = origin.commodity();
                // diff is the part of assign above the order money; e.g. assign 60 on money 50
                // adds an excess of 10, priced with currency.rate and currency.unit.
                int diff = assign - origin.money();
                return diff > 0 ? new PayPrice(commodity).withExcess(diff * currency.rate + currency.unit) :
                        new PayPrice(commodity);
            }

            return new PayPrice(assign * currency.rate + currency.unit);
        }

        @Override
        public PayPrice priceWithCoupon(Coupon coupon) {
            // Channels that show the discount get the base price marked with the quota; other
            // channels show the original money or commodity instead of assign.
            if (ChannelRules.showsDiscount(channelId)) {
                return getBasePrice().withDiscount(coupon.quota * currency.rate + currency.unit);
            }

            return origin.hasCommodity()
                    ? new PayPrice(origin.commodity())
                    : new PayPrice(origin.money() * currency.rate + currency.unit);
        }
    }

    /**
     * Variant for orders without excess, where a channel only has to support the exact order
     * money.
     */
    private static class PlainOrderModel extends OrderModel {
        protected PlainOrderModel(Order origin) {
            super(origin);
        }

        @Override
        public boolean acceptsChannel(PayChannel channel) {
            return !channel.disabled && channel.supportsMoney(origin.money());
        }

        @Override
        public boolean acceptsCoupon(String channelId, Coupon coupon) {
            PayChannel channel = findChannel(channelId);
            // Coupon-included channels never take coupons here, and the channel must support the
            // money left after subtracting the quota.
            return channel != null && !channel.disabled &&
                    isCouponApplicable(origin.money(), coupon) &&
                    !channel.isCouponIncluded() && channel.supportsMoney(origin.money() - coupon.quota);
        }

        @Override
        public PayPrice getBasePrice() {
            if (origin.hasCommodity()) {
                return new PayPrice(origin.commodity());
            }

            return new PayPrice(assign * currency.rate + currency.unit);
        }

        @Override
        public PayPrice priceWithCoupon(Coupon coupon) {
            // Without a shown discount, the coupon leaves the displayed price equal to the base
            // price.
            return ChannelRules.showsDiscount(channelId) ? getBasePrice().withDiscount(coupon.quota * currency.rate + currency.unit) : getBasePrice();
        }
    }
}
