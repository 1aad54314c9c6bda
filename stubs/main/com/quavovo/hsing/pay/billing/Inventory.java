/*
 * Stand-in for the Google Play in-app billing helper (IAB v3 style): the products and owned
 * purchases an inventory query found.
 */
package com.quavovo.hsing.pay.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    public Inventory(Map<String, SkuDetails> skuDetails, Map<String, Purchase> purchases) {
        if (skuDetails != null) {
            skuMap.putAll(skuDetails);
        }
        if (purchases != null) {
            purchaseMap.putAll(purchases);
        }
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public ArrayList<String> getAllOwnedSkus() {
        return new ArrayList<>(purchaseMap.keySet());
    }
}
