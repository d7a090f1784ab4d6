/*
 * Recharge tests driven the way a player pays. Each test signs in, calls OperateCenter.recharge,
 * opens the channel page the SDK starts and clicks its controls, while the server is told how each
 * order ends. Outcome records the single finish callback, and await runs the looper until it
 * comes. Results are read as the success flag and code together, such as "true 0" for a paid order
 * and "false 1" or "false 3" for one that ends unpaid. Balance and coupons are set on the server
 * for the signed-in uid.
 */
package cn.m4399.operate.recharge;

import static cn.m4399.operate.TestEnv.await;
import static cn.m4399.operate.TestEnv.openStartedPage;
import static cn.m4399.operate.TestEnv.server;
import static cn.m4399.operate.TestEnv.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Order;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Result;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponManager;
import cn.m4399.operate.recharge.coupon.PayCouponInfo;
import cn.m4399.operate.recharge.inquire.StatusInquiry;

import com.melverel.gameqianguohwu.MainActivity;
import com.melverel.gameqianguohwu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Recharges through OperateCenter.recharge and the channel page, as a player pays.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private MainActivity game;
    private String uid;

    @Before
    public void signIn() throws Exception {
        // Signs in afresh before every test. The server is shared across tests, so each test uses
        // its own order marks.
        game = signedIn();
        uid = OperateCenter.getInstance().getCurrentAccount().getUid();
    }

    @Test
    public void paidOrderSucceedsAndIsDelivered() throws Exception {
        final List<Order> delivered = new ArrayList<>();
        // delivered::add collects every order passed to the delivery listener.
        RechargeManager.getInstance().setDeliveryListener(delivered::add);
        server().giveBalance(uid, 12.5);
        // The balance is given on the server and then refreshed, so the page shows 12.5.
        RechargeManager.getInstance().refreshBalance();
        Outcome outcome = recharge(6, "P1", "Gems");
        Activity page = openStartedPage(game);
        assertEquals("Balance: 12.5", ((TextView) page.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals("Gems", ((TextView) page.findViewById(R.id.tv_payable_value)).getText().toString());
        // Marked paid before confirm, so the inquiry that follows finds the order paid.
        server().markPaid("P1");
        page.findViewById(R.id.m4399_pay_tv_confirm).performClick();
        await(outcome::ended);
        assertEquals("true 0", outcome.success + " " + outcome.code);
        assertEquals("P1", delivered.get(0).mark());
        // A success finishes the page and delivers the order with its mark.
        assertTrue(page.isFinishing());
    }

    @Test
    public void unpaidOrderEndsInItsRulesTimeoutResult() throws Exception {
        Outcome outcome = recharge(20, "P2", "");
        Activity page = openStartedPage(game);
        // Picks channel 39 by its tag in the chip group. The order is never marked, so the wait
        // ends with that channel's timeout result: code 1 and the timeout details text.
        page.findViewById(R.id.m4399_pay_chip_group).findViewWithTag("39").performClick();
        page.findViewById(R.id.m4399_pay_tv_confirm).performClick();
        await(outcome::ended);
        assertEquals("false 1", outcome.success + " " + outcome.code);
        assertEquals(ResourceUtils.getString(ResourceUtils.getStringId("m4399_pay_status_timeout_details")), outcome.msg);
    }

    @Test
    public void validatorRefusesBadOrders() throws Exception {
        // The validator ends each of these with 5 before any page opens: money 0, a mark
        // containing a space (the message names the space), and a 33-character commodity.
        assertEquals(5, finished(recharge(0, "P3", "")).code);
        Outcome illegal = finished(recharge(6, "P 4", ""));
        assertEquals(5, illegal.code);
        assertEquals(ResourceUtils.format(ResourceUtils.getStringId("m4399_pay_error_mark_contains_illegal_char"),
                new Object[]{' '}), illegal.msg);
        assertEquals(5, finished(recharge(6, "P5", "123456789012345678901234567890123")).code);
        // A refused order never reaches the server.
        assertNull(server().order("P5"));
    }

    @Test
    public void repeatCallIsRefusedAndClosingThePageCancels() throws Exception {
        Outcome first = recharge(6, "P6", "");
        Activity page = openStartedPage(game);
        // While the first recharge is open, a second call ends at once with 5.
        assertEquals(5, recharge(6, "P7", "").code);
        page.findViewById(R.id.m4399_nav_close).performClick();
        // Closing the page cancels the recharge, and the first listener has false 1 right after
        // the click.
        assertEquals("false 1", first.success + " " + first.code);
    }

    @Test
    public void couponIsUsedThenUnlockedWhenThePaymentFails() throws Exception {
        // A coupon of 6 with a minimum of 10 is picked for the order of 20, so the server records
        // money 14 (20 − 6).
        server().giveCoupon(uid, "C1", 6, 10);
        Outcome outcome = recharge(20, "P8", "");
        Activity page = openStartedPage(game);
        Coupon coupon = RechargeManager.getInstance().getPayInfo().getCoupon();
        assertEquals("C1", coupon.couponId);
        assertEquals(coupon.couponName, ((TextView) page.findViewById(R.id.m4399_pay_coupon_name)).getText().toString());
        // Cancelled on the server, the payment ends with false 3, and the coupon is marked used.
        server().markCancelled("P8");
        page.findViewById(R.id.m4399_pay_tv_confirm).performClick();
        await(outcome::ended);
        assertEquals("false 3", outcome.success + " " + outcome.code);
        assertTrue(coupon.used);
        assertEquals("14", server().order("P8").get("money"));
        // The coupon is unlocked asynchronously. The pay list is reloaded up to 50 times, 20 ms
        // apart, until C1 shows again with status 1.
        for (int i = 0; i < 50 && listed("C1") == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, listed("C1").status);
    }

    @Test
    public void statusInquiryReadsTheOrderState() throws Exception {
        // Three orders are placed and closed without paying. Then S1 is marked paid, S2 is
        // cancelled and S3 is left alone, and each is polled once: 0, 1 and 2.
        finished(recharge(6, "S1", ""));
        finished(recharge(6, "S2", ""));
        finished(recharge(6, "S3", ""));
        server().markPaid("S1");
        server().markCancelled("S2");
        assertEquals(0, inquire("S1").getCode());
        assertEquals(1, inquire("S2").getCode());
        assertEquals(2, inquire("S3").getCode());
    }

    @Test
    public void couponManagerListsUsableCouponsFiltersAndFinds() throws Exception {
        // Quotas 5, 20 and 8 with minimums 10, 0 and 50. Loading for an amount of 20 still lists
        // all three, including the one with minimum 50.
        server().giveCoupon(uid, "L1", 5, 10);
        server().giveCoupon(uid, "L2", 20, 0);
        server().giveCoupon(uid, "L3", 8, 50);
        CouponManager coupons = new CouponManager();
        final Result<?>[] loaded = new Result<?>[1];
        coupons.loadPayList(20, result -> loaded[0] = result);
        await(() -> loaded[0] != null);
        assertTrue(loaded[0].isSuccess());
        assertEquals(20, coupons.findById("L2").quota);
        assertEquals(8, coupons.findById("L3").quota);
        assertEquals(3, coupons.filter(coupon -> coupon.couponId.startsWith("L")).size());

        final Result<?>[] used = new Result<?>[1];
        // Using L1 on an order drops it from later pay lists.
        coupons.findById("L1").use("P10", 20, result -> used[0] = result);
        await(() -> used[0] != null);
        assertTrue(used[0].isSuccess());
        assertNull(listed("L1"));

        final PayCouponInfo[] newest = new PayCouponInfo[1];
        // loadNewPay for order P9 answers with L3.
        coupons.loadNewPay("P9", result -> newest[0] = result.getData());
        await(() -> newest[0] != null);
        assertEquals("L3", newest[0].coupon.couponId);
    }

    /**
     * The coupon as a fresh load of the pay list gives it, or null when the list leaves it out.
     */
    private Coupon listed(String id) throws Exception {
        // A new manager on each call, so nothing loaded earlier is read.
        CouponManager coupons = new CouponManager();
        final boolean[] loaded = new boolean[1];
        // The flag is set whatever the result, so a failed load also returns null.
        coupons.loadPayList(20, result -> loaded[0] = true);
        await(() -> loaded[0]);
        return coupons.findById(id);
    }

    private Result<Void> inquire(String porder) throws Exception {
        final List<Result<Void>> results = new ArrayList<>();
        // A single poll whose answer lands in the list. The first result is returned.
        new StatusInquiry(3, porder, results::add).poll();
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    /**
     * Opens a recharge and, when it opens the page, closes it again.
     */
    private Outcome finished(Outcome outcome) throws Exception {
        // Waits until the recharge has either ended (refused) or reached processing with pay info,
        // which means its page was started. That page is then closed, so the next recharge is not
        // refused as a repeat.
        await(() -> outcome.ended() || RechargeManager.getInstance().getPayInfo() != null
                && RechargeManager.getInstance().getStatus().code == RechargeManager.STATUS_PROCESSING);
        if (!outcome.ended()) {
            openStartedPage(game).findViewById(R.id.m4399_nav_close).performClick();
        }
        return outcome;
    }

    private Outcome recharge(int money, String mark, String commodity) {
        Outcome outcome = new Outcome();
        OperateCenter.getInstance().recharge(game, money, mark, commodity, outcome);
        return outcome;
    }

    /**
     * Records the one finish call, and a second call fails the test.
     */
    static class Outcome implements OperateCenter.OnRechargeFinishedListener {
        Boolean success;
        /**
         * -100 means no code yet, and success stays null until the call comes.
         */
        int code = -100;
        String msg;

        @Override
        public void onRechargeFinished(boolean success, int code, String msg) {
            assertNull("told twice", this.success);
            this.success = success;
            this.code = code;
            this.msg = msg;
        }

        boolean ended() {
            return success != null;
        }
    }
}
