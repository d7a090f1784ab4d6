package cn.m4399.operate.recharge.order.history;

/**
 * The list of past orders, held by the recharge state.
 */
public class OrderHistoryList {
}
