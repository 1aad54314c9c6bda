/*
 * Stand-in for the Zalo SDK (renamed com.ralravel.zalo.zalosdk in the app): receives the answer of
 * an open API call as JSON ("error" 0 on success).
 */
package com.ralravel.zalo.zalosdk.oauth;

import org.json.JSONObject;

public interface ZaloOpenAPICallback {

    void onResult(JSONObject data);
}
