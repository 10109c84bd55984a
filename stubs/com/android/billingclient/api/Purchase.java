/*
 * Part of the Google Play Billing stand-in (the billing library is not served): see BillingClient.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase read from its signed JSON. The stand-in answers unpaid and makes none itself.
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOrderId() { return json.optString("orderId"); }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    /**
     * Returns the stored number unmapped; the billing library maps a stored 4 to PENDING and
     * anything else to PURCHASED.
     */
    public int getPurchaseState() { return json.optInt("purchaseState", PurchaseState.PURCHASED); }

    public boolean isAcknowledged() { return json.optBoolean("acknowledged"); }

    public String getSignature() { return signature; }

    public String getOriginalJson() { return originalJson; }

    public long getPurchaseTime() { return json.optLong("purchaseTime"); }

    public boolean isAutoRenewing() { return json.optBoolean("autoRenewing"); }

    public List<String> getProducts() { return productIds(json); }

    /**
     * Reads only productIds, without the billing library's fallback to a lone productId.
     */
    static List<String> productIds(JSONObject json) {
        List<String> ids = new ArrayList<String>();
        JSONArray array = json.optJSONArray("productIds");
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optString(i));
        }
        return ids;
    }

    @Override
    public String toString() { return "Purchase. Json: " + originalJson; }
}
