package com.dormetia.beefly;

/**
 * 一款蜜蜂皮肤：名称、站立图、飞行图(0 表示没有)与解锁所需蜂蜜
 */
public class BeeSkin {
    private final String displayName;
    private final int idleResId;
    private final int flyResId;
    private final int price;

    public BeeSkin(String displayName, int idleResId, int flyResId, int price) {
        this.displayName = displayName;
        this.idleResId = idleResId;
        this.flyResId = flyResId;
        this.price = price;
    }

    public String getDisplayName() { return displayName; }
    public int getIdleResId() { return idleResId; }
    public int getPrice() { return price; }

    /** 没有飞行图的皮肤飞行时也用站立图 */
    public int getEffectiveFlyResId() {
        return flyResId != 0 ? flyResId : idleResId;
    }
}
