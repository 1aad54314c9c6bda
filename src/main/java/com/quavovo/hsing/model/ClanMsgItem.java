package com.quavovo.hsing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A clan message (IM type 94), stored in the "clan_msg" table by ClanMsgDbHelper. Sub types: 1
 * apply to join, 2 quit, 3 dissolved, 4 upgraded, 5 demoted, 6 rejected, 7 accepted, 8 removed, 9
 * and 10 song on the clan list, 11 plain text.
 */
public class ClanMsgItem {
    public int mId;
    public int mType;
    public int mSubType;
    /** nick of the user the message is about */
    public String mName;
    public int mUid;
    public long mTime;
    public String mBody;
    public boolean mIsRead;
    public String mHeadImg;
    public String mClanName;
    public int mClanId;
    public String mReason;
    /** answer to a join request; null while unanswered */
    public String mAnswer;
    public String mSongName;
    public int mSongId;

    /**
     * Reads a clan message pushed over IM: type, uid, name, body and timestamp at the top level,
     * the details in "info", a JSON text holding subType, reason, answer, user{nick, headImg},
     * clan{fid, name} and song{id, name}. Absent texts stay null. A missing timestamp takes the
     * current time.
     */
    public static ClanMsgItem parseFromJson(JSONObject json) {
        ClanMsgItem item = new ClanMsgItem();
        item.mType = json.optInt("type");
        item.mUid = json.optInt("uid");
        item.mName = json.optString("name");
        item.mBody = json.optString("body");
        item.mTime = json.optLong("timestamp");
        if (item.mTime == 0) {
            item.mTime = System.currentTimeMillis();
        }
        item.mIsRead = false;

        String info = json.optString("info");
        if (info.length() > 0) {
            try {
                JSONObject infoObject = new JSONObject(info);
                item.mSubType = infoObject.optInt("subType");
                item.mReason = infoObject.optString("reason", null);
                item.mAnswer = infoObject.optString("answer", null);
                JSONObject user = infoObject.optJSONObject("user");
                if (user != null) {
                    String nick = user.optString("nick");
                    if (!nick.isEmpty()) {
                        item.mName = nick;
                    }
                    item.mHeadImg = user.optString("headImg", null);
                }
                JSONObject clan = infoObject.optJSONObject("clan");
                if (clan != null) {
                    item.mClanId = clan.optInt("fid");
                    item.mClanName = clan.optString("name", null);
                }
                JSONObject song = infoObject.optJSONObject("song");
                if (song != null) {
                    item.mSongId = song.optInt("id");
                    item.mSongName = song.optString("name", null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return item;
    }
}
