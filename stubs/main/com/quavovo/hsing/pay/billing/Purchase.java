/*
 * Stand-in for the Google Play in-app billing helper (IAB v3 style): a purchase as the store
 * reports it, read from the store's signed JSON and its signature.
 */
package com.quavovo.hsing.pay.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String productId;
    private final String purchaseToken;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject object = new JSONObject(originalJson);
        orderId = object.optString("orderId");
        productId = object.optString("productId");
        purchaseToken = object.optString("purchaseToken", object.optString("token"));
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /** The signed data: the store's JSON exactly as it was signed. */
    public String getSignatureData() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "Purchase:" + originalJson;
    }
}
