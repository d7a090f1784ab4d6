/*
 * Unit checks of the recharge rules, with no server involved: payment inquiry rules chosen by
 * channel id, and order pricing under a fixed pay configuration. setUp installs a currency with
 * rate 10 and unit G, so a price reads as money times 10 in G. Channel 77 takes 1 to 1000, and
 * channel 161 takes 30 to 1000 with coupon_included set. A rule's code is 0 for a paid order and 2
 * where it keeps waiting, and the other codes differ by channel, as the assertions show.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Result;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.inquire.PaymentRules;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules a recharge rests on: payment inquiry rules, and order prices with coupons and excess.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeRulesTest {
    /**
     * Three replies reused across channels: all flags set, an upstream flag of 0, and an upstream
     * flag with order flag 0 plus two message parts.
     */
    private static final String PAID = "{stat:success,upstat:1,order_stat:'1'}";
    private static final String UPSTREAM_UNPAID = "{stat:success,upstat:0,order_stat:'0'}";
    private static final String ORDER_FAILED = "{stat:success,upstat:1,order_stat:'0',msg:'a',error_msg:'b'}";

    @Before
    public void setUp() throws Exception {
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(RuntimeEnvironment.getApplication()).build());
        PayConfig config = new PayConfig();
        config.parse(new JSONObject("{result:{game_union:u,currency:{rate:10,unit:G},channels:["
                + "{id:'77',name:w,min:1,max:1000},{id:'161',name:b,min:30,max:1000,coupon_included:1}]}}"));
        // Written straight into the manager's shared state, so that OrderModel and the channel
        // checks below read this configuration.
        RechargeManager.getInstance().rechargeState.payConfig = config;
    }

    @Test
    public void upstatRulesWaitForUpstreamThenReadTheOrder() throws Exception {
        for (String channel : new String[]{"77", "55", "39"}) {
            // On these three channels an upstream flag of 0 gives 2 whatever the order says. A
            // failed order gives 3 with msg and error_msg joined, so "a" and "b" read "ab".
            assertEquals(0, evaluate(channel, PAID).getCode());
            assertEquals(2, evaluate(channel, UPSTREAM_UNPAID).getCode());
            Result<Void> failed = evaluate(channel, ORDER_FAILED);
            assertEquals("3 ab", failed.getCode() + " " + failed.getMessage());
        }
        // Timeouts differ by channel: 77 keeps waiting with 2, while 39 ends with 1 and the
        // timeout details text.
        assertEquals(2, PaymentRules.ruleFor("77").onTimeout().getCode());
        Result<Void> timeout = PaymentRules.ruleFor("39").onTimeout();
        assertEquals(1, timeout.getCode());
        assertEquals(ResourceUtils.getString(ResourceUtils.getStringId("m4399_pay_status_timeout_details")), timeout.getMessage());
        // A channel with no rule gives null, so callers must check before they call evaluate.
        assertNull(PaymentRules.ruleFor("999"));
    }

    @Test
    public void strictNetAndErrorStatRulesEndEarly() throws Exception {
        // Channel 161 ends at once on stat error, with 3 and the generic unknown-failure text. A
        // failed order on 161 gives 2, not the 3 seen on the upstat channels.
        Result<Void> refused = evaluate("161", "{stat:error}");
        assertEquals(3, refused.getCode());
        assertEquals(ResourceUtils.getString(ResourceUtils.getStringId("m4399_pay_status_failed_details_unknown")),
                refused.getMessage());
        assertEquals(2, evaluate("161", ORDER_FAILED).getCode());
        assertEquals(0, evaluate("161", PAID).getCode());

        // Channel 222 treats an upstream flag of 0 as final with 3 but answers pending with 2.
        // Channel 160 accepts success with a numeric order_stat.
        assertEquals(3, evaluate("222", UPSTREAM_UNPAID).getCode());
        assertEquals(2, evaluate("222", "{stat:pending}").getCode());
        assertEquals(0, evaluate("160", "{stat:success,order_stat:1}").getCode());

        // Channel 0 gives 3 for an error and for an upstream flag of 0, and 2 for pending.
        assertEquals(3, evaluate("0", "{stat:error}").getCode());
        assertEquals(2, evaluate("0", "{stat:pending}").getCode());
        assertEquals(3, evaluate("0", UPSTREAM_UNPAID).getCode());
    }

    @Test
    public void plainOrderPricesAndCoupon() throws Exception {
        // An order of 10 with no commodity and no excess. Rate 10 turns it into 100G.
        OrderModel order = OrderModel.create(new Order(10, "m", "", false));
        order.setCurrency(RechargeManager.getInstance().getPayConfig().currency);
        order.setChannelId("77");
        assertEquals("100G", order.getFinalPrice().toString());

        // A coupon with quota 2 and minimum 5, added to the shared list so that setCouponId can
        // find it. The price then shows -20G (2 × 10), and the pay amount is 10 − 2 = 8.
        Coupon coupon = coupon("K1", 2, 5);
        order.setCouponId("K1");
        assertEquals("100G -20G", order.getFinalPrice().toString());
        assertEquals(8, order.getPayAmount());
        assertTrue(order.acceptsCoupon("77", coupon));
        // Channel 161's minimum of 30 is above the order of 10, so that channel is unusable and
        // refuses the coupon.
        assertFalse(order.acceptsCoupon("161", coupon));
        assertFalse(order.isChannelUsable("161"));
        // Raising the quota to 10, the whole order, makes channel 77 refuse the coupon as well.
        coupon.quota = 10;
        assertFalse(order.acceptsCoupon("77", coupon));
    }

    @Test
    public void excessOrderPaysTheChannelMinimum() throws Exception {
        // An excess order of 10. On channel 161 the assigned amount rises to the minimum of 30,
        // and the extra 20 shows as +200G.
        OrderModel order = OrderModel.create(new Order(10, "m", "Sword", true));
        order.setCurrency(RechargeManager.getInstance().getPayConfig().currency);
        assertTrue(order.isChannelUsable("161"));
        order.setChannelId("161");
        assertEquals(30, order.getAssign());
        assertEquals("Sword +200G", order.getFinalPrice().toString());

        // A coupon with quota 5 and minimum 20 is accepted on 161. With it the price loses the
        // +200G part, yet the pay amount stays 30.
        coupon("K2", 5, 20);
        order.setCouponId("K2");
        assertTrue(order.checkCoupon("161", "K2"));
        assertEquals("Sword", order.getFinalPrice().toString());
        assertEquals(30, order.getPayAmount());
    }

    private static Coupon coupon(String id, int quota, int minRecharge) throws Exception {
        Coupon coupon = new Coupon();
        coupon.parse(new JSONObject().put("id", id).put("quota", quota).put("min_recharge", minRecharge).put("status", 1));
        RechargeManager.getInstance().getCoupons().getCoupons().add(coupon);
        return coupon;
    }

    /**
     * A channel with no rule makes ruleFor return null, so this throws NullPointerException.
     */
    private static Result<Void> evaluate(String channel, String json) throws Exception {
        return PaymentRules.ruleFor(channel).evaluate(new JSONObject(json));
    }
}
