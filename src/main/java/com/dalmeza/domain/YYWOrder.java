/*
 * The order handed to Kgame.pay, which passes only its id on to the pay call and stores the whole
 * object in YYWMain. money is a boxed Long, so it can be null. goods_id is set apart from the
 * constructor.
 */
package com.dalmeza.domain;

public class YYWOrder {
    public String id;
    public String goods;
    /** In cents. */
    public Long money;
    public String ext;
    public String goods_id;

    public YYWOrder(String id, String goods, Long money, String ext) {
        this.id = id;
        this.goods = goods;
        this.money = money;
        this.ext = ext;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }
}
