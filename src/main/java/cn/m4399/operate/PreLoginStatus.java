/*
 * Immutable result of a pre-login lookup: a result code, a phone number stored as given (toString
 * labels it desensitised), and the carrier flag mapped to an int constant.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

public class PreLoginStatus {
    public static final int OPERATOR_CM = 0;
    public static final int OPERATOR_CU = 1;
    public static final int OPERATOR_CT = 2;
    public static final int OPERATOR_UNKNOWN = 3;

    private final long code;
    private final String phone;
    private final int operatorType;

    public PreLoginStatus(long code, String operatorType, String phone) {
        this.code = code;
        this.phone = phone;
        this.operatorType = toOperatorType(operatorType);
    }

    /**
     * Maps the flags CM, CU and CT to 0, 1 and 2; the match is case-sensitive, and null or any
     * other string becomes OPERATOR_UNKNOWN.
     */
    private static int toOperatorType(String flag) {
        return "CM".equals(flag) ? OPERATOR_CM
                : "CU".equals(flag) ? OPERATOR_CU
                : "CT".equals(flag) ? OPERATOR_CT
                : OPERATOR_UNKNOWN;
    }

    public String getPhone() {
        return phone;
    }

    public int getOperatorType() {
        return operatorType;
    }

    @NonNull
    @Override
    public String toString() {
        return "PreLoginStatus{" +
                "code=" + code +
                ", operatorType=" + operatorType +
                ", desensitisedPhone='" + phone + '\'' +
                '}';
    }

    public long getCode() {
        return code;
    }
}
