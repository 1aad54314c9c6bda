package com.quavovo.hsing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notice (comment 101, gift 102, praise 103, fans 97, song notice 96), stored in the "notices"
 * table by MessageStore.
 */
public class MessageItem {
    public int mId;
    public int mType;
    public int mSubType;
    /** sender nick */
    public String mName;
    /** sender uid */
    public int mUid;
    public long mTime;
    public String mBody;
    public boolean mIsRead;
    public String mGift;
    public String mSong;
    public int mSongId;
    public String mComment;
    public String mAnswer;
    public int mAnswerUid;
    public long mAnswerId;
    public String mAnswerNick;
    public String mAuthor;
    public String mCover;

    /**
     * Reads a notice pushed over IM: type, uid, name, body and timestamp at the top level, the
     * details in "info", a JSON text. The sender nick is info's "name", then info.user.nick, then
     * the top-level "name". A missing timestamp takes the current time. A bad info text leaves the
     * details at their defaults.
     */
    public static MessageItem parseNoticeItemFromJson(JSONObject json) {
        MessageItem item = new MessageItem();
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
                String name = infoObject.optString("name");
                if (name.isEmpty()) {
                    JSONObject user = infoObject.optJSONObject("user");
                    if (user != null) {
                        name = user.optString("nick");
                    }
                }
                if (!name.isEmpty()) {
                    item.mName = name;
                }
                item.mSubType = infoObject.optInt("subType");
                item.mGift = infoObject.optString("gift", null);
                item.mSong = infoObject.optString("song", null);
                item.mSongId = infoObject.optInt("song_id");
                item.mComment = infoObject.optString("comment", null);
                item.mAnswer = infoObject.optString("answer", null);
                item.mAnswerUid = infoObject.optInt("answer_uid");
                item.mAnswerId = infoObject.optLong("answer_id");
                item.mAnswerNick = infoObject.optString("answer_nick", null);
                item.mAuthor = infoObject.optString("author", null);
                item.mCover = infoObject.optString("cover", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return item;
    }
}
