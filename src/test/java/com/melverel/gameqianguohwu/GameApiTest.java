/*
 * Drives each game-page job through MainActivity's gameApi and checks the JavaScript call that
 * reaches the page, read back with TestEnv.pageCall. Tests begin from TestEnv.startGame or
 * TestEnv.signedIn. Pay tests open the pay page with openStartedPage and press its buttons, while
 * the server's own calls (markPaid, verifyRealName, order) set or read what the server holds.
 * OperateCenter and AppContext are singletons, so a test that needs a fresh sign-in empties the
 * user's state first. A test that points HttpRequest's host elsewhere restores it in a finally
 * block. Asynchronous results are polled with await, and dialog clicks are followed by idle.
 */
package com.melverel.gameqianguohwu;

import static cn.m4399.operate.TestEnv.await;
import static cn.m4399.operate.TestEnv.idle;
import static cn.m4399.operate.TestEnv.openStartedPage;
import static cn.m4399.operate.TestEnv.pageCall;
import static cn.m4399.operate.TestEnv.server;
import static cn.m4399.operate.TestEnv.signedIn;
import static cn.m4399.operate.TestEnv.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.main.bindphone.BindPhoneHelper;
import cn.m4399.operate.support.network.HttpRequest;

import com.dalmeza.utils.DeviceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start and every job the game page calls, through the launcher's own GameApi against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GameApiTest {

    @Test
    public void startLoadsThePageAndInitsTheSdk() throws Exception {
        MainActivity activity = startGame();
        // Starting loads the game URL from the app's game info into the page, so that URL is what
        // pageCall gives right after the start.
        assertEquals(DeviceUtil.getGameInfo(activity, "GAME_URL"), pageCall(activity));
    }

    @Test
    public void loginAsksForPermissionsThenGivesTheAccount() throws Exception {
        MainActivity activity = startGame();
        activity.gameApi.login();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The login asks for three permissions in one request, with phone state third.
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[2]);

        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // The grant is both recorded on the shadow application and fed back to the activity, as
        // Android would do after its dialog. All three results are PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        await(() -> pageCall(activity).startsWith("javascript:ApiGameCallBack.loginSuc("));

        JSONObject user = argument(activity);
        String uid = OperateCenter.getInstance().getCurrentAccount().getUid();
        // Uids the server hands out begin with 1000, for example 100001.
        assertTrue(uid.startsWith("1000"));
        // The page sees the uid with the game id in front, so game id 7 and uid 100001 give
        // 7-100001.
        assertEquals(DeviceUtil.getGameId(activity) + "-" + uid, user.getString("uid"));
        // The token field is itself a JSON string, and its session field equals the signed-in
        // user's state.
        assertEquals(AppContext.getInstance().getUser().state, new JSONObject(user.getString("token")).getString("session"));
    }

    @Test
    public void refusedSignInGivesLoginFail() throws Exception {
        MainActivity activity = signedIn();
        // With the state emptied and the host pointing at port 1, where the connection is refused,
        // the login cannot reach the server and the page gets loginFail.
        AppContext.getInstance().getUser().state = "";
        String host = System.getProperty(HttpRequest.HOST_SETTING);
        System.setProperty(HttpRequest.HOST_SETTING, "http://127.0.0.1:1");
        try {
            activity.gameApi.login();
            await(() -> pageCall(activity).equals("javascript:ApiGameCallBack.loginFail()"));
        } finally {
            // This runs even when the await fails, because the property is JVM-wide and later
            // tests need the server.
            System.setProperty(HttpRequest.HOST_SETTING, host);
        }
    }

    @Test
    public void sessionTheServerNoLongerKnowsLogsOut() throws Exception {
        MainActivity activity = signedIn();
        // A state the server never issued makes the bind-phone check fail as an invalid session.
        // That signs the account out and tells the page loginOut.
        AppContext.getInstance().getUser().state = "stale";
        BindPhoneHelper.checkBindPhone((code, msg) -> { });
        await(() -> pageCall(activity).equals("javascript:ApiGameCallBack.loginOut()"));
        assertFalse(OperateCenter.getInstance().isLogin());
    }

    @Test
    public void payGivesShareSucForAPaidOrder() throws Exception {
        MainActivity activity = signedIn();
        activity.gameApi.pay("T1001", "Gems", "600", "", "g1");
        Activity page = openStartedPage(activity);
        // The order is marked paid before the confirm click, so the check behind the click finds
        // it paid and the page gets shareSuc.
        server().markPaid("T1001");
        page.findViewById(R.id.m4399_pay_tv_confirm).performClick();
        await(() -> pageCall(activity).equals("javascript:ApiGameCallBack.shareSuc()"));
    }

    @Test
    public void payGivesShareFailWhileUnpaid() throws Exception {
        MainActivity activity = signedIn();
        activity.gameApi.pay("T1002", "Gems", "600", "", "g1");
        // Nothing marks T1002 paid, so the check after the confirm click fails and the page gets
        // shareFail.
        openStartedPage(activity).findViewById(R.id.m4399_pay_tv_confirm).performClick();
        await(() -> pageCall(activity).equals("javascript:ApiGameCallBack.shareFail()"));
    }

    @Test
    public void exitGivesExitSucOnlyWhenConfirmed() throws Exception {
        MainActivity activity = startGame();
        activity.gameApi.exit();
        // The negative button closes the dialog without exitSuc. idle lets pending work run before
        // the page call is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(pageCall(activity).contains("exitSuc"));

        activity.gameApi.exit();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("javascript:ApiGameCallBack.exitSuc()", pageCall(activity));
    }

    @Test
    public void setdataServerReachesPayIndex() throws Exception {
        MainActivity activity = signedIn();
        activity.gameApi.setdata("r1", "u1", "Hero", "1", "s7", "Server 7", "0");
        activity.gameApi.pay("T1003", "Gems", "600", "", "g1");
        openStartedPage(activity).findViewById(R.id.m4399_nav_close).performClick();
        // The server id passed to setdata, s7, is among the params pay-index stored for T1003.
        // Closing the pay page without paying gives shareFail.
        assertEquals("s7", server().order("T1003").get("server"));
        assertEquals("javascript:ApiGameCallBack.shareFail()", pageCall(activity));
    }

    @Test
    public void realNameGivesTheAccountsVerifiedState() throws Exception {
        MainActivity activity = signedIn();
        activity.gameApi.realName();
        // A new account is not verified, so realname is 0.
        assertEquals(0, verifiedState(activity));

        server().verifyRealName(OperateCenter.getInstance().getCurrentAccount().getUid());
        // Emptying the state makes the next login fetch a new account answer, which now carries
        // realname 1.
        AppContext.getInstance().getUser().state = "";
        activity.gameApi.login();
        await(() -> pageCall(activity).startsWith("javascript:ApiGameCallBack.loginSuc("));
        activity.gameApi.realName();
        assertEquals(1, verifiedState(activity));
    }

    private static int verifiedState(MainActivity activity) throws Exception {
        String call = pageCall(activity);
        assertTrue(call, call.startsWith("javascript:ApiGameCallBack.onVerifySuccess({"));
        return argument(activity).getInt("realname");
    }

    /**
     * The JSON object that the page's last call got.
     */
    private static JSONObject argument(MainActivity activity) throws Exception {
        // Keeps what lies between the first opening and the last closing parenthesis. For example,
        // javascript:ApiGameCallBack.loginSuc({"uid":"7-100001"}) gives {"uid":"7-100001"}.
        return new JSONObject(pageCall(activity).replaceAll("^[^(]*\\((.*)\\)$", "$1"));
    }

    @Test
    public void anmiShowsTheLogoThenRemovesIt() throws Exception {
        MainActivity activity = startGame();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // The logo is added as the next child of the content view and later removed without
        // further calls, so the child count returns to its value before the call.
        activity.gameApi.anmi();
        assertTrue(content.getChildAt(before) instanceof ImageView);
        await(() -> content.getChildCount() == before);
    }
}
