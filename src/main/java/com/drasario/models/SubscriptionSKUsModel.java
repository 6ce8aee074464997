package com.drasario.models;

import java.util.ArrayList;

/**
 * The SKU list for the subscription screen, with an optional promo text ("" for none).
 */
public class SubscriptionSKUsModel {
    private String promoText;
    private ArrayList<SubscriptionSKUModel> subscriptionSKUs;

    public SubscriptionSKUsModel(String promoText, ArrayList<SubscriptionSKUModel> subscriptionSKUs) {
        this.promoText = promoText;
        this.subscriptionSKUs = subscriptionSKUs;
    }

    public String getPromoText() {
        return promoText;
    }

    public ArrayList<SubscriptionSKUModel> getSubscriptionSKUs() {
        return subscriptionSKUs;
    }
}
