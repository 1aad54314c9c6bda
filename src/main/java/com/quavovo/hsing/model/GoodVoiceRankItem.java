package com.quavovo.hsing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of a "good voice" contest ranking: the work, its singer and the value it is ranked by.
 */
public class GoodVoiceRankItem {
    public SongFriendsCircleItem mSongItem;
    public UserInfo mUserInfo;
    public int mRankValue;

    /**
     * The work is read from the object itself; the singer from "user", or from the object when
     * there is no "user"; the value from "rank_value". Returns null when the work is a deleted
     * one, so callers must check for null.
     */
    public static GoodVoiceRankItem parseFromJson(JSONObject json) throws JSONException {
        GoodVoiceRankItem item = new GoodVoiceRankItem();
        item.mSongItem = SongFriendsCircleItem.parseSongFriendsItemFromJson(json);
        if (item.mSongItem == null) {
            return null;
        }
        JSONObject user = json.optJSONObject("user");
        item.mUserInfo = UserInfo.parseFromJson(user != null ? user : json);
        item.mSongItem.mUserInfo = item.mUserInfo;
        item.mRankValue = json.optInt("rank_value");
        return item;
    }
}
