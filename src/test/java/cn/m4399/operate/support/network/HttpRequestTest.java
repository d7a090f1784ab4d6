/*
 * Runs HttpRequest calls through the SDK's callback path against the local server and checks how
 * each kind of answer becomes a Result: a JSON body the model accepts, a body code the model
 * refuses, a body that is not JSON, and a refused connection. Before every test, setUp gives
 * OperateCenter a freshly built config and calls TestEnv.server(). The execute helper turns the
 * asynchronous callback into a return value. The host test changes a JVM-wide system property and
 * puts it back in a finally block, so the other tests still resolve to the server.
 */
package cn.m4399.operate.support.network;

import static cn.m4399.operate.TestEnv.await;
import static cn.m4399.operate.TestEnv.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.Result;

import com.dalmeza.utils.DeviceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests against the stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private static final String INIT_API = "https://m.operate-api.example/openapiv2/sdk-init.html";

    @Before
    public void setUp() throws Exception {
        OperateCenter.getInstance().setConfig(new OperateConfig.Builder(RuntimeEnvironment.getApplication()).build());
        server();
    }

    @Test
    public void validJsonGivesTheModelAndTheBodysCode() throws Exception {
        String key = DeviceUtil.getGameInfo(RuntimeEnvironment.getApplication(), "GAME_KEY");
        Result<JsonResponse> result = execute(HttpRequest.post().url(INIT_API).param("game_key", key), JsonResponse.class);
        assertTrue(result.isSuccess());
        assertEquals(200, result.getCode());
        // The init answer's game_union is the game key with "union-" in front, so key k1 gives
        // union-k1. Reading it through getJson shows the model kept the whole body.
        assertEquals("union-" + key, result.getData().getJson().getJSONObject("result").getString("game_union"));
    }

    @Test
    public void bodyTheModelRefusesIsAFailure() throws Exception {
        // An unknown game_key makes the init body carry code 404. The Result takes that code as
        // its own, reports failure and holds no model.
        Result<PayConfig> result = execute(HttpRequest.get().url(INIT_API).param("game_key", "unknown"), PayConfig.class);
        assertFalse(result.isSuccess());
        assertEquals(404, result.getCode());
        assertNull(result.getData());
    }

    @Test
    public void nonJsonBodyIsAFailureButReadsRaw() throws Exception {
        HttpRequest request = HttpRequest.get().url("https://cz.pay.example/v3/netpay/ministat?porder=none");
        assertFalse(execute(request, JsonResponse.class).isSuccess());
        // The same request object is sent again, synchronously, to read the raw answer. Its body
        // is the single character 0, which is not a JSON object, so getJson is null.
        HttpResponse raw = request.executeSync();
        assertEquals(0, raw.getStatus());
        assertEquals("0", raw.getBody());
        assertNull(raw.getJson());
    }

    @Test
    public void refusedConnectionIsANetworkError() throws Exception {
        // Port 1 on the loopback address is expected to refuse the connection, so the failure
        // comes from the network and not from a body code.
        Result<JsonResponse> result = execute(HttpRequest.post().url("http://127.0.0.1:1/x"), JsonResponse.class);
        assertFalse(result.isSuccess());
        assertTrue(result.isNetworkError());
    }

    @Test
    public void hostSettingRewritesOnlyHttpsHosts() {
        String host = System.getProperty(HttpRequest.HOST_SETTING);
        // With the property set, an https URL keeps its path and takes the property's value as its
        // host. An http URL is returned unchanged.
        assertEquals(host + "/openapiv2/sdk-init.html", HttpRequest.resolve(INIT_API));
        assertEquals("http://127.0.0.1:1/x", HttpRequest.resolve("http://127.0.0.1:1/x"));
        System.clearProperty(HttpRequest.HOST_SETTING);
        try {
            assertEquals(INIT_API, HttpRequest.resolve(INIT_API));
        } finally {
            System.setProperty(HttpRequest.HOST_SETTING, host);
        }
    }

    private static <T extends ResponseModel> Result<T> execute(HttpRequest request, Class<T> type) throws Exception {
        final List<Result<T>> results = new ArrayList<>();
        request.execute(type, results::add);
        // Blocks until the callback has added a result, then returns the first one.
        await(() -> !results.isEmpty());
        return results.get(0);
    }
}
