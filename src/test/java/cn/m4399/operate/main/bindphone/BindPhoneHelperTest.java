/*
 * End-to-end phone binding tests for a signed-in game. The game asks BindPhoneHelper whether the
 * account is bound, then opens the bind page, and the test posts the page's form straight to the
 * server. Answers arrive asynchronously in Answer listeners, so every step waits with
 * TestEnv.await until a code is set. A check gives 0 before binding and 2 after, while a session
 * the server rejects gives 6 and then 3.
 */
package cn.m4399.operate.main.bindphone;

import static cn.m4399.operate.TestEnv.await;
import static cn.m4399.operate.TestEnv.openStartedPage;
import static cn.m4399.operate.TestEnv.server;
import static cn.m4399.operate.TestEnv.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;

import com.melverel.gameqianguohwu.MainActivity;
import com.melverel.gameqianguohwu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The bind page and the bind check, through BindPhoneHelper against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneHelperTest {

    @Test
    public void pageOpensOnTheBindUrlAndBindingIsSeen() throws Exception {
        MainActivity game = signedIn();
        Answer check = new Answer();
        BindPhoneHelper.checkBindPhone(check);
        // The check is asynchronous, so await runs the looper until the listener fires.
        await(check::given);
        assertEquals(0, check.code);

        Answer start = new Answer();
        BindPhoneHelper.startBindPhone(game, start);
        // startBindPhone launches a separate activity, and that activity's web view must have
        // loaded the server's bind page.
        Activity page = openStartedPage(game);
        String url = shadowOf((WebView) page.findViewById(R.id.m4399_native_webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server().base() + "/bind-phone.html"));
        // The form is posted directly, without running the page's own script.
        submitBindForm(url, "13800000000");

        Answer bound = new Answer();
        BindPhoneHelper.checkBindPhone(bound);
        await(bound::given);
        // After binding, both the check and a new startBindPhone call answer 2.
        assertEquals(2, bound.code);
        BindPhoneHelper.startBindPhone(game, start);
        await(start::given);
        assertEquals(2, start.code);
    }

    @Test
    public void sessionTheServerNoLongerKnowsFails() throws Exception {
        MainActivity game = signedIn();
        // A session state the server never issued makes the check fail with 6 and signs the user
        // out.
        AppContext.getInstance().getUser().state = "stale";
        Answer check = new Answer();
        BindPhoneHelper.checkBindPhone(check);
        await(check::given);
        assertEquals(6, check.code);
        assertFalse(OperateCenter.getInstance().isLogin());

        Answer start = new Answer();
        BindPhoneHelper.startBindPhone(game, start);
        await(start::given);
        // With nobody signed in, startBindPhone answers 3.
        assertEquals(3, start.code);
    }

    /**
     * Posts the page's form, as the player does on the page.
     */
    private static void submitBindForm(String url, String phone) throws Exception {
        // Takes everything after the first state= up to the end of the URL, so state must be the
        // URL's last parameter.
        String state = url.substring(url.indexOf("state=") + "state=".length());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // Only the phone number is URL-encoded here. The state is sent just as it appeared in
            // the URL.
            out.write(("state=" + state + "&phone=" + URLEncoder.encode(phone, "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Records the last code given. -1 means no answer yet, which is what given() checks.
     */
    static class Answer implements OpeResultListener {
        int code = -1;

        @Override
        public void onResult(int code, String msg) {
            this.code = code;
        }

        boolean given() {
            return code != -1;
        }
    }
}
