/*
 * An immutable recharge request, created by OperateCenter.recharge and handed to the recharge
 * flow.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * A game's recharge request: money in yuan, the game's order mark and an optional commodity name.
 */
public class Order {
    /**
     * Neither this length nor the character set is checked by this class.
     */
    public static final int MARK_MAX_LENGTH = 32;
    public static final String MARK_CHARSETS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-|";

    private final int money;
    private final String mark;
    private final String commodity;
    private final boolean supportExcess;

    public Order(int money, String mark, String commodity, boolean supportExcess) {
        this.money = money;
        // A null mark becomes empty, so mark() never returns null; commodity may stay null.
        this.mark = mark == null ? "" : mark;
        this.commodity = commodity;
        this.supportExcess = supportExcess;
    }

    public int money() {
        return money;
    }

    public String mark() {
        return mark;
    }

    public String commodity() {
        return commodity;
    }

    public boolean hasCommodity() {
        // TextUtils.isEmpty treats both null and "" as no commodity.
        return !TextUtils.isEmpty(commodity);
    }

    public boolean supportExcess() {
        return supportExcess;
    }

    @NonNull
    @Override
    public String toString() {
        // A commodity that was not given shows as 'null' here.
        return "Order{money=" + money + ", mark='" + mark + "', commodity='" + commodity
                + "', supportExcess=" + supportExcess + '}';
    }
}
