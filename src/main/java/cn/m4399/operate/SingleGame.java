/*
 * Holds the listener through which paid orders reach the game for delivery.
 */
package cn.m4399.operate;

public class SingleGame {
    /**
     * Told when an order is paid, so the game can deliver its goods.
     */
    public interface OnDeliveringGoodsListener {
        void onDeliveringGoods(Order order);
    }
}
