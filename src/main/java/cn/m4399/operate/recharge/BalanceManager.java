/*
 * Caches the user's available balance for five minutes and fetches it again from the pay server
 * once the cache is stale. BalanceResponse is both the parsed reply and the cache entry. reset
 * swaps in an empty entry whose balance is the -1 marker, and queryBalance and getBalanceValue
 * report that value until a successful fetch replaces it.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.Result;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.HttpRequest;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

class BalanceManager {
    private BalanceResponse balanceCache;

    BalanceManager() {
        reset();
    }

    /**
     * Gives -1 when nothing has been fetched or the last fetch failed, and 0 when the reply had no
     * amount object.
     */
    double getBalanceValue() {
        return balanceCache.balance;
    }

    void reset() {
        balanceCache = new BalanceResponse();
    }

    void queryBalance(final ResultCallback<Double> callback) {
        if (balanceCache.isCacheValid()) {
            callback.onResult(new Result<>(Result.SUCCESS, balanceCache.balance));
        } else {
            // Clearing first means a failed request leaves -1 rather than an old value, and -1 is
            // what the callback then receives.
            balanceCache = new BalanceResponse();

            buildRequest().execute(BalanceResponse.class, new ResultCallback<BalanceResponse>() {
                @Override
                public void onResult(Result<BalanceResponse> response) {
                    if (response.isSuccess()) {
                        balanceCache = response.getData();
                    }
                    callback.onResult(new Result<>(response, balanceCache.balance));
                }
            });
        }
    }

    private HttpRequest buildRequest() {
        UserInfo account = AppContext.getInstance().getUser();
        // uid, token and game union are read from global state at call time, so user login and pay
        // config must already be in place.
        return HttpRequest.post().url("https://pay.operate.example/sdk_pay_notify.php").param("ac", "amount")
                .param("uid", account.uid).param("token", account.token)
                .param("game_union", RechargeManager.getInstance().getPayConfig().gameUnion);
    }

    static class BalanceResponse implements ResponseModel {
        // Time to live of balance cache
        private static final long CACHE_DURATION = 1000 * 60 * 5;
        private static final double ZERO_BALANCE = 0.0D;
        private static final double NO_BALANCE = -1D;
        double balance = NO_BALANCE;
        long expireTime;

        @Override
        public boolean isValid(int code, JSONObject data) {
            return code == 200 && new JsonChecker().expect("success", "stat").check(data);
        }

        @Override
        public void parse(JSONObject data) {
            JSONObject container = data.optJSONObject("amount");
            if (container != null) {
                balance = container.optDouble("u_avallable_amount", NO_BALANCE);
                // 1000 * 60 * 5 = 300000 ms, so a balance fetched at time T is served from cache
                // until T + 300000.
                expireTime = System.currentTimeMillis() + CACHE_DURATION;
            } else {
                // expireTime stays 0 here, so a zero balance never counts as a valid cache entry
                // and the next query fetches again.
                balance = ZERO_BALANCE;
            }
        }

        public boolean isCacheValid() {
            return balance != NO_BALANCE && System.currentTimeMillis() < expireTime;
        }
    }
}
