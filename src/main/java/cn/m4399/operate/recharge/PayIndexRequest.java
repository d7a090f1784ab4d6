/*
 * Submits a new order to the pay-index endpoint and turns the reply into a Result<Void>. The form
 * combines device, user state, token, server and payment body from AppContext with the order's
 * mark, money, optional commodity and excess flag. It also carries an sdk_sign digest built over a
 * fixed subset of those values.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Result;
import cn.m4399.operate.AppConfig;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.Order;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.TextCodec;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

class PayIndexRequest {
    private static final String PAY_INDEX_API = "https://m.operate-api.example/openapiv2/pay-index.html";

    /**
     * Callers receive only a code and a success flag; the JSON body of the reply is dropped.
     */
    void requestPayIndex(Order order, final ResultCallback<Void> callback) {
        HttpRequest.post().url(PAY_INDEX_API).params(buildParams(order))
                .execute(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> response) {
                        int code = response.getCode();

                        // 200 maps to Result.SUCCESS. 58 keeps its code but is marked
                        // successful. Every other code keeps its code and is marked failed.
                        if (code == 200) { // 发送pay_index成功
                            callback.onResult(Result.SUCCESS);
                        } else if (code == 58) {
                            callback.onResult(
                                    new Result<Void>(code, true, response.getMessage()));
                        } else {
                            callback.onResult(
                                    new Result<Void>(response.getCode(), false, response.getMessage()));
                        }
                    }
                });
    }

    private Map<String, String> buildParams(Order order) {
        AppContext ctx = AppContext.getInstance();
        UserInfo userAccount = ctx.getUser();
        AppConfig appConf = ctx.getConfig();
        Map<String, String> params = new HashMap<>();
        params.put("device", ctx.getDevice());
        params.put("state", userAccount.state);
        params.put("mark", order.mark());
        // This literal "77" must match the one hashed into sdk_sign below, or the signature covers
        // a different pay type than the one sent.
        params.put("pay_type", "77");
        params.put("token", userAccount.token);

        // Orders without a commodity leave out the subject key entirely rather than sending an
        // empty value.
        if (order.hasCommodity()) {
            params.put("subject", order.commodity());
        }
        params.put("pay_money", String.valueOf(order.money()));
        params.put("jelock", order.supportExcess() ? "1" : "0");
        params.put("sdk_sign", signParams(userAccount, order,
                RechargeManager.getInstance().getPayConfig().gameUnion));
        params.put("rtnType", "info");
        params.put("server", userAccount.server);
        params.put("body", appConf.payment.body);
        return params;
    }

    // sdk_sign: game_union, pay_type, pay_money, mark, uid, nick, token
    private String signParams(UserInfo userAccount, Order order, String gameUnion) {
        String nick = userAccount.nick;
        try {
            // If UTF-8 encoding throws, the raw nick is signed instead. URLEncoder uses form
            // encoding, so a nick "a b" is signed as "a+b".
            nick = URLEncoder.encode(nick, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder builder = new StringBuilder();
        // Values are joined with no separator in this fixed order, and changing the order or any
        // value changes the digest. For example, game union "g", money 6, mark "m1", uid "u", nick
        // "n" and token "t" give "g776m1unt".
        builder.append(gameUnion)
                .append("77")
                .append(order.money())
                .append(order.mark())
                .append(userAccount.uid)
                .append(nick)
                .append(userAccount.token);
        // Keeps characters 8 through 23 of the digest string, 16 characters in all.
        return Md5Util.md5(TextCodec.encode(builder))
                .substring(8, 24);
    }
}
