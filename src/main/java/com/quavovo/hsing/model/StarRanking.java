package com.quavovo.hsing.model;

import org.json.JSONObject;

/**
 * An entry of the star rankings: a room (the room ranking) or a user (a room's contributors),
 * with its picture, name and stars.
 */
public class StarRanking {
    public String mName;
    public String mHeadImg;
    public long mStar;

    public static StarRanking parseRoomFromJson(JSONObject json) {
        StarRanking item = new StarRanking();
        item.mName = json.optString("rname");
        item.mHeadImg = json.optString("pic_url");
        item.mStar = json.optLong("star");
        return item;
    }

    public static StarRanking parseUserFromJson(JSONObject json) {
        StarRanking item = new StarRanking();
        item.mName = json.optString("nick");
        item.mHeadImg = json.optString("headImg");
        item.mStar = json.optLong("star");
        return item;
    }
}
