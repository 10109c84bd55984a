/*
 * Stand-in for Google Play Billing's BillingClient (the billing library is not served). No store
 * is behind it and it answers unpaid: the connection succeeds at once, product queries answer
 * with the non-empty ids that were asked, no purchase flow completes, and no item is owned, so queries of
 * purchases and history are empty and consume or acknowledge find nothing to act on. Every call
 * answers its listener before it returns; a call on a client that is not connected answers
 * SERVICE_DISCONNECTED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() { return new BillingClient(listener); }
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<ProductDetails>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (product.productId != null && !product.productId.isEmpty())
                    details.add(new ProductDetails(product.productId, product.productType));
            }
        }
        listener.onProductDetailsResponse(answer(BillingResponseCode.OK, ""), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = answer(BillingResponseCode.BILLING_UNAVAILABLE, "unpaid: no purchase is made");
        purchasesUpdatedListener.onPurchasesUpdated(result, null);
        return result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(answer(BillingResponseCode.OK, ""), Collections.<Purchase>emptyList());
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(answer(BillingResponseCode.OK, ""), Collections.<PurchaseHistoryRecord>emptyList());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        listener.onConsumeResponse(answer(BillingResponseCode.ITEM_NOT_OWNED, "item not owned"), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(answer(BillingResponseCode.ITEM_NOT_OWNED, "item not owned"));
    }

    /** The given answer while connected, SERVICE_DISCONNECTED otherwise. */
    private BillingResult answer(int code, String message) {
        return ready ? result(code, message) : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
