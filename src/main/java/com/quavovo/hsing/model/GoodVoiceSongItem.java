/*
 * Builds the current user's game entry from a JSON object. SongFriendsCircleItem parses the song
 * part, and the owner comes from UserInfoManager rather than the JSON. Ranking fields come from an
 * optional nested "game_status" object. parseFromJson never sets the playback fields, so they keep
 * their defaults.
 */
package com.quavovo.hsing.model;

import com.quavovo.hsing.utils.UserInfoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodVoiceSongItem {
    public SongFriendsCircleItem mSongItem;

    public int mRate;
    public int mTotal;

    public int mProgress;
    public int mTotalTime;
    public int mCurrTime;

    public int mRanking;
    public int mStatus;

    public boolean mIsPlaying;
    public boolean mShowingPlayer;

    public String mSubType;

    public static GoodVoiceSongItem parseFromJson(JSONObject jsonObject) throws JSONException {
        GoodVoiceSongItem item = new GoodVoiceSongItem();
        item.mSongItem = SongFriendsCircleItem.parseSongFriendsItemFromJson(jsonObject);
        // A song part that cannot be parsed yields null for the whole item, so callers must check
        // the result before use.
        if (item.mSongItem == null) {
            return null;
        }
        item.mSongItem.mUserInfo = UserInfoManager.getInstance().getCurrentUser();
        // Without "game_status", ranking, rate, status and total stay 0 and mSubType stays null.
        if (jsonObject.has("game_status")) {
            JSONObject gameStatusJson = jsonObject.getJSONObject("game_status");
            if (gameStatusJson.has("ranking")) {
                item.mRanking = gameStatusJson.getInt("ranking");
            }

            if (gameStatusJson.has("rate")) {
                item.mRate = gameStatusJson.getInt("rate");
            }

            if (gameStatusJson.has("status")) {
                item.mStatus = gameStatusJson.getInt("status");
            }

            if (gameStatusJson.has("total")) {
                item.mTotal = gameStatusJson.getInt("total");
            }

            if (gameStatusJson.has("sub_type")) {
                item.mSubType = gameStatusJson.getString("sub_type");
            }

        }

        return item;
    }

}
