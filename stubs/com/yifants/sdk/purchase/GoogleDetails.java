// Stand-in for the billing service's product details: what a test's own call puts in the store's catalogue.
package com.yifants.sdk.purchase;

public class GoogleDetails {
    private final String productId;
    private final String formattedPrice;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;

    public GoogleDetails(String productId, String formattedPrice, String priceCurrencyCode, long priceAmountMicros) {
        this.productId = productId;
        this.formattedPrice = formattedPrice;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getProductId() {
        return productId;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
