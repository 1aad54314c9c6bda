/*
 * Holds one posted song work from a feed and builds it from a server JSON object. The two-argument
 * parser returns null for a work marked deleted unless the caller asks for deleted items. It reads
 * each field only when its key is present, so absent keys leave Java defaults such as 0 or null.
 * getServerType re-packs mType and mMode into the single server type code. The boolean helpers
 * compare the flag fields with the constants, and isShowTag also depends on which app build is
 * running.
 */
package com.quavovo.hsing.model;

import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.UserInfoManager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SongFriendsCircleItem implements Serializable{
    private static final long serialVersionUID = 2846032080152078004L;

    /**
     * Values of mTagType; isShowTag compares them with the running app, and TAG_TYPE_ALL shows the
     * tag in both the oksing and hsing builds.
     */
    public static final int TAG_TYPE_OKSING = 1;
    public static final int TAG_TYPE_HSING = 0;
    public static final int TAG_TYPE_ALL = 2;

    /**
     * Flag values for mStick, mClanStick, mPrivacy and mClanBest; the helpers near the end test
     * equality with 1, so any other server value counts as not set.
     */
    public static final int STICK_WORK = 1;//置顶作品
    public static final int NOT_STICK_WORK = 0;//不置顶作品
    public static final int PRIVACY_WORK = 1; //私密作品
    public static final int PUBLIC_WORK = 0;  //非私密作品
    public static final int BEST_WORK = 1;//精华作品
    public static final int NOT_BEST_WORK = 0;//非精华作品

    public int mAid;

    public int mChoursId;

    public Song mSong;

    public String mDesc;

    /**
     * Milliseconds: the parser multiplies the server's seconds by 1000, so 120 becomes 120000;
     * mCreateAt below is scaled the same way.
     */
    public long mDeleteAt;

    public long mCreateAt;

    public int mListenCount;

    public int mGiftCount;

    public int mCommentCount;

    public int mPraiseCount;

    public int mShareCount;

    public boolean mIsDownloaded;

    public DeviceInfo mDeviceInfo;

    public int mAccompanyId;

    /**
     * Read from the server key "charm"; mFlowersCount comes from "flower".
     */
    public int mCoinsCount;

    public int mFlowersCount;

    /**
     * mType and mMode are both decoded from the one server "type" value, and getServerType packs
     * them back.
     */
    public int mType;

    public int mMode;

    public String mMVCover;

    public long mMVOffset;

    /**
     * Looked up in UserInfoManager's cache by uid rather than parsed from this item's JSON.
     */
    public UserInfo mUserInfo;

    public int mChorusCount;

    public String mChorusLyric;

    /**
     * Parsed from the nested "partner" object, and mPartnerUid is copied from its uid.
     */
    public UserInfo mPartnerUserInfo;

    public int mUid;

    public int mIsDeleted;

    public int mPartnerUid;

    public int mPrivacy;

    public String userNick;

    public String userAvatar;

    public String mTagUrl;

    public String mTagName;

    public int mTagType;

    public int mStick;

    public int mClanStick;

    public int mClanBest;

    public long modify;

    /**
     * Same as the two-argument form with deleted works dropped, so callers get null for any item
     * whose "deleted" is 1.
     */
    public static SongFriendsCircleItem parseSongFriendsItemFromJson(JSONObject json) throws JSONException {
        return parseSongFriendsItemFromJson(json, false);
    }

    /**
     * Builds a new item from a flat JSON object. Returns null when "deleted" is 1 and
     * getDeletedItems is false; any other deleted value is kept in mIsDeleted. A wrongly typed
     * value throws JSONException out of the method, except inside "device" and "partner", where
     * the error is printed and that field stays null.
     */
    public static SongFriendsCircleItem parseSongFriendsItemFromJson(JSONObject json,boolean getDeletedItems) throws JSONException {
        SongFriendsCircleItem item = new SongFriendsCircleItem();
        if( json.has("deleted") ) {
            item.mIsDeleted = json.getInt("deleted");
            if( item.mIsDeleted == 1  && !getDeletedItems) {
                return null;
            }
        }
        // The song is parsed from the same flat object before uid is read, so the next step can
        // copy the uid into the song's mChorusUid.
        item.mSong = Song.parseSongFromSongFriendsJson(json);
        if( json.has("uid")) {
            item.mUid = json.getInt("uid");
            item.mSong.mChorusUid = item.mUid;
            item.mUserInfo = UserInfoManager.getInstance().getCachedUserInfo(item.mUid);  //find user info from cache
        }

        if(json.has("desc")){
            item.mDesc = json.getString("desc");
        }
        if( json.has("delete_at")) {
            item.mDeleteAt = json.getLong("delete_at")*1000;
        }
        if( json.has("createAt")) {
            item.mCreateAt = json.getLong("createAt")*1000;
        }
        if( json.has("listenCount") ){
            item.mListenCount = json.getInt("listenCount");
        }
        if( json.has("giftCount") ){
            item.mGiftCount = json.getInt("giftCount");
        }
        if( json.has("commentCount") ){
            item.mCommentCount = json.getInt("commentCount");
        }
        if( json.has("praiseCount") ){
            item.mPraiseCount = json.getInt("praiseCount");
        }
        if( json.has("sharedCount") ){
            item.mShareCount = json.getInt("sharedCount");
        }
        // The device value is JSON text inside a string, so it is parsed a second time. An empty
        // string is skipped, and malformed text leaves mDeviceInfo null.
        if(json.has("device")) {
            String device = json.getString("device");
            if(!device.equals("")) {
                try {
                    JSONObject deviceObj = new JSONObject(device);
                    item.mDeviceInfo = DeviceInfo.parseDeviceInfoFromSongFriendsJson(deviceObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        if( json.has("music_id") ) {
            item.mAccompanyId = json.getInt("music_id");
        }
        if( json.has("charm") ) {
            item.mCoinsCount = json.getInt("charm");
        }
        if( json.has("flower") ){
            item.mFlowersCount = json.getInt("flower");
        }
        if( json.has("type") ){
            int type = json.getInt("type");
            // server types from 3 upward encode mType 1 with the mode offset by 3
            if( type >= 3){
                // Example: type 4 gives mType 1 and mMode 1, while type 2 leaves mType at 0 and
                // gives mMode 2.
                type -= 3;
                item.mType = 1;
            }
            item.mMode = type;
        }
        if( json.has("mv_cover") ){
            item.mMVCover = json.getString("mv_cover");
        }
        if( json.has("start_millisecond") ){
            item.mMVOffset = json.getLong("start_millisecond");
        }

        if( json.has("chorusCount") ){
            item.mChorusCount = json.getInt("chorusCount");
        }

        if( json.has("chorusLyric") ) {
            item.mChorusLyric = json.getString("chorusLyric");
        }

        if( json.has("partner") ){
            try {
                // UserInfo.parseFromJson reuses the logged-in user's shared object when the
                // partner's uid matches it, so mPartnerUserInfo may be that same instance.
                JSONObject jsonUser = json.getJSONObject("partner");
                item.mPartnerUserInfo = UserInfo.parseFromJson(jsonUser);
                if(item.mPartnerUserInfo!=null){
                    item.mPartnerUid = item.mPartnerUserInfo.uid;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(json.has("chorus_id")) {
            item.mChoursId = json.getInt("chorus_id");
        }
        if(json.has("privacy")) {
            item.mPrivacy = json.getInt("privacy");

        }
        if(json.has("userNick")) {
            item.userNick = json.getString("userNick");

        }
        if(json.has("userAvatar")) {
            item.userAvatar = json.getString("userAvatar");
        }

        if(json.has("tag_name")) {
            item.mTagName = json.getString("tag_name");
        }
        if(json.has("tag_url")) {
            item.mTagUrl = json.getString("tag_url");
        }
        if(json.has("aid")) {
            item.mAid = json.getInt("aid");
        }
        if(json.has("tag_type")) {
            item.mTagType = json.getInt("tag_type");
        }

        // optInt yields 0 when the key is missing or not numeric, so these three flags read as not
        // set instead of throwing.
        item.mStick = json.optInt("stick");

        item.mClanStick = json.optInt("family_stick_flag");

        item.mClanBest = json.optInt("family_elite_flag");

        return item;
    }

    /**
     * Reverses the decoding in the parser: mType 1 with mMode 1 gives 4, and mType 0 with mMode 2
     * gives 2.
     */
    public int getServerType() {
        if(mType == 1){
            return 3+mMode;
        }
        return mMode;
    }
    public boolean isStick(){
        return (mStick == STICK_WORK);
    }

    public boolean isClanStick() {
        return mClanStick == STICK_WORK;
    }

    public boolean isClanBest() {
        return mClanBest == BEST_WORK;
    }

    public boolean isPrivacy(){
        return (mPrivacy == PRIVACY_WORK);// 是私密作品
    }

    /**
     * Decides by ApiConfig.appName. oksing and hsing show the tag only when mTagType is their own
     * value or TAG_TYPE_ALL. singnow and wekara always show it, and any other app name never does.
     */
    public boolean isShowTag(){
        switch (ApiConfig.appName) {
            case "oksing":
                return mTagType == TAG_TYPE_OKSING || mTagType == TAG_TYPE_ALL;
            case "hsing":
                return mTagType == TAG_TYPE_HSING || mTagType == TAG_TYPE_ALL;
            case "singnow":
            case "wekara":
                return true;
            default:
                return false;
        }

    }
}
