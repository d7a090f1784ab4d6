/*
 * Decides whether the current user may recharge through the virtual whitelist path. checkWhiteList
 * answers at once when virtual recharge is off or the uid is already in the static set. Otherwise
 * it asks the server and keeps the parsed reply, and isWhiteListed reads only that kept reply.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Result;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

class VirtualRechargeChecker {
    /**
     * Static, so uids confirmed as white stay for the life of the process across instances. Only
     * positive answers are added, so a non-white uid is asked about again each time.
     */
    protected static final Set<String> whiteListUsers = new HashSet<>();
    private static final String PAY_VIRTUAL_RECHARGE_API =
            "https://m.operate-api.example/openapiv2/pay-virtualRecharge.html";
    private VirtualRechargeResponse response;

    boolean isWhiteListed() {
        // A set hit in checkWhiteList does not set response, so this can be false even when the
        // uid is in whiteListUsers.
        return response != null && response.isWhite;
    }

    void checkWhiteList(final ResultCallback<Boolean> callback) {
        AppContext ctx = AppContext.getInstance();
        final UserInfo userInfo = ctx.getUser();
        final boolean virtualEnabled = RechargeManager.getInstance().getPayConfig().virtualEnabled;
        Logger.debug("%s, %s, %s", whiteListUsers, virtualEnabled, userInfo.uid);

        if (!virtualEnabled) {
            // Disabled virtual recharge counts as a successful "not white" answer, and no request
            // is sent.
            callback.onResult(new Result<Boolean>(Result.SUCCESS, false));
            return;
        }
        // 命中白名单则直接返回true，未命中则需要进行check
        if (whiteListUsers.contains(userInfo.uid)) {
            callback.onResult(new Result<Boolean>(Result.SUCCESS, true));
        } else {
            HttpRequest.post().url(PAY_VIRTUAL_RECHARGE_API).param("state", userInfo.state)
                    .param("device", ctx.getDevice())
                    .execute(VirtualRechargeResponse.class, new ResultCallback<VirtualRechargeResponse>() {
                        @Override
                        public void onResult(Result<VirtualRechargeResponse> response) {
                            if (response.isSuccess()) {
                                VirtualRechargeChecker.this.response = response.getData();
                                if (VirtualRechargeChecker.this.response.isWhite) {
                                    whiteListUsers.add(userInfo.uid);
                                }
                                callback.onResult(
                                        new Result<>(response,
                                                VirtualRechargeChecker.this.response.isWhite));
                            } else {
                                // On failure the kept reply stays as it was, and the callback gets
                                // false in a result built from the failed response.
                                callback.onResult(new Result<Boolean>(response, false));
                            }
                        }
                    });
        }
    }

    private static class VirtualRechargeResponse implements ResponseModel {
        boolean isWhite;

        @Override
        public boolean isValid(int code, JSONObject data) {
            // The code argument is not used; validity depends on a body "code" of 200 and a
            // present "result" field.
            return new JsonChecker().expect(200, "code").require("result")
                    .check(data);
        }

        @Override
        public void parse(JSONObject data) {
            // Only an is_white value of 1 counts; a missing field defaults to 0.
            isWhite = data.optInt("is_white", 0) == 1;
        }
    }
}
