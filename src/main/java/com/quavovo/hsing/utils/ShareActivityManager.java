/*
 * Reports to the index API that the user shared an activity URL on a given platform, signing the
 * request with a SHA-1 key. shareActivity builds and sends the GET request tagged with request
 * code 1. onResult parses the reply for that code and logs malformed JSON.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.zip.CryptoUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivityManager implements ApiClient.Callback{

    private ShareActivityManager(){
    }

    private static volatile ShareActivityManager instance;

    public static ShareActivityManager getInstance(){
        if(instance == null){
            synchronized (ShareActivityManager.class) {
                if(instance == null){
                    instance = new ShareActivityManager();
                }
            }
        }
        return instance;
    }

    public void shareActivity(String url, int platform){
        int uid = HSingApplication.getInstance().getUid();
        String token = HSingApplication.getInstance().getToken();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("uid", uid);
        params.put("token", token);
        // The hash input is "activity", uid, url and token joined in that order; for uid 7 and
        // token "t" it reads "activity7" + url + "t", so reordering changes the key.
        String key = CryptoUtils.hash("activity" + uid + url + token, "SHA-1");
        params.put("key", key);
        // HttpUtils percent-encodes GET values, so the url goes in raw.
        params.put("url", url);
        params.put("type", platform);
        params.put("action", "activity.shareActivity");
        // Request code 1 ties this call to the branch in onResult, and the extra is null.
        ApiClient.request(ApiConfig.indexUrl, "activity.shareActivity", ApiClient.HttpMethod.GET, params, this, 1, null);
    }

    @Override
    public void onResult(int code, String response, int requestCode, Object extra){
        // Replies with a status other than 200 are dropped with no further handling.
        if(code != 200)
            return;

        try {
            JSONObject json = new JSONObject(response);
            // ResponseParser.hasNoCode decides whether the reply counts as ok before its data
            // object is read.
            boolean ok = ResponseParser.hasNoCode(json);
            if(requestCode == 1){
                if(ok){
                    JSONObject data = ResponseParser.getResponseData(json);
                    if(data.has("msg")){
                        String msg = data.getString("msg");
                        if(msg.equals("ok")){

                        }
                    }
                }
            }
        } catch(JSONException e){
            // Malformed JSON is only logged, and nothing is reported back to the caller.
            e.printStackTrace();
        }
    }
}
