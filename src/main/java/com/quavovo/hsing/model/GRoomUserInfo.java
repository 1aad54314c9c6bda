/*
 * Extends the KTV room user with game room state: a game record, a game status and its own avatar
 * field. convertKroomFromUserInfo copies a UserInfo's identity and profile values into an existing
 * instance and its Propers, creating Propers when absent. The image getters derive size variants
 * from the avatar. The status checks compare gstatus with the two constants, and isOwner asks
 * GRoomJNI for the current room's owner.
 */
package com.quavovo.hsing.model;

import JNI.pack.GRoomJNI;

import java.io.Serializable;

import org.json.JSONObject;

public class GRoomUserInfo extends KRoomUserInfo implements Serializable {
    private GameInfo gameInfo;
    private int gstatus;
    private String avatar;

    public static int GAME_STATUS_READY = 2;
    public static int GAME_STATUS_KILLED = 4;

    public static class GameInfo implements Serializable {
        public int mWin;
        public int mLose;
        public int mRunaway;
        public int mTotal;
        public int mFlower;// 收花数
        public int mCharm;

        public static GameInfo parseFromJson(JSONObject gameInfoObject) {
            GameInfo gameInfo = new GameInfo();
            gameInfo.mWin = gameInfoObject.optInt("win");
            gameInfo.mLose = gameInfoObject.optInt("lose");
            gameInfo.mRunaway = gameInfoObject.optInt("runaway");
            gameInfo.mTotal = gameInfoObject.optInt("total");
            gameInfo.mFlower = gameInfoObject.optInt("flower");
            gameInfo.mCharm = gameInfoObject.optInt("charm");
            return gameInfo;
        }

        public String getWinRate() {
            // A zero total returns 0% and skips the division. Integer division truncates: 3 wins
            // in 7 games gives 300 / 7 = 42, so "42%".
            if (mTotal == 0) {
                return "0%";
            }

            StringBuilder rate = new StringBuilder();
            rate.append(mWin * 100 / mTotal).append("%");
            return rate.toString();
        }

    }

    /**
     * 根据userInfo转换GRoomUserInfo
     */
    public static GRoomUserInfo convertKroomFromUserInfo(GRoomUserInfo groomUserInfo, UserInfo userInfo, GameInfo gameInfo, int focusNum) {
        // Mutates and returns the same groomUserInfo that was passed in. userInfo must be
        // non-null, since its fields are read directly. Numeric profile values are stored in
        // Propers as strings, so singerLv 5 becomes "5".
        groomUserInfo.setUserInfo(userInfo);
        groomUserInfo.setGameInfo(gameInfo);
        groomUserInfo.setUid(userInfo.uid);
        groomUserInfo.setNick(userInfo.nick);
        groomUserInfo.setAvatar(userInfo.headImg);

        Propers propers = groomUserInfo.getPropers();
        if (propers == null) {
            propers = new Propers();
            groomUserInfo.setPropers(propers);
        }

        propers.setSingerTitleLv(String.valueOf(userInfo.singerTitleLv));
        propers.setSingerLv(String.valueOf(userInfo.singerLv));
        propers.setZone(userInfo.zone);
        propers.setSign(userInfo.sign);
        propers.setFansNum(String.valueOf(userInfo.fansNum));
        propers.setAvatar(userInfo.headImg);
        propers.setGender(String.valueOf(userInfo.sex));
        propers.setIdentity(String.valueOf(userInfo.mIdentity));
        propers.setIsVip(String.valueOf(userInfo.mIsVip));
        propers.setVipLevel(String.valueOf(userInfo.mVipLevel));
        propers.setFocusValue(String.valueOf(focusNum));

        if (gameInfo != null) {
            groomUserInfo.setGameInfo(gameInfo);
        }

        return groomUserInfo;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public void setGameInfo(GameInfo gameInfo) {
        this.gameInfo = gameInfo;
    }

    public int getGstatus() {
        return gstatus;
    }

    public void setGstatus(int gstatus) {
        this.gstatus = gstatus;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public String getName() {
        // nick is inherited from the parent and is set by convertKroomFromUserInfo.
        return nick;
    }

    @Override
    public String getSmallHeadImg() {
        // Appends _small unless the avatar is null, empty or contains the facebook.com host; those
        // cases return the avatar unchanged. For example, avatar abc becomes abc_small.
        if (getAvatar() != null && !getAvatar().equals("") && !getAvatar().contains("facebook.com"))
            return getAvatar() + "_small";
        else
            return getAvatar();
    }

    @Override
    public String getMiddleHeadImg() {
        // Same rule as getSmallHeadImg, but with the _medium suffix.
        if (getAvatar() != null && !getAvatar().equals("") && !getAvatar().contains("facebook.com"))
            return getAvatar() + "_medium";
        else
            return getAvatar();
    }

    /** 是否准备 */
    public boolean isReady() {
        return gstatus == GAME_STATUS_READY;
    }

    public boolean isOut() {
        return gstatus == GAME_STATUS_KILLED;
    }

    @Override
    public boolean isVip() {
        // Missing Propers means not VIP; otherwise only an isVip value of 1 counts.
        Propers propers = getPropers();
        if (propers == null) {
            return false;
        }

        return getPropers().getIsVip() == 1 ? true : false;
    }

    public static boolean isOwner(int uid) {
        // False when GRoomJNI has no current room info; otherwise compares that room's owner id
        // with uid.
        return GRoomJNI.fetchGRoomInfo() != null && GRoomJNI.fetchGRoomInfo().getOwner() == uid;
    }

}
