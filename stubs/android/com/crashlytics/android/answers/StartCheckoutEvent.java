// Stand-in for Fabric Answers' StartCheckoutEvent.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class StartCheckoutEvent extends AnswersEvent {

    public StartCheckoutEvent putTotalPrice(BigDecimal totalPrice) {
        // Stored as given; Fabric's stores micros.
        put("totalPrice", totalPrice);
        return this;
    }

    public StartCheckoutEvent putCurrency(Currency currency) {
        put("currency", currency);
        return this;
    }
}
