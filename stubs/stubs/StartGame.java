// The start command's host: it starts the stand-in server, points the SDK at it and opens the
// game's launcher under Robolectric, as a device would, then prints what started. Not a test:
// README's start command runs it on its own.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.TestEnv;

import com.melverel.gameqianguohwu.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestEnv.startGame();
        System.out.println("Game page: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("SDK inited: " + AppContext.getInstance().isInited()
                + ", stand-in server at " + TestEnv.server().base());
    }
}
