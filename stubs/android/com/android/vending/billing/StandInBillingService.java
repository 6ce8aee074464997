// Stand-in for the Play Store's in-app billing service (the bound service behind the action
// "com.android.vending.billing.InAppBillingService.BIND"). It lists the app's subscription SKUs
// with prices, owns nothing, and cannot take payment: every purchase ends as cancelled by the
// user. OWNED_PURCHASES is only ever read here; test code alone may put purchases into it.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.drasario.controllers.SubscriptionsController;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInBillingService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;

    /** Purchase JSONs ("productId", "orderId", "purchaseToken") the user owns. Empty: unpaid. */
    public static final List<String> OWNED_PURCHASES = new ArrayList<String>();

    /** SKU to price in micros (USD): each build's week trial, monthly and yearly subscription. */
    private static final Map<String, Long> SUBSCRIPTIONS = new LinkedHashMap<String, Long>();

    static {
        SUBSCRIPTIONS.put(SubscriptionsController.PRODUCT_WAPO_WEEK_TRIAL_THEN_MONTHLY_299, 2990000L);
        SUBSCRIPTIONS.put(SubscriptionsController.PRODUCT_WAPA_WEEK_TRIAL_THEN_MONTHLY_299, 2990000L);
        SUBSCRIPTIONS.put(SubscriptionsController.PRODUCT_WAPOSA_WEEK_TRIAL_THEN_MONTHLY_99, 990000L);
        SUBSCRIPTIONS.put(SubscriptionsController.PRODUCT_WAPASA_WEEK_TRIAL_THEN_MONTHLY_99, 990000L);
        for (String prefix : new String[]{"wapo", "wapa"}) {
            SUBSCRIPTIONS.put(prefix + "_monthly", 2990000L);
            SUBSCRIPTIONS.put(prefix + "_yearly", 19990000L);
        }
        for (String prefix : new String[]{"waposa", "wapasa"}) {
            SUBSCRIPTIONS.put(prefix + "_monthly", 990000L);
            SUBSCRIPTIONS.put(prefix + "_yearly", 6990000L);
        }
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            if (apiVersion < 3) {
                return RESULT_BILLING_UNAVAILABLE;
            }
            return "subs".equals(type) || "inapp".equals(type) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle reply = new Bundle();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                reply.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return reply;
            }
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skus) {
                Long micros = SUBSCRIPTIONS.get(sku);
                // Only subscription SKUs get details here, so type inapp always gives an empty
                // list, whereas Play also describes in-app products.
                if (micros != null && "subs".equals(type)) {
                    try {
                        details.add(new JSONObject()
                                .put("productId", sku)
                                .put("type", type)
                                .put("price", String.format(java.util.Locale.US, "$%.2f", micros / 1000000d))
                                .put("price_amount_micros", micros)
                                .put("price_currency_code", "USD")
                                .put("title", sku)
                                .toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // No payment can be made here: a known SKU ends as if the user cancelled.
            Bundle reply = new Bundle();
            boolean known = "subs".equals(type) && SUBSCRIPTIONS.containsKey(sku);
            reply.putInt("RESPONSE_CODE", known ? RESULT_USER_CANCELED : RESULT_ITEM_UNAVAILABLE);
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (OWNED_PURCHASES) {
                for (String json : OWNED_PURCHASES) {
                    String sku;
                    try {
                        sku = new JSONObject(json).getString("productId");
                    } catch (JSONException e) {
                        continue;
                    }
                    if (SUBSCRIPTIONS.containsKey(sku) == "subs".equals(type)) {
                        items.add(sku);
                        data.add(json);
                        // Each signature is an empty string, whereas Play signs each purchase's
                        // data with the app's key.
                        signatures.add("");
                    }
                }
            }
            Bundle reply = new Bundle();
            // The continuation token passed in is ignored and none is returned, so all owned
            // purchases come in one reply.
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return reply;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
