/*
 * Stand-in for the Google Play in-app billing helper (IAB v3 style): a product as the store lists
 * it, read from the store's JSON.
 */
package com.quavovo.hsing.pay.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String json;
    private final String sku;
    private final String title;
    private final String price;
    private final String description;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        JSONObject object = new JSONObject(json);
        sku = object.optString("productId");
        title = object.optString("title");
        price = object.optString("price");
        description = object.optString("description");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
