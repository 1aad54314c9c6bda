package com.quavovo.hsing.model;

import org.json.JSONObject;

/**
 * An entry of the star rankings: a room (the room ranking) or a user (a room's contributors),
 * with its picture, name and stars.
 */
public class StarRanking {
    public int mId;
    public String mName;
    public String mHeadImg;
    public long mStar;

    /**
     * A room entry: rid, rname, pic_url and star. Missing keys give 0 or "".
     */
    public static StarRanking parseRoomFromJson(JSONObject json) {
        StarRanking item = new StarRanking();
        item.mId = json.optInt("rid");
        item.mName = json.optString("rname");
        item.mHeadImg = json.optString("pic_url");
        item.mStar = json.optLong("star");
        return item;
    }

    /**
     * A user entry: uid, nick, headImg and star. Missing keys give 0 or "".
     */
    public static StarRanking parseUserFromJson(JSONObject json) {
        StarRanking item = new StarRanking();
        item.mId = json.optInt("uid");
        item.mName = json.optString("nick");
        item.mHeadImg = json.optString("headImg");
        item.mStar = json.optLong("star");
        return item;
    }
}
