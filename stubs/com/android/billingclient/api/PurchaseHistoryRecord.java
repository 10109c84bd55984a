/*
 * Part of the Google Play Billing stand-in (the billing library is not served): see BillingClient.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A past purchase read from its signed JSON. The stand-in answers unpaid and makes none itself.
 */
public class PurchaseHistoryRecord {
    private final JSONObject json;

    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        this.json = new JSONObject(originalJson);
    }

    public List<String> getProducts() { return Purchase.productIds(json); }
}
