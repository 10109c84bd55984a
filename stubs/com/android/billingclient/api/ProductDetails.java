/*
 * Part of the Google Play Billing stand-in (the billing library is not served): see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * A product as the stand-in knows it: its id and type, with the id as its title. The stand-in has
 * no prices or offers, so both offer getters answer null.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() { return productId; }

    public String getProductType() { return productType; }

    public String getTitle() { return productId; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return null; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return null; }

    @Override
    public String toString() { return "ProductDetails{" + productId + "," + productType + "}"; }

    public static final class OneTimePurchaseOfferDetails {
        private String formattedPrice;
        private long priceAmountMicros;
        private String priceCurrencyCode;

        public String getFormattedPrice() { return formattedPrice; }

        public long getPriceAmountMicros() { return priceAmountMicros; }

        public String getPriceCurrencyCode() { return priceCurrencyCode; }
    }

    public static final class SubscriptionOfferDetails {
        private String offerToken;

        public String getOfferToken() { return offerToken; }
    }
}
