/*
 * Reads the payment body out of the init reply's result object, which OperateCenter.init passes
 * in.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The settings the init reply gives.
 */
public class AppConfig {
    public final Payment payment = new Payment();

    void parse(JSONObject json) {
        JSONObject pay = json.optJSONObject("payment");
        // A missing payment object gives an empty body rather than null.
        payment.body = pay == null ? "" : pay.optString("body");
    }

    public static class Payment {
        public String body = "";
    }
}
