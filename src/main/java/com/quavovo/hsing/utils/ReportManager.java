/*
 * Sends a tag click report to the server and logs when the reply succeeds. A lazily created
 * singleton builds the request parameters from the application's uid and token, passes itself to
 * ApiClient as the callback, and handles the reply in onResult.
 */
package com.quavovo.hsing.utils;

import android.util.Log;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报数据到服务端管理类
 */

public class ReportManager implements ApiClient.Callback {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile ReportManager instance;
    private static final int REQUEST_TYPE_ACTIVITY = 1;

    private ReportManager() {

    }

    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                    return instance;
                }
            }
        }
        return instance;
    }

    public void reportTagClick(int id, int from) {
        int uid = HSingApplication.getInstance().getUid();
        String token = HSingApplication.getInstance().getToken();
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("token", token);
        params.put("from", from);
        params.put("aid", id);
        params.put("action", "activity.tagClickActivity");
        // REQUEST_TYPE_ACTIVITY is the request type that onResult checks before logging. The click
        // is sent as a GET with the action name both as a parameter and as an argument.
        ApiClient.request(ApiConfig.indexUrl, "activity.tagClickActivity", ApiClient.HttpMethod.GET, params, this, REQUEST_TYPE_ACTIVITY, from);
    }

    @Override
    public void onResult(int statusCode, String response, int requestType, Object data) {
        // Non-200 replies are dropped silently, and so are replies that fail to parse as JSON.
        if (statusCode != 200) return;
        try {
            JSONObject json = new JSONObject(response);
            boolean success = ResponseParser.hasNoCode(json);
            if (REQUEST_TYPE_ACTIVITY == requestType && success) {
                // The cast unboxes data, so it must be a non-null Integer here.
                int id = (int) data;
                Log.i("ReportManager", "report activity tag click :ID " + id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
