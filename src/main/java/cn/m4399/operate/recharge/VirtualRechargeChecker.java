package cn.m4399.operate.recharge;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.JsonParser;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * whiteListUsers is static and only grows, so a hit lasts for the process and skips the request. A
 * hit does not set response, so isWhiteListed can still be false for a user found in the set.
 */
class VirtualRechargeChecker {
    protected static final Set<String> whiteListUsers = new HashSet<>();
    private static final String PAY_VIRTUAL_RECHARGE_API =
            "https://m.operate-api.example/openapiv2/pay-virtualRecharge.html";
    private VirtualRechargeResponse response;

    boolean isWhiteListed() {
        return response != null && response.isWhite;
    }

    void checkWhiteList(final ResponseCallback<Boolean> callback) {
        AppContext ctx = AppContext.getInstance();
        final UserInfo userInfo = ctx.getUser();
        final boolean pc = RechargeManager.getInstance().getPayConfig().virtualEnabled;
        Logger.debug("%s, %s, %s", whiteListUsers, pc, userInfo.uid);

        // With virtual recharge disabled, the answer is success/false and no request is sent.
        if (!pc) {
            callback.onResponse(new ApiResponse<Boolean>(ApiResponse.SUCCESS, false));
            return;
        }
        // 命中白名单则直接返回true，未命中则需要进行check
        if (whiteListUsers.contains(userInfo.uid)) {
            callback.onResponse(new ApiResponse<Boolean>(ApiResponse.SUCCESS, true));
        } else {
            HttpClient.create().url(PAY_VIRTUAL_RECHARGE_API).param("state", userInfo.state)
                    .param("device", ctx.getDevice())
                    .execute(VirtualRechargeResponse.class, new ResponseCallback<VirtualRechargeResponse>() {
                        @Override
                        public void onResponse(ApiResponse<VirtualRechargeResponse> response) {
                            if (response.isSuccess()) {
                                // Stored only on success; a failed request keeps the previous
                                // result.
                                VirtualRechargeChecker.this.response = response.getData();
                                if (VirtualRechargeChecker.this.response.isWhite) {
                                    whiteListUsers.add(userInfo.uid);
                                }
                                callback.onResponse(
                                        new ApiResponse<>(response,
                                                VirtualRechargeChecker.this.response.isWhite));
                            } else {
                                // Passes the failure's code through with false.
                                callback.onResponse(new ApiResponse<Boolean>(response, false));
                            }
                        }
                    });
        }
    }

    private static class VirtualRechargeResponse implements JsonParser {
        boolean isWhite;

        @Override
        public boolean checkResponse(int code, JSONObject data) {
            // Needs code 200 and a "result" field. A missing "is_white" reads as 0, meaning not
            // whitelisted.
            return new JsonChecker().expect(200, "code").require(new String[]{"result"})
                    .check(data);
        }

        @Override
        public void parseResponse(JSONObject data) {
            isWhite = data.optInt("is_white", 0) == 1;
        }
    }
}
