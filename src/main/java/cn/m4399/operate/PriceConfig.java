/*
 * Plain holder of the currency rate and unit. PayConfig.parse fills it, with a rate of 1 by
 * default.
 */
package cn.m4399.operate;

/**
 * The game currency: how many units one yuan buys, and the unit's name.
 */
public class PriceConfig {
    public final int rate;
    public final String unit;

    public PriceConfig(int rate, String unit) {
        this.rate = rate;
        this.unit = unit;
    }
}
