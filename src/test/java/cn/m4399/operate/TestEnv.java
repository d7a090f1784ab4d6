/*
 * Shared helpers for the SDK tests. They start one local HTTP server lazily and point the SDK at
 * it, launch MainActivity, and sign in through its page bridge. They also drive Robolectric's main
 * looper until a condition holds. startGame and signedIn always start the server first, so the
 * SDK's first request already reaches it.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.m4399.operate.support.network.HttpRequest;

import com.dalmeza.utils.DeviceUtil;
import com.melverel.gameqianguohwu.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/**
 * The stand-in server, pointed at by the SDK's host setting, and the game started as a player
 * starts it.
 */
public final class TestEnv {
    /**
     * One server per test process, kept across tests and test classes.
     */
    private static StandInServer server;

    /**
     * synchronized so that two callers cannot start two servers. The host property is set only
     * after start, so the SDK never gets an address with nothing listening on it.
     */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            // The server takes the game key from the same bundled properties file that the app
            // reads.
            server = new StandInServer(DeviceUtil.getGameInfo(RuntimeEnvironment.getApplication(), "GAME_KEY"));
            server.start();
            System.setProperty(HttpRequest.HOST_SETTING, server.base());
        }
        return server;
    }

    /**
     * Opens the launcher and waits for the SDK's init.
     */
    public static MainActivity startGame() throws Exception {
        server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Init is not finished when setup returns, so the looper runs until AppContext reports it.
        await(() -> AppContext.getInstance().isInited());
        return activity;
    }

    /**
     * Starts the game and signs in through the game page's login, with the permissions it asks
     * for granted.
     */
    public static MainActivity signedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the game starts, so login finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = startGame();
        activity.gameApi.login();
        // Login counts as done once the bridge loads a javascript: URL that calls
        // ApiGameCallBack.loginSuc on the page.
        await(() -> pageCall(activity).startsWith("javascript:ApiGameCallBack.loginSuc("));
        return activity;
    }

    /**
     * Opens the page that the activity started, as the system would.
     */
    public static Activity openStartedPage(Activity from) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class comes from the intent's component name, so any activity the SDK starts can be
        // built, and it gets that same intent.
        Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last call the game page got.
     */
    public static String pageCall(MainActivity activity) {
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        // Empty instead of null, so callers can use startsWith before the page has had any call.
        return url == null ? "" : url;
    }

    /**
     * Runs the main looper, letting its clock advance in small steps while background requests
     * run, until the condition holds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 3000 rounds. Each round moves the looper clock 50 ms and sleeps 5 ms of
        // real time for worker threads, which adds up to 150 s of looper time and at least 15 s of
        // wall time.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // Checked once more after the loop, so a condition that never holds fails the test instead
        // of returning quietly.
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
