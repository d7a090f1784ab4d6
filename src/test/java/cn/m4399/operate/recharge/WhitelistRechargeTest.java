/*
 * Tests a whitelisted virtual recharge in its own class, because the whitelist lasts for the whole
 * process. It whitelists the signed-in uid on the server and gives that user a coupon. It then
 * expects the page to show no coupon, the recharge to end with true 0, and the server's order to
 * carry no coupon id.
 */
package cn.m4399.operate.recharge;

import static cn.m4399.operate.TestEnv.await;
import static cn.m4399.operate.TestEnv.openStartedPage;
import static cn.m4399.operate.TestEnv.server;
import static cn.m4399.operate.TestEnv.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;

import com.melverel.gameqianguohwu.MainActivity;
import com.melverel.gameqianguohwu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A whitelisted user's virtual recharge; the whitelist stays for the process, so it runs alone.
 */
@RunWith(RobolectricTestRunner.class)
public class WhitelistRechargeTest {

    @Test
    public void whitelistedUserPaysWithoutCoupon() throws Exception {
        MainActivity game = signedIn();
        String uid = OperateCenter.getInstance().getCurrentAccount().getUid();
        server().whitelist(uid);
        server().giveCoupon(uid, "W1", 5, 10);
        RechargeTest.Outcome outcome = new RechargeTest.Outcome();
        OperateCenter.getInstance().recharge(game, 20, "V1", "", outcome);
        Activity page = openStartedPage(game);
        // Checked once the page is open, after the SDK has read the whitelist.
        assertTrue(RechargeManager.getInstance().canRechargeWithWhitelist());
        assertEquals("", ((TextView) page.findViewById(R.id.m4399_pay_coupon_name)).getText().toString());
        page.findViewById(R.id.m4399_pay_tv_confirm).performClick();
        await(outcome::ended);
        assertEquals("true 0", outcome.success + " " + outcome.code);
        // A missing coupon_id reads as empty, so an absent or an empty id both pass.
        assertEquals("", server().order("V1").get("coupon_id") == null ? "" : server().order("V1").get("coupon_id"));
    }
}
