/*
 * Contract for reading a poll reply. evaluate turns a non-null reply body into a result, and
 * onTimeout gives the result once polling runs out. Both shared results are built from string
 * resource ids, with codes CODE_SUCCESS and 2.
 */
package cn.m4399.operate.recharge.inquire;

import android.support.annotation.NonNull;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Result;

import org.json.JSONObject;

/**
 * Reads a payment inquiry reply. Codes 0 and 3 end the polling; UNFINISHED_RESULT lets it go on.
 */
public interface PaymentRule {
    Result<Void> SUCCESS_RESULT = new Result<>(Result.CODE_SUCCESS, true,
            ResourceUtils.getStringId("m4399_pay_status_success_details"));
    Result<Void> UNFINISHED_RESULT = new Result<>(2, false,
            ResourceUtils.getStringId("m4399_pay_status_processing_details"));

    Result<Void> evaluate(@NonNull JSONObject content);

    Result<Void> onTimeout();
}
