/*
 * Holds one game round parsed from a JSON object: its timing windows, player counts, descriptive
 * strings and a list of top-ranked song entries. parseFromJson copies each key it finds and leaves
 * missing keys at Java defaults. It scales every time value by the same factor of 1000. getStatus
 * then compares a caller-supplied time against those windows to pick a numeric code, and
 * getStatusStr turns such a code into a localized string from ResourceManager.
 */
package com.quavovo.hsing.model;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodVoicePastRankItem {

    public int mGameId;
    public String mTitle;

    public int mNumPlayers;
    public int mMaxPlayers;
    /**
     * Scaled like the other time fields, so it can be passed straight to getStatus for comparison.
     */
    public long mNow;
    public long mJoinStart;
    public long mJoinEnd;
    public long mGameStart;
    public long mGameEnd;
    /**
     * Copied from the "status" key as sent; getStatus computes its own code from the times and
     * never reads this field.
     */
    public int mStatus;
    public String mType;
    public String mSubType;
    public String mPeriod;
    public String mDetail;
    public String mDetailUrl;
    public String mHeadUrl;
    /**
     * Stays null when the JSON has no "toprank" key; an empty list means the key was present but
     * no entry passed the filters in parseFromJson.
     */
    public ArrayList<SongFriendsCircleItem> mTopRanks;

    // Derives the status code from the given time and the item's join/game periods
    public static int getStatus(long nowTime, GoodVoicePastRankItem goodVoiceItem) {
        // The checks run in a fixed order, so the end check wins over all others. Example with
        // joinStart 100, joinEnd 200, gameStart 300, gameEnd 400: now 400 gives 5, now 100 gives
        // 1, now 350 gives 3, now 150 gives 2, and now 250 (after joinEnd, before gameStart) gives
        // 0.
        int status;
        if (nowTime >= goodVoiceItem.mGameEnd) {
            status = 5;
        } else {
            if (nowTime <= goodVoiceItem.mJoinStart) {
                status = 1;
            } else if (nowTime >= goodVoiceItem.mGameStart) {
                status = 3;
            } else {
                if (nowTime > goodVoiceItem.mJoinStart && nowTime < goodVoiceItem.mJoinEnd) {
                    status = 2;
                } else {
                    status = 0;
                }
            }
        }
        return status;
    }

    /**
     * Returns null for 0, 4 and any code other than 1, 2, 3 and 5, so callers that display the
     * result must handle null.
     */
    public static String getStatusStr(int status) {
        String statusStr = null;

        switch (status) {
            case 1:
                statusStr = ResourceManager.getInstance().getString(R.string.ongoing);
                break;
            case 2:
                statusStr = ResourceManager.getInstance().getString(R.string.applying);
                break;
            case 3:
                statusStr = ResourceManager.getInstance().getString(R.string.judging);
                break;
            case 5:
                statusStr = ResourceManager.getInstance().getString(R.string.end);
                break;

            default:
                break;
        }

        return statusStr;
    }

    /**
     * Each key is read with a typed getter after has(), so a key that is present with the wrong
     * type throws JSONException. A missing key leaves its field at the Java default.
     */
    public static GoodVoicePastRankItem parseFromJson(JSONObject jsonObject) throws JSONException {
        GoodVoicePastRankItem item = new GoodVoicePastRankItem();

        if (jsonObject.has("id")) {
            item.mGameId = jsonObject.getInt("id");
        }
        if (jsonObject.has("game_start")) {
            // All six time fields use the same factor of 1000; for example, 1500 becomes 1500000.
            item.mGameStart = jsonObject.getLong("game_start") * 1000;
        }
        if (jsonObject.has("game_end")) {
            item.mGameEnd = jsonObject.getLong("game_end") * 1000;
        }
        if (jsonObject.has("title")) {
            item.mTitle = jsonObject.getString("title");
        }
        if (jsonObject.has("detail")) {
            item.mDetail = jsonObject.getString("detail");
        }
        if (jsonObject.has("max_players")) {
            item.mMaxPlayers = jsonObject.getInt("max_players");
        }
        if (jsonObject.has("num_players")) {
            item.mNumPlayers = jsonObject.getInt("num_players");
        }
        if (jsonObject.has("join_start")) {
            item.mJoinStart = jsonObject.getLong("join_start") * 1000;
        }
        if (jsonObject.has("join_end")) {
            item.mJoinEnd = jsonObject.getLong("join_end") * 1000;
        }
        if (jsonObject.has("type")) {
            item.mType = jsonObject.getString("type");
        }

        if (jsonObject.has("sub_type")) {
            item.mSubType = jsonObject.getString("sub_type");
        }

        if (jsonObject.has("period")) {
            item.mPeriod = jsonObject.getString("period");
        }
        if (jsonObject.has("detail_url")) {
            item.mDetailUrl = jsonObject.getString("detail_url");
        }
        if (jsonObject.has("now")) {
            item.mNow = jsonObject.getLong("now") * 1000;
        }

        if (jsonObject.has("status")) {
            item.mStatus = jsonObject.getInt("status");
        }

        if (jsonObject.has("cover")) {
            item.mHeadUrl = jsonObject.getString("cover");
        }

        if (jsonObject.has("toprank")) {
            JSONArray jsonArray = jsonObject.getJSONArray("toprank");
            if (jsonArray != null) {
                item.mTopRanks = new ArrayList<>();
                // An entry is kept only when song_info parses to a non-null item and user_info is
                // present and yields a non-null UserInfo. Failing either check drops the entry
                // without error, while an array element that is not an object throws.
                for (int i = 0; i < jsonArray.length(); i++) {
                    SongFriendsCircleItem songFriendsCircleItem = null;
                    JSONObject topRankJson = jsonArray.getJSONObject(i);
                    JSONObject userInfoJson = topRankJson.optJSONObject("user_info");
                    JSONObject songJson = topRankJson.optJSONObject("song_info");
                    if (songJson != null) {
                        songFriendsCircleItem = SongFriendsCircleItem.parseSongFriendsItemFromJson(songJson, true);
                    }
                    if (songFriendsCircleItem != null && userInfoJson != null) {
                        songFriendsCircleItem.mUserInfo = UserInfo.parseFromJson(userInfoJson);
                    }
                    if (songFriendsCircleItem != null && songFriendsCircleItem.mUserInfo != null) {
                        item.mTopRanks.add(songFriendsCircleItem);
                    }

                }
            }
        }

        return item;
    }

}
