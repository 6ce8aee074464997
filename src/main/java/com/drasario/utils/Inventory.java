package com.drasario.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * What one inventory query found: the details of the SKUs asked about and the purchases owned,
 * both keyed by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    /** Null when the store did not return this SKU. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    /** Null when the SKU is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }
}
