package com.drasario.models;

/**
 * The subscription type last reported by the server: "legacy", "monthly", "yearly", "free", or
 * anything else for none.
 */
public class SubscriptionsModel extends SimpleObservable<SubscriptionsModel> {
    private String premiumType = "";

    public void setPremiumType(String value) {
        premiumType = value;
        notifyObservers(this);
    }
}
