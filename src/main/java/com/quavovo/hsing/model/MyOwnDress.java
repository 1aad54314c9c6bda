package com.quavovo.hsing.model;

import org.json.JSONObject;

/**
 * A piece of avatar clothes a user owns: the item id and its type, the seconds of use left (0 when
 * it does not expire) and when it last changed; mIsNew marks it as not yet seen.
 */
public class MyOwnDress {
    public int mAvatarItemId;
    public int mType;
    public long mLeftTime;
    public long mUpdateTime;
    public boolean mIsNew;

    public static MyOwnDress parseFromJson(JSONObject json) {
        MyOwnDress dress = new MyOwnDress();
        dress.mAvatarItemId = json.optInt("id");
        dress.mType = json.optInt("type");
        dress.mLeftTime = json.optLong("lefttime");
        dress.mUpdateTime = json.optLong("update_time");
        return dress;
    }
}
