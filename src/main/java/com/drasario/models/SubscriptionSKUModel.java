package com.drasario.models;

/**
 * One Play subscription SKU offered by the server: its id, "monthly" or "yearly", and whether it
 * is currently sold.
 */
public class SubscriptionSKUModel {
    private String sku;
    private String durationType;
    private boolean isLive;

    public SubscriptionSKUModel(String sku, String durationType, boolean isLive) {
        this.sku = sku;
        this.durationType = durationType;
        this.isLive = isLive;
    }

    public String getSku() {
        return sku;
    }

    public String getDurationType() {
        return durationType;
    }

    public boolean getIsLive() {
        return isLive;
    }
}
