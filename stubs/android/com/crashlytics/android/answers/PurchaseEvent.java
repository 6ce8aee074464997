// Stand-in for Fabric Answers' PurchaseEvent.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent extends AnswersEvent {

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        // Stored as given; Fabric's class converts the price to micros.
        put("itemPrice", itemPrice);
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        put("currency", currency);
        return this;
    }

    public PurchaseEvent putItemId(String itemId) {
        put("itemId", itemId);
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        put("success", success);
        return this;
    }
}
