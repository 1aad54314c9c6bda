package com.quavovo.hsing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A friend shown in the avatar screens (send clothes, avatar rankings): the user, his avatar level
 * and gender, and his score on an avatar ranking.
 */
public class AvatarFriendsItem extends UserItem {
    public int avatarLevel;
    /** AvatarUserInfo.GENDER_FEMALE or GENDER_MALE */
    public int gender;
    public int score;

    public static AvatarFriendsItem parseFromJson(JSONObject json) {
        AvatarFriendsItem item = new AvatarFriendsItem();
        try {
            item.mUserInfo = UserInfo.parseFromJson(json);
            item.mUid = item.mUserInfo.uid;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        item.avatarLevel = json.optInt("level");
        item.gender = json.optInt("gender");
        item.score = json.optInt("score");
        return item;
    }
}
