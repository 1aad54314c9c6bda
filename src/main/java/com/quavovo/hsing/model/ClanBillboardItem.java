package com.quavovo.hsing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member on one of a clan's lists (sign-in days, contribution, popularity).
 */
public class ClanBillboardItem extends UserItem {
    /** the listed value: sign-in days, contribution or popularity */
    public int mValue;
    /** place on the list; below 0 when not listed */
    public int rank = -1;
    /** 1 when signed in today */
    public int isSigned;

    public static ClanBillboardItem parseFromJson(JSONObject json) {
        ClanBillboardItem item = new ClanBillboardItem();
        try {
            item.mUserInfo = UserInfo.parseFromJson(json);
            item.mUid = item.mUserInfo.uid;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json.has("value")) {
            item.mValue = json.optInt("value");
        } else if (json.has("days")) {
            item.mValue = json.optInt("days");
        } else {
            item.mValue = json.optInt("score");
        }
        item.rank = json.optInt("rank", -1);
        item.isSigned = json.optInt("isSigned");
        return item;
    }
}
