// Stand-in for Fabric Answers: events go to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        // Works without Fabric set-up, where Fabric's getInstance throws.
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        log("contentView", event);
    }

    public void logStartCheckout(StartCheckoutEvent event) {
        log("startCheckout", event);
    }

    public void logPurchase(PurchaseEvent event) {
        log("purchase", event);
    }

    private void log(String type, AnswersEvent event) {
        Log.i("Answers", type + " " + event);
    }
}
