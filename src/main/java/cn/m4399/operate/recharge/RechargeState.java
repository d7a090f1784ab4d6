/*
 * Holds the data for one recharge session: the pay config loaded from the server, the balance and
 * coupon managers, the order history holders and the goods delivery listener. loadConfig posts the
 * game key and the user state, stores the config only on success and always passes the result on.
 * isConfigReady tells callers whether a usable config is held. reset clears the balance and swaps
 * in a new CouponManager, while the config and the listener stay.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.recharge.coupon.CouponManager;
import cn.m4399.operate.recharge.order.history.OrderHistoryDetail;
import cn.m4399.operate.recharge.order.history.OrderHistoryList;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * What the recharges of one session share: the pay config, the balance and the coupons.
 */
class RechargeState {
    private static final String PAY_CONFIG_API = "https://m.operate-api.example/openapiv2/pay-config.html";

    PayConfig payConfig;
    final OrderHistoryDetail orderHistoryDetail = new OrderHistoryDetail();
    final OrderHistoryList orderHistoryList = new OrderHistoryList();
    SingleGame.OnDeliveringGoodsListener deliveringGoodsListener;
    private final BalanceManager balanceManager = new BalanceManager();
    /**
     * This field is not final because reset replaces it. A reference fetched before a reset still
     * points at the old manager, so callers should fetch it through getCouponManager each time.
     */
    private CouponManager couponManager = new CouponManager();

    boolean isConfigReady() {
        // Returns false both before the first successful load and when the loaded config reports
        // itself invalid.
        return payConfig != null && !payConfig.isInvalid();
    }

    void loadConfig(final ResultCallback<PayConfig> callback) {
        AppContext ctx = AppContext.getInstance();
        HttpRequest.post().url(PAY_CONFIG_API).param("game_key", ctx.getOperateConfig().gameKey)
                .param("state", ctx.getUser().state)
                .execute(PayConfig.class, new ResultCallback<PayConfig>() {
                    @Override
                    public void onResult(Result<PayConfig> result) {
                        if (result.isSuccess()) {
                            // A failed load keeps any config loaded earlier.
                            payConfig = result.getData();
                        }
                        callback.onResult(result);
                    }
                });
    }

    BalanceManager getBalanceManager() {
        return balanceManager;
    }

    CouponManager getCouponManager() {
        return couponManager;
    }

    /**
     * Drops the cached balance and coupons.
     */
    void reset() {
        balanceManager.reset();
        couponManager = new CouponManager();
    }

    void setDeliveringGoodsListener(SingleGame.OnDeliveringGoodsListener listener) {
        deliveringGoodsListener = listener;
    }
}
