package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library's product details: the product id and its shown price.
 */
public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    /** The product id. */
    public String n() {
        return sku;
    }

    /** The shown price, with its currency. */
    public String k() {
        return price;
    }
}
