/*
 * Builds a wealth-ranking entry from one JSON object: user info and uid come from
 * UserInfo.parseFromJson, and the wealth value from "wealthValue".
 */
package com.quavovo.hsing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user on the wealth ranking with his wealth value.
 */
public class RichItem extends UserItem {
    public long mValue;

    public static RichItem parseFromJson(JSONObject json) {
        RichItem item = new RichItem();
        try {
            item.mUserInfo = UserInfo.parseFromJson(json);
            item.mUid = item.mUserInfo.uid;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Read even if user parsing threw; a missing key gives 0.
        item.mValue = json.optLong("wealthValue");
        return item;
    }
}
