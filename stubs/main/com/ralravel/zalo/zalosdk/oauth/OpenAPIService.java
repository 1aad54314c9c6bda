/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): sharing to the Zalo
 * feed or in a Zalo message. No Zalo service is reachable from this build, so nothing is shared
 * and a given callback gets an error answer.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenAPIService {

    public static final int ERROR_SERVICE_UNAVAILABLE = -1;

    private static OpenAPIService instance;

    public static synchronized OpenAPIService getInstance() {
        if (instance == null) {
            instance = new OpenAPIService();
        }
        return instance;
    }

    public void shareFeed(Activity activity, FeedData feedData, ZaloOpenAPICallback callback) {
        unavailable("feed", callback);
    }

    public void shareMessage(Activity activity, FeedData feedData, ZaloOpenAPICallback callback) {
        unavailable("message", callback);
    }

    private void unavailable(String what, ZaloOpenAPICallback callback) {
        if (callback == null) {
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("error", ERROR_SERVICE_UNAVAILABLE);
            answer.put("message", "Zalo " + what + " sharing is not available");
        } catch (JSONException e) {
            // put with a string key and a plain value does not throw
        }
        callback.onResult(answer);
    }
}
