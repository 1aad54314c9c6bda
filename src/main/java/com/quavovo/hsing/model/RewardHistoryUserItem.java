/*
 * Builds a rewarded user entry from JSON: user info plus charm and award.
 */
package com.quavovo.hsing.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardHistoryUserItem extends UserItem{
    public int mCharm;
    public String mAward;
    public static RewardHistoryUserItem parseFromJson(JSONObject json) {
        RewardHistoryUserItem item = new RewardHistoryUserItem();
        // If UserInfo parsing throws, the trace is printed and the item is still returned with uid
        // 0, null user info and default charm and award.
        try {
            UserInfo userInfo = UserInfo.parseFromJson(json);
            item.mUid = userInfo.uid;
            item.mUserInfo = userInfo;
            item.mCharm = json.optInt("charm");
            item.mAward = json.optString("award");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  item;
    }
}
