// Stand-in for the SDK's sign-in, pay, coupon and bind-phone servers, used only by the tests and the
// start command. The SDK reaches it through HttpRequest's host setting, so it routes by path only;
// it keeps its state in memory and changes it only on requests and on the tests' own calls below.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class StandInServer {
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final int UNPAID = 0;
    private static final int PAID = 1;
    private static final int CANCELLED = 3;
    private static final Set<String> NET_CHANNELS = new HashSet<String>(Arrays.asList("0", "160", "222"));
    private static final Set<String> BANK_CHANNELS = new HashSet<String>(Arrays.asList("161", "162", "163"));
    private static final long COUPON_LIFETIME_MS = 7L * 24 * 60 * 60 * 1000;

    private final String gameKey;
    private final String gameUnion;
    private final String body;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accountsByDevice = new HashMap<String, Account>();
    private final Map<String, Order> orders = new HashMap<String, Order>();
    private final Set<String> whitelist = new HashSet<String>();
    private final Set<String> verified = new HashSet<String>();
    private final Map<String, Double> balances = new HashMap<String, Double>();
    private final Map<String, List<Coupon>> coupons = new HashMap<String, List<Coupon>>();
    private final Map<String, String> phones = new HashMap<String, String>();
    private int nextUid = 100001;
    private HttpServer server;
    private int port;

    public StandInServer(String gameKey) {
        this.gameKey = gameKey;
        this.gameUnion = "union-" + gameKey;
        this.body = "Game";
    }

    // ---- lifecycle -------------------------------------------------------------------------

    public synchronized void start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        port = server.getAddress().getPort();
    }

    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        // Outside the lock: HttpServer.stop waits for its dispatcher, which may be waiting for it.
        if (running != null) {
            running.stop(0);
        }
    }

    /** "http://127.0.0.1:PORT" of the last start. */
    public synchronized String base() {
        if (port == 0) {
            throw new IllegalStateException("not started");
        }
        return "http://127.0.0.1:" + port;
    }

    // ---- test-own calls --------------------------------------------------------------------

    /** Returns false when no order with that mark was recorded by pay-index. */
    public synchronized boolean markPaid(String mark) {
        return setStatus(mark, PAID);
    }

    /** Returns false when no order with that mark was recorded by pay-index. */
    public synchronized boolean markCancelled(String mark) {
        return setStatus(mark, CANCELLED);
    }

    public synchronized void whitelist(String uid) {
        whitelist.add(uid);
    }

    public synchronized void giveCoupon(String uid, String id, int quota, int minRecharge) {
        List<Coupon> list = coupons.get(uid);
        if (list == null) {
            list = new ArrayList<Coupon>();
            coupons.put(uid, list);
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).id.equals(id)) {
                list.remove(i);
            }
        }
        list.add(new Coupon(id, quota, minRecharge, System.currentTimeMillis() + COUPON_LIFETIME_MS));
    }

    public synchronized void giveBalance(String uid, double balance) {
        balances.put(uid, balance);
    }

    public synchronized void verifyRealName(String uid) {
        verified.add(uid);
    }

    /**
     * The params pay-index received for that mark, plus "uid" (the signed-in account) and "money"
     * (pay_money); pay-submit later adds "channel", "money" and "coupon_id". Null if unknown.
     */
    public synchronized Map<String, String> order(String mark) {
        Order order = orders.get(mark);
        return order == null ? null : Collections.unmodifiableMap(new LinkedHashMap<String, String>(order.params));
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params);
        } catch (IllegalArgumentException e) {
            reply = new Reply(400, TEXT, "bad request: " + e.getMessage());
        } catch (Exception e) {
            reply = new Reply(500, TEXT, e.toString());
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(bytes);
        } finally {
            out.close();
            exchange.close();
        }
    }

    private synchronized Reply route(String method, String path, Map<String, String> p)
            throws JSONException, UnsupportedEncodingException {
        if ("/openapiv2/sdk-init.html".equals(path)) {
            return sdkInit(p);
        } else if ("/openapiv2/oauth-login.html".equals(path)) {
            return login(p);
        } else if ("/openapiv2/pay-config.html".equals(path)) {
            return payConfig(p);
        } else if ("/openapiv2/pay-index.html".equals(path)) {
            return payIndex(p);
        } else if ("/sdk_pay_notify.php".equals(path)) {
            return payNotify(p);
        } else if ("/openapiv2/pay-virtualRecharge.html".equals(path)) {
            return virtualRecharge(p);
        } else if ("/openapiv2/pay-submit.html".equals(path)) {
            return paySubmit(p);
        } else if ("/openapiv2/pay-inquiry.html".equals(path)) {
            return payInquiry(p);
        } else if ("/v3/netpay/ministat".equals(path)) {
            return ministat(p);
        } else if ("/openapiv2/gbcoupon-payList.html".equals(path)) {
            return couponList(p);
        } else if ("/openapiv2/gbcoupon-getNewPay.html".equals(path)) {
            return newestCoupon(p);
        } else if ("/openapiv2/coupon-use.html".equals(path)) {
            return couponUse(path, p);
        } else if ("/openapiv2/coupon-unlock.html".equals(path)) {
            return couponUnlock(path, p);
        } else if ("/openapiv2/oauth-geturl.html".equals(path)) {
            return bindUrl(p);
        } else if ("/bind-phone.html".equals(path)) {
            return "POST".equalsIgnoreCase(method) ? bindPhone(p) : bindPage(p);
        } else if ("/openapiv2/oauth-userInfoCheck.html".equals(path)) {
            return userInfoCheck(p);
        }
        return new Reply(404, TEXT, "not found");
    }

    // ---- sign-in ---------------------------------------------------------------------------

    private Reply sdkInit(Map<String, String> p) throws JSONException {
        if (!gameKey.equals(p.get("game_key"))) {
            return error(404, "unknown game key");
        }
        JSONObject result = new JSONObject()
                .put("game_union", gameUnion)
                .put("payment", new JSONObject().put("body", body));
        return json(new JSONObject().put("code", 200).put("message", "ok").put("result", result));
    }

    private Reply login(Map<String, String> p) throws JSONException {
        if (!gameKey.equals(p.get("game_key"))) {
            return error(403, "unknown game key");
        }
        String device = value(p, "device");
        Account account = accountsByDevice.get(device);
        if (account == null) {
            String uid = String.valueOf(nextUid++);
            account = new Account(uid, "player" + uid);
            accountsByDevice.put(device, account);
        }
        account.state = randomHex();
        account.token = randomHex();
        JSONObject result = new JSONObject()
                .put("uid", account.uid)
                .put("nick", account.nick)
                .put("state", account.state)
                .put("token", account.token)
                .put("realname", verified.contains(account.uid) ? 1 : 0);
        return json(new JSONObject().put("code", 200).put("message", "ok").put("result", result));
    }

    /** The account whose current state (and token, when sent or required) match; else null. */
    private Account session(Map<String, String> p, boolean tokenRequired) {
        String state = p.get("state");
        String token = p.get("token");
        if (state == null || (tokenRequired && token == null)) {
            return null;
        }
        for (Account account : accountsByDevice.values()) {
            if (state.equals(account.state)) {
                return token == null || token.equals(account.token) ? account : null;
            }
        }
        return null;
    }

    private Reply sessionInvalid() throws JSONException {
        return error(606, "session invalid");
    }

    // ---- pay -------------------------------------------------------------------------------

    private Reply payConfig(Map<String, String> p) throws JSONException {
        if (session(p, false) == null) {
            return sessionInvalid();
        }
        JSONArray channels = new JSONArray()
                .put(channel("77", "Wallet", 1, 50000, 0))
                .put(channel("39", "Card", 10, 5000, 0))
                .put(channel("160", "Bank group", 1, 50000, 0))
                .put(channel("161", "Bank A", 1, 50000, 1));
        JSONObject result = new JSONObject()
                .put("game_union", gameUnion)
                .put("virtual", 1)
                .put("default_channel", "77")
                .put("currency", new JSONObject().put("rate", 1).put("unit", "元"))
                .put("channels", channels);
        return json(new JSONObject().put("code", 200).put("result", result));
    }

    private static JSONObject channel(String id, String name, int min, int max, int couponIncluded)
            throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("min", min).put("max", max)
                .put("disabled", 0).put("coupon_included", couponIncluded);
    }

    private Reply payIndex(Map<String, String> p) throws JSONException, UnsupportedEncodingException {
        Account account = session(p, true);
        if (account == null) {
            return sessionInvalid();
        }
        String mark = value(p, "mark");
        String signed = gameUnion + "77" + value(p, "pay_money") + mark + account.uid
                + URLEncoder.encode(account.nick, "UTF-8") + account.token;
        if (!md5(signed).substring(8, 24).equals(p.get("sdk_sign"))) {
            return error(403, "sign mismatch");
        }
        if (orders.containsKey(mark)) {
            return error(58, "order exists");
        }
        Order order = new Order(p);
        order.params.put("uid", account.uid);
        order.params.put("money", value(p, "pay_money"));
        orders.put(mark, order);
        return ok();
    }

    private Reply payNotify(Map<String, String> p) throws JSONException {
        String uid = p.get("uid");
        String token = p.get("token");
        boolean known = false;
        for (Account account : accountsByDevice.values()) {
            known |= account.uid.equals(uid) && account.token.equals(token);
        }
        if (!known) {
            return json(new JSONObject().put("stat", "error").put("code", 606)
                    .put("message", "session invalid"));
        }
        Double balance = balances.get(uid);
        JSONObject amount = new JSONObject()
                .put("u_avallable_amount", balance == null ? 0d : balance.doubleValue());
        return json(new JSONObject().put("stat", "success").put("amount", amount));
    }

    private Reply virtualRecharge(Map<String, String> p) throws JSONException {
        Account account = session(p, false);
        if (account == null) {
            return sessionInvalid();
        }
        return json(new JSONObject().put("code", 200).put("result", "ok")
                .put("is_white", whitelist.contains(account.uid) ? 1 : 0));
    }

    private Reply paySubmit(Map<String, String> p) throws JSONException, UnsupportedEncodingException {
        Account account = session(p, false);
        if (account == null) {
            return sessionInvalid();
        }
        String mark = value(p, "mark");
        Order order = orders.get(mark);
        if (order == null) {
            return error(404, "order not found");
        }
        order.params.put("channel", value(p, "channel"));
        order.params.put("money", value(p, "money"));
        if (p.containsKey("coupon_id")) {
            order.params.put("coupon_id", p.get("coupon_id"));
        }
        if (whitelist.contains(account.uid)) {
            order.status = PAID;
        }
        JSONObject result = new JSONObject()
                .put("porder", mark)
                .put("inquiry_url", base() + "/openapiv2/pay-inquiry.html?porder="
                        + URLEncoder.encode(mark, "UTF-8"));
        return json(new JSONObject().put("code", 200).put("result", result));
    }

    /**
     * Answers in the shape the order's channel (recorded by pay-submit) is read in: where the rule
     * takes any "success" as final (net channels, 0), an unpaid order is still "wait"; bank channels
     * fail an order only by its stat, so a cancelled one is "error" there.
     */
    private Reply payInquiry(Map<String, String> p) throws JSONException {
        String mark = value(p, "porder");
        int status = status(mark);
        String channel = orders.containsKey(mark) ? orders.get(mark).params.get("channel") : null;
        JSONObject answer = new JSONObject().put("stat", "success");
        if (status == PAID) {
            answer.put("upstat", 1).put("order_stat", "1");
        } else if (status == CANCELLED) {
            answer.put("upstat", 1).put("order_stat", "0").put("msg", "order cancelled");
            if (BANK_CHANNELS.contains(channel)) {
                answer.put("stat", "error");
            }
        } else {
            answer.put("upstat", 0).put("order_stat", "0");
            if (NET_CHANNELS.contains(channel)) {
                answer.put("stat", "wait");
            }
        }
        return json(answer);
    }

    private Reply ministat(Map<String, String> p) {
        return new Reply(200, TEXT, String.valueOf(status(value(p, "porder"))));
    }

    private int status(String mark) {
        Order order = orders.get(mark);
        return order == null ? UNPAID : order.status;
    }

    private boolean setStatus(String mark, int status) {
        Order order = orders.get(mark);
        if (order == null) {
            return false;
        }
        order.status = status;
        return true;
    }

    // ---- coupons ---------------------------------------------------------------------------

    private Reply couponList(Map<String, String> p) throws JSONException {
        Account account = session(p, false);
        if (account == null) {
            return sessionInvalid();
        }
        JSONArray result = new JSONArray();
        for (Coupon coupon : couponsOf(account.uid)) {
            result.put(coupon.toJson());
        }
        return json(new JSONObject().put("code", 200).put("result", result));
    }

    private Reply newestCoupon(Map<String, String> p) throws JSONException {
        Account account = session(p, false);
        if (account == null) {
            return sessionInvalid();
        }
        List<Coupon> list = couponsOf(account.uid);
        if (list.isEmpty()) {
            return error(404, "no coupon");
        }
        return json(new JSONObject().put("code", 200).put("result", list.get(list.size() - 1).toJson()));
    }

    private Reply couponUse(String path, Map<String, String> p) throws JSONException {
        if (!signatureValid(path, p)) {
            return error(403, "sign mismatch");
        }
        Account account = session(p, false);
        if (account == null) {
            return sessionInvalid();
        }
        Coupon coupon = findCoupon(account.uid, p.get("coupon_id"));
        if (coupon == null) {
            return error(400, "no such coupon");
        }
        if (coupon.status != 1) {
            return error(400, "coupon not free");
        }
        double money;
        try {
            money = Double.parseDouble(value(p, "pay_money"));
        } catch (NumberFormatException e) {
            return error(400, "bad pay_money");
        }
        if (money < coupon.minRecharge) {
            return error(400, "pay_money below min_recharge");
        }
        coupon.status = 2;
        coupon.payMark = value(p, "pay_mark");
        return json(new JSONObject().put("code", 200).put("result", coupon.id));
    }

    private Reply couponUnlock(String path, Map<String, String> p) throws JSONException {
        if (!signatureValid(path, p)) {
            return error(403, "sign mismatch");
        }
        Account account = session(p, false);
        if (account == null) {
            return sessionInvalid();
        }
        Coupon coupon = findCoupon(account.uid, p.get("coupon_id"));
        if (coupon == null || coupon.status != 2) {
            return error(400, "coupon not locked");
        }
        coupon.status = 1;
        coupon.payMark = null;
        return json(new JSONObject().put("code", 200).put("result", "ok"));
    }

    private List<Coupon> couponsOf(String uid) {
        List<Coupon> list = coupons.get(uid);
        return list == null ? Collections.<Coupon>emptyList() : list;
    }

    private Coupon findCoupon(String uid, String id) {
        for (Coupon coupon : couponsOf(uid)) {
            if (coupon.id.equals(id)) {
                return coupon;
            }
        }
        return null;
    }

    /** sign == md5hex(path + "?" + every other param sorted by key as k=v joined by "&" + key). */
    private static boolean signatureValid(String path, Map<String, String> p) {
        StringBuilder text = new StringBuilder(path).append('?');
        boolean first = true;
        for (Map.Entry<String, String> e : new TreeMap<String, String>(p).entrySet()) {
            if (e.getKey().equals("sign")) {
                continue;
            }
            if (!first) {
                text.append('&');
            }
            text.append(e.getKey()).append('=').append(e.getValue());
            first = false;
        }
        return md5(text.append(SIGN_KEY).toString()).equals(p.get("sign"));
    }

    // ---- phone binding ---------------------------------------------------------------------

    private Reply bindUrl(Map<String, String> p) throws JSONException, UnsupportedEncodingException {
        Account account = session(p, false);
        if (account == null) {
            return sessionInvalid();
        }
        if (phones.containsKey(account.uid)) {
            return error(201, "bound");
        }
        return json(new JSONObject().put("code", 200)
                .put("url", base() + "/bind-phone.html?state=" + URLEncoder.encode(account.state, "UTF-8")));
    }

    private Reply bindPage(Map<String, String> p) {
        return new Reply(200, HTML, "<!DOCTYPE html><html><body>"
                + "<form method=\"post\" action=\"/bind-phone.html\">"
                + "<input type=\"hidden\" name=\"state\" value=\"" + escape(value(p, "state")) + "\">"
                + "<input name=\"phone\"><button type=\"submit\">Bind</button>"
                + "</form></body></html>");
    }

    private Reply bindPhone(Map<String, String> p) {
        Account account = session(p, false);
        String phone = value(p, "phone").trim();
        if (account == null) {
            return new Reply(200, HTML, "<!DOCTYPE html><html><body>session invalid</body></html>");
        }
        if (phone.isEmpty()) {
            return new Reply(200, HTML, "<!DOCTYPE html><html><body>phone required</body></html>");
        }
        phones.put(account.uid, phone);
        return new Reply(200, HTML, "<!DOCTYPE html><html><body>bound</body></html>");
    }

    private Reply userInfoCheck(Map<String, String> p) throws JSONException {
        Account account = session(p, false);
        if (account == null) {
            return sessionInvalid();
        }
        return json(new JSONObject().put("code", 200).put("message", "ok")
                .put("bind_phone", phones.containsKey(account.uid) ? "1" : "0"));
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static Reply json(JSONObject answer) {
        return new Reply(200, JSON, answer.toString());
    }

    private static Reply error(int code, String message) throws JSONException {
        return json(new JSONObject().put("code", code).put("message", message));
    }

    private static Reply ok() throws JSONException {
        return error(200, "ok");
    }

    private static String value(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String val = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(val, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---- state records ---------------------------------------------------------------------

    private static final class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class Account {
        final String uid;
        final String nick;
        String state;
        String token;

        Account(String uid, String nick) {
            this.uid = uid;
            this.nick = nick;
        }
    }

    private static final class Order {
        final Map<String, String> params;
        int status = UNPAID;

        Order(Map<String, String> received) {
            params = new LinkedHashMap<String, String>(received);
        }
    }

    private static final class Coupon {
        final String id;
        final int quota;
        final int minRecharge;
        final long expireAt;
        int status = 1;
        String payMark;

        Coupon(String id, int quota, int minRecharge, long expireAt) {
            this.id = id;
            this.quota = quota;
            this.minRecharge = minRecharge;
            this.expireAt = expireAt;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("name", "coupon " + id)
                    .put("quota", quota)
                    .put("min_recharge", minRecharge)
                    .put("expire_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expireAt)))
                    .put("expire", expireAt / 1000)
                    .put("status", status);
        }
    }
}
