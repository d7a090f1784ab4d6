/*
 * Maps payment channel ids to PaymentRule classes and implements those rules, each reading the
 * stat, upstat and order_stat fields of an inquiry reply. A rule returns SUCCESS_RESULT,
 * UNFINISHED_RESULT or a code 3 result carrying the server's error text. Each rule also supplies
 * the result used when polling runs out. The rules differ in which fields must hold before
 * order_stat is trusted and in how a non-success stat is treated.
 */
package cn.m4399.operate.recharge.inquire;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.MapBuilder;
import cn.m4399.operate.InstanceFactory;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.Result;

import java.util.Map;

import org.json.JSONObject;

/**
 * Payment rules by channel, used to evaluate inquiry responses.
 */
public class PaymentRules {
    /**
     * Several channel ids share one rule class; an id not listed here has no rule.
     */
    private static final Map<String, Class<? extends PaymentRule>> RULES =
            new MapBuilder<String, Class<? extends PaymentRule>>().with("0", ErrorStatRule.class)
                    .with("39", TimeoutRule.class).with("54", TimeoutRule.class)
                    .with("55", OrderStatRule.class).with("77", UpstatOrderRule.class)
                    .with("126", UpstatOrderRule.class).with("136", UpstatOrderRule.class)
                    .with("222", NetRule.class).with("160", NetRule.class)
                    .with("161", StrictRule.class).with("162", StrictRule.class)
                    .with("163", StrictRule.class);

    /**
     * Joins msg and error_msg, either of which may be absent; for example msg "Declined" with no
     * error_msg gives "Declined". An empty join or the literal text "null" falls back to the
     * localized unknown-failure string.
     */
    private static String errorMessage(JSONObject content) {
        String msg = content.optString("msg",
                "") + content.optString("error_msg", "");
        return (TextUtils.isEmpty(msg) || msg.equals("null"))
                ? ResourceUtils.getString(ResourceUtils.getStringId("m4399_pay_status_failed_details_unknown"))
                : msg;
    }

    /**
     * Match rule for the selected payment by channel.
     */
    @Nullable
    public static PaymentRule ruleFor(String channelId) {
        // Matches by exact string, so "055" does not find "55"; a new instance is created on every
        // call, and callers get null for unknown channels.
        Class<? extends PaymentRule> clazz = RULES.get(channelId);
        return clazz != null ? InstanceFactory.create(clazz) : null;
    }

    // ===================================
    //       Payment channel rules
    // ===================================

    static class StrictRule implements PaymentRule {
        @Override
        public Result<Void> evaluate(@NonNull JSONObject content) {
            // A missing stat defaults to "error", so it fails at once with code 3 rather than
            // staying unfinished.
            if ("success".equals(content.optString("stat", "error"))) {
                // Both upstat 1 and order_stat "1" are needed; optString turns a numeric
                // order_stat of 1 into "1", so either form matches.
                if (1 == content.optInt("upstat", 0)
                        && "1".equals(content.optString("order_stat", "0"))) {
                    return SUCCESS_RESULT;
                } else {
                    return UNFINISHED_RESULT;
                }
            } else {
                return new Result<>(
                        3,
                        false, errorMessage(content));
            }
        }

        @Override
        public Result<Void> onTimeout() {
            return UNFINISHED_RESULT;
        }
    }

    static class UpstatOrderRule implements PaymentRule {
        @Override
        public Result<Void> evaluate(@NonNull JSONObject content) {
            // Until stat is success and upstat is 1 the order stays unfinished, whatever
            // order_stat says; once both hold, any order_stat other than "1" fails with code 3.
            if ("success".equals(content.optString("stat", "error"))
                    && 1 == content.optInt("upstat", 0)) {
                if ("1".equals(content.optString("order_stat", "0"))) {
                    return SUCCESS_RESULT;
                } else {
                    return new Result<>(
                            3,
                            false, errorMessage(content));
                }
            } else {
                return UNFINISHED_RESULT;
            }
        }

        @Override
        public Result<Void> onTimeout() {
            return UNFINISHED_RESULT;
        }
    }

    static class TimeoutRule implements PaymentRule {
        @Override
        public Result<Void> evaluate(@NonNull JSONObject content) {
            // Same decision as UpstatOrderRule; for example stat success, upstat 1 and order_stat
            // "2" yield code 3 with the error message.
            return ("success".equals(content.optString("stat", "error"))
                    && 1 == content.optInt("upstat", 0))
                    ? ("1".equals(content.optString("order_stat", "0"))
                    ? SUCCESS_RESULT : new Result<>(
                    3,
                    false, errorMessage(content)))
                    : UNFINISHED_RESULT;
        }

        @Override
        public Result<Void> onTimeout() {
            // Unlike the other rules, running out of attempts here yields a code 1 result with the
            // timeout message.
            return new Result<>(1, false,
                    ResourceUtils.getStringId("m4399_pay_status_timeout_details"));
        }
    }

    static class NetRule implements PaymentRule {
        @Override
        public Result<Void> evaluate(@NonNull JSONObject content) {
            // upstat is ignored: stat success alone lets order_stat decide, and any other stat
            // keeps the order unfinished.
            return "success".equals(content.optString("stat", "error"))
                    ? ("1".equals(content.optString("order_stat", "0"))
                    ? SUCCESS_RESULT : new Result<>(
                    3,
                    false, errorMessage(content)))
                    : UNFINISHED_RESULT;
        }

        @Override
        public Result<Void> onTimeout() {
            return UNFINISHED_RESULT;
        }
    }

    static class OrderStatRule implements PaymentRule {
        @Override
        public Result<Void> evaluate(@NonNull JSONObject content) {
            // Same checks as UpstatOrderRule: stat success and upstat 1 gate order_stat.
            if ("success".equals(content.optString("stat", "error"))
                    && 1 == content.optInt("upstat", 0)) {
                if ("1".equals(content.optString("order_stat", "0"))) {
                    return SUCCESS_RESULT;
                } else {
                    return new Result<>(
                            3,
                            false, errorMessage(content));
                }
            } else {
                return UNFINISHED_RESULT;
            }
        }

        @Override
        public Result<Void> onTimeout() {
            return UNFINISHED_RESULT;
        }
    }

    static class ErrorStatRule implements PaymentRule {
        @Override
        public Result<Void> evaluate(@NonNull JSONObject content) {
            // upstat is ignored; stat success lets order_stat decide.
            if ("success".equals(content.optString("stat", "error"))) {
                if ("1".equals(content.optString("order_stat", "0"))) {
                    return SUCCESS_RESULT;
                } else {
                    return new Result<>(
                            3,
                            false, errorMessage(content));
                }
            } else if ("error".equals(content.optString("stat", "error"))) {
                // A stat of "error", or no stat at all since that is the default, fails with code
                // 3; any other stat text such as "pending" keeps the order unfinished.
                return new Result<>(
                        3,
                        false, errorMessage(content));
            } else {
                return UNFINISHED_RESULT;
            }
        }

        @Override
        public Result<Void> onTimeout() {
            return UNFINISHED_RESULT;
        }
    }
}
