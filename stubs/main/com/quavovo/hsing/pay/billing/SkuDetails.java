/*
 * Stand-in for the Google Play in-app billing helper (IAB v3 style): a product as the store lists
 * it, read from the store's JSON.
 */
package com.quavovo.hsing.pay.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String title;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        title = object.optString("title");
        price = object.optString("price");
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
