package com.quavovo.hsing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A followed anchor in the live notice settings: the user, and tips_status 1 when his going live
 * is notified.
 */
public class LiverInfo {
    public UserInfo userInfo;
    public int tips_status;

    public static LiverInfo parseFromJson(JSONObject json) {
        LiverInfo info = new LiverInfo();
        try {
            info.userInfo = UserInfo.parseFromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        info.tips_status = json.optInt("tips_status");
        return info;
    }
}
