/*
 * Builds one entry of a work's gift list from JSON, reading the user, the "consume" total and each
 * gift through FriendsSongMenuGiftItem's parser.
 */
package com.quavovo.hsing.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A user on a work's gift list: the charm his gifts brought ("consume") and the gifts he sent.
 */
public class FriendsSongGiftItem {
    public UserInfo mUserInfo;
    public int mConsume;
    public ArrayList<FriendsSongMenuGiftItem> mGifts;

    /**
     * The user comes from "user", or from the entry itself when there is no "user" object. mGifts
     * stays null when "gifts" is missing, so readers must check for null.
     */
    public static FriendsSongGiftItem parseFriendsSongGiftItemFromJson(JSONObject json) throws JSONException {
        FriendsSongGiftItem item = new FriendsSongGiftItem();
        JSONObject user = json.optJSONObject("user");
        item.mUserInfo = UserInfo.parseFromJson(user != null ? user : json);
        item.mConsume = json.optInt("consume");
        JSONArray gifts = json.optJSONArray("gifts");
        if (gifts != null) {
            item.mGifts = new ArrayList<FriendsSongMenuGiftItem>();
            for (int i = 0; i < gifts.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, which
                // aborts the whole parse.
                item.mGifts.add(FriendsSongMenuGiftItem.parseFriendsSongMenuGiftItemFromJson(gifts.getJSONObject(i)));
            }
        }
        return item;
    }
}
