/*
 * Points HttpRequest's host at a refused port while the activity starts, so the SDK's init cannot
 * complete. It then restores the server's address to show that the same activity recovers.
 */
package com.melverel.gameqianguohwu;

import static cn.m4399.operate.TestEnv.await;
import static cn.m4399.operate.TestEnv.pageCall;
import static cn.m4399.operate.TestEnv.server;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.support.network.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * The page's login while the SDK's init has not finished. A class of its own: each test class runs
 * in a fresh JVM, so here no earlier test has inited the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginBeforeInitTest {

    @Test
    public void loginBeforeInitGivesLoginFailAndALaterLoginSignsIn() throws Exception {
        // Granted before the activity is built, so no permission request holds up the logins
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The address is read before the host setting is replaced, so it can be restored.
        String host = server().base();
        System.setProperty(HttpRequest.HOST_SETTING, "http://127.0.0.1:1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.gameApi.login();
        await(() -> pageCall(activity).equals("javascript:ApiGameCallBack.loginFail()"));

        System.setProperty(HttpRequest.HOST_SETTING, host);
        // With the server reachable, this login lets init finish. Only the login after isInited
        // turns true is expected to succeed.
        activity.gameApi.login();
        await(() -> AppContext.getInstance().isInited());
        activity.gameApi.login();
        await(() -> pageCall(activity).startsWith("javascript:ApiGameCallBack.loginSuc("));
    }
}
