/*
 * The outcome that finishPay receives: a fixed code plus a message and tips, which the chained
 * setters fill from string resources or from text. isSuccess checks only for code 0.
 */
package cn.m4399.operate.recharge.status;

import android.support.annotation.NonNull;

import cn.m4399.operate.ResourceUtils;

/**
 * The state of a recharge: code 0 is success, -1 processing, anything else a failure.
 */
public class Status {
    public final int code;
    public String message;
    public String tips;

    public Status(int code) {
        this.code = code;
    }

    public Status setDetails(int resId) {
        // Resolves the resource to text and stores it as the message, so setDetails and setMessage
        // fill the same field.
        return setMessage(ResourceUtils.getString(resId));
    }

    public Status setTips(int resId) {
        this.tips = ResourceUtils.getString(resId);
        return this;
    }

    public Status setMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "Status{code=" + code + ", message='" + message + "'}";
    }
}
