/*
 * Builder for form-encoded API calls: pick get or post, set url and params, then run one of three
 * runners. executeSync does the blocking connection and returns an HttpResponse; it does not throw
 * on I/O failure. executeRaw runs it on the background executor and delivers a Result on the main
 * looper. execute adds parsing of the JSON body into a ResponseModel. Parameters keep their
 * insertion order, and a repeated key keeps its first position but takes the last value.
 */
package cn.m4399.operate.support.network;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.InstanceFactory;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.TaskExecutors;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An API request. Requests run on the background executor; callbacks come on the main thread.
 */
public class HttpRequest {
    /**
     * System property: when set (e.g. "http://127.0.0.1:8080"), it replaces the "https://host" of
     * every API URL, so that all of them reach that server.
     */
    public static final String HOST_SETTING = "operate.api.host";
    /**
     * The same limit applies to connecting and to reading, so each phase may wait up to 10000 ms.
     */
    private static final int TIMEOUT_MS = 10000;

    private final String method;
    private String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    private HttpRequest(String method) {
        this.method = method;
    }

    public static HttpRequest get() {
        return new HttpRequest("GET");
    }

    public static HttpRequest post() {
        return new HttpRequest("POST");
    }

    public HttpRequest url(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest param(String key, String value) {
        params.put(key, value);
        return this;
    }

    public HttpRequest params(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    /**
     * Reads a JSON reply into the model. The result's code is the body's "code" (the HTTP code
     * when the body has none), its success whether the model takes the body.
     */
    public <T extends ResponseModel> void execute(final Class<T> type, final ResultCallback<T> callback) {
        executeRaw(new ResultCallback<HttpResponse>() {
            @Override
            public void onResult(Result<HttpResponse> raw) {
                // There are four outcomes. A network failure passes the raw result on. A body that
                // is not JSON fails with the HTTP code and a parse-error message. A body the model
                // rejects fails with the body's code. An accepted body succeeds with the parsed
                // model. For example, HTTP 200 with body code 500 that the model accepts gives a
                // success with code 500, which is why callers also check the code.
                HttpResponse response = raw.getData();
                if (!raw.isSuccess()) {
                    callback.onResult(new Result<T>(raw));
                    return;
                }
                JSONObject json = response.getJson();
                if (json == null) {
                    callback.onResult(new Result<T>(response.getHttpCode(), false,
                            ResourceUtils.getStringId("m4399_network_error_parse")));
                    return;
                }
                int code = json.optInt("code", response.getHttpCode());
                // The message falls back to msg, and then to the empty string.
                String message = json.optString("message", json.optString("msg"));
                T model = InstanceFactory.create(type);
                // isValid sees the HTTP code and the whole body, and parse runs only after it
                // accepts them.
                if (model.isValid(response.getHttpCode(), json)) {
                    model.parse(json);
                    callback.onResult(new Result<>(code, true, message, model));
                } else {
                    callback.onResult(new Result<T>(code, false, message));
                }
            }
        });
    }

    public void executeRaw(final ResultCallback<HttpResponse> callback) {
        // The handler is bound to the main looper before the background work starts, so the
        // callback runs on the main thread whichever thread called executeRaw.
        final Handler main = new Handler(Looper.getMainLooper());
        TaskExecutors.background().execute(new Runnable() {
            @Override
            public void run() {
                final HttpResponse response = executeSync();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Status 0 means the server answered, whatever the HTTP code, so even a
                        // 404 succeeds at this level and the HTTP code is left to execute or the
                        // caller. Any other status fails with the no-connection text and keeps the
                        // response attached.
                        callback.onResult(response.getStatus() == 0
                                ? new Result<>(Result.CODE_SUCCESS, true, "", response)
                                : new Result<>(response.getStatus(), false,
                                ResourceUtils.getString(ResourceUtils.getStringId("m4399_network_error_no_connection")),
                                response));
                    }
                });
            }
        });
    }

    /**
     * Blocking; call it off the main thread.
     */
    public HttpResponse executeSync() {
        HttpURLConnection connection = null;
        try {
            // The query string is built once. GET uses it as a URL suffix and POST uses it as the
            // body.
            String query = encode(params);
            String target = resolve(url);
            boolean get = "GET".equals(method);
            if (get && query.length() > 0) {
                // Uses & when the URL already has a query and ? otherwise. For example, path?x=1
                // with param a=2 becomes path?x=1&a=2.
                target += (target.contains("?") ? "&" : "?") + query;
            }
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int httpCode = connection.getResponseCode();
            // For codes of 400 and above, the body comes from the error stream, so the server's
            // error JSON still reaches execute. A missing stream gives an empty body, which
            // getJson turns into null.
            InputStream in = httpCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse(0, httpCode, in == null ? "" : FileUtils.readText(in));
        } catch (IOException e) {
            // Any I/O failure becomes status CODE_NETWORK_ERROR with HTTP code 0 and a null body.
            // This covers connect and read timeouts, a malformed URL and encoding errors.
            return new HttpResponse(Result.CODE_NETWORK_ERROR, 0, null);
        } finally {
            if (connection != null) {
                // The connection is closed on every path, after the body has been read.
                connection.disconnect();
            }
        }
    }

    /**
     * Rewrites only https URLs, and only when the setting is non-empty. The part from the first
     * slash after the host is kept and appended to the setting, so a URL ending in /a/b becomes
     * the setting plus /a/b. A URL with no path becomes the setting alone.
     */
    static String resolve(String url) {
        String host = System.getProperty(HOST_SETTING);
        if (host == null || host.isEmpty() || !url.startsWith("https://")) {
            return url;
        }
        int pathStart = url.indexOf('/', "https://".length());
        return host + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    /**
     * Keys and values are URL-encoded as UTF-8 and joined with & in insertion order. A null value
     * is sent as empty: a=1 and b=null give a=1&b=.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return query.toString();
    }
}
