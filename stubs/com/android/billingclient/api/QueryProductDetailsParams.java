/*
 * Part of the Google Play Billing stand-in (the billing library is not served): see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) { this.productList = productList; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> productList;

        public Builder setProductList(List<Product> productList) { this.productList = productList; return this; }

        /**
         * Unlike the billing library, which rejects an empty list or mixed product types, this
         * builds with no checks.
         */
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(productList); }
    }

    public static final class Product {
        String productId;
        String productType;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final Product product = new Product();

            public Builder setProductId(String productId) { product.productId = productId; return this; }

            public Builder setProductType(String productType) { product.productType = productType; return this; }

            public Product build() { return product; }
        }
    }
}
