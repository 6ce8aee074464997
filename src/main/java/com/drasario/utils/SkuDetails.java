package com.drasario.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's listing of one SKU: its formatted price, the amount and the currency.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mCurrencyCode;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    /** The price as the store formats it, e.g. "$2.99". */
    public String getPrice() {
        return mPrice;
    }

    /** ISO 4217 code, e.g. "USD". */
    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /** The price in currency units, e.g. 2.99. */
    public double getPriceAmount() {
        return mPriceAmountMicros / 1000000d;
    }
}
