package com.quavovo.hsing.model;

import org.json.JSONObject;

/**
 * A tag a radio live can be created under.
 */
public class RadioLiveTag {
    public int mId;
    public String mName;

    public static RadioLiveTag parseFromJson(JSONObject json) {
        RadioLiveTag tag = new RadioLiveTag();
        tag.mId = json.optInt("id");
        tag.mName = json.optString("name");
        return tag;
    }
}
