/*
 * Parses one purchase's JSON on construction and keeps the raw text for toString.
 */
package com.drasario.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item, read from the purchase JSON the billing service returns.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSku;
    private final String mOrderId;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId is required: a missing one throws JSONException, which the helper turns into
        // BAD_RESPONSE.
        mSku = o.getString("productId");
        // Empty string when the JSON has no orderId.
        mOrderId = o.optString("orderId");
        // Prefers "token", falls back to "purchaseToken", and is empty if neither is present.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + "): " + mOriginalJson;
    }
}
