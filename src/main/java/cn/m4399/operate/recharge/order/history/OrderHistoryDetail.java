package cn.m4399.operate.recharge.order.history;

/**
 * The detail of one past order, held by the recharge state.
 */
public class OrderHistoryDetail {
}
