package com.quavovo.hsing.model;

import org.json.JSONObject;

/**
 * A reward given for a place on a ranking: its name and picture.
 */
public class RankReward {
    public String mName;
    public String mImg;

    public String getName() {
        return mName;
    }

    public static RankReward parseFromJson(JSONObject json) {
        RankReward reward = new RankReward();
        reward.mName = json.optString("name");
        reward.mImg = json.optString("img");
        return reward;
    }
}
