/*
 * Holds a clan's profile, counters and nested room, level and ranking data, built from one server
 * JSON object by parseFromJson. The parser uses lenient opt lookups, so missing keys become 0 or
 * empty strings. ktvInfo and levelInfo are always created and are filled only when their nested
 * object exists, so hasKroom and isMemberFull can read them without null checks. familyRank is
 * attached only when its object is present. ClanUserInfo parses a member's relation to the clan
 * the same way, and always creates a SignInfo for isSigned to read.
 */
package com.quavovo.hsing.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Clan implements Serializable {

    public static final int STATUS_NORMAL = 0;

    //隶属关系，-1:陌生人/申请中，0:普通成员，1:副族长，2：族长
    public static final int ROLE_STRANGER = -1;
    public static final int ROLE_MEMBER = 0;
    public static final int ROLE_SECOND_LEADER = 1;
    public static final int ROLE_LEADER = 2;


    public int fid;
    public String familyName;
    public String avatar;
    public String description;
    public String notice;
    public int status;
    public String bannedMsg;
    public int songNum;
    public int memberNum;
    public int adminNum;
    public int topSetNum;
    public long createTime;
    public long updateTime;
    public long noticeTime;
    public int rank_score;
    public int last_sid;
    public KtvInfo ktvInfo;
    public LevelInfo levelInfo;
    public FamilyRank familyRank;

    public static Clan parseFromJson(JSONObject jsonObject) {
        Clan clan = new Clan();
        clan.fid = jsonObject.optInt("fid");
        clan.familyName = jsonObject.optString("familyname");
        clan.avatar = jsonObject.optString("avatar");
        clan.description = jsonObject.optString("description");
        clan.notice = jsonObject.optString("notice");
        clan.status = jsonObject.optInt("status");
        clan.bannedMsg = jsonObject.optString("banned_msg");
        clan.songNum = jsonObject.optInt("song_num");
        clan.memberNum = jsonObject.optInt("member_num");
        clan.adminNum = jsonObject.optInt("admin_num");
        clan.topSetNum = jsonObject.optInt("top_set_num");
        // The three times are read with optInt and widened into the long fields.
        clan.createTime = jsonObject.optInt("create_time");
        clan.updateTime = jsonObject.optInt("update_time");
        clan.noticeTime = jsonObject.optInt("notice_time");
        clan.rank_score = jsonObject.optInt("rank_score");
        clan.last_sid = jsonObject.optInt("last_sid");

        // Created before the lookup so ktvInfo is non-null even when the ktv key is absent; in
        // that case rid stays 0 and hasKroom reports false.
        KtvInfo ktvInfo = new KtvInfo();
        clan.ktvInfo = ktvInfo;
        JSONObject ktvJsonObject = jsonObject.optJSONObject("ktv");
        if(ktvJsonObject != null) {
            ktvInfo.kroomUsers = ktvJsonObject.optInt("kroom_users");
            ktvInfo.rid = ktvJsonObject.optInt("rid");
            ktvInfo.rname = ktvJsonObject.optString("rname");
        }

        // Same pattern as ktvInfo: levelInfo is always assigned, and all its limits stay 0 when
        // levelInfo is missing from the JSON.
        LevelInfo levelInfo = new LevelInfo();
        clan.levelInfo = levelInfo;
        JSONObject levelJsonObject = jsonObject.optJSONObject("levelInfo");
        if(levelJsonObject != null) {
            levelInfo.score = levelJsonObject.optInt("score");
            levelInfo.level = levelJsonObject.optInt("level");
            levelInfo.lowScore = levelJsonObject.optInt("low_score");
            levelInfo.highScore = levelJsonObject.optInt("high_score");
            levelInfo.maxMemberNum = levelJsonObject.optInt("max_member_num");
            levelInfo.maxSecondLeaderNum = levelJsonObject.optInt("max_vice_admin_num");
        }

        // Unlike the two blocks above, familyRank is assigned only inside the branch. It stays
        // null when the familyRank object is missing, so callers must check it.
        FamilyRank familyRank = new FamilyRank();
        JSONObject rankJsonObject = jsonObject.optJSONObject("familyRank");
        if(rankJsonObject != null) {
            clan.familyRank = familyRank;
            familyRank.rank = rankJsonObject.optInt("rank");
            familyRank.rankScore = rankJsonObject.optInt("rank_score");
        }

        return clan;
    }

    public boolean hasKroom() {
        // True only for a positive room id. Absent ktv data leaves rid at 0, which gives false.
        return ktvInfo.rid > 0;
    }

    public boolean isMemberFull() {
        // Compares against the current level's member cap. If levelInfo was absent the cap is 0,
        // so even memberNum 0 counts as full.
        return memberNum >= levelInfo.maxMemberNum;
    }

    public static class LevelInfo implements Serializable {
        public int score;
        public int level;
        public int lowScore;
        public int highScore;
        public int maxMemberNum;
        public int maxSecondLeaderNum;
    }

    public static class FamilyRank implements Serializable {
        public int rank;
        public int rankScore;
    }

    public static class KtvInfo implements Serializable {
        public int kroomUsers;
        public int rid;
        public String rname;
    }

    public static class ClanUserInfo implements Serializable {
        public int uid;
        public int type;
        public String nickName;
        public int userStatus;
        public SignInfo signInfo;

        /**
         * Same lenient opt-based parse as Clan.parseFromJson. signInfo is never null and defaults
         * to all zeros when the signInfo object is missing.
         */
        public static ClanUserInfo parseFromJson(JSONObject jsonObject) {
            ClanUserInfo userInfo = new ClanUserInfo();
            userInfo.uid = jsonObject.optInt("uid");
            userInfo.type = jsonObject.optInt("type");
            userInfo.nickName = jsonObject.optString("nickname");
            userInfo.userStatus = jsonObject.optInt("user_status");

            SignInfo signInfo = new SignInfo();
            userInfo.signInfo = signInfo;
            JSONObject signInfoJsonObject = jsonObject.optJSONObject("signInfo");
            if (signInfoJsonObject != null) {
                signInfo.isSigned = signInfoJsonObject.optInt("isSigned");
                signInfo.days = signInfoJsonObject.optInt("days");
                signInfo.rank = signInfoJsonObject.optInt("rank");
            }

            return userInfo;
        }

        /**
         * 0:表示未申请，1:表示申请中，2:族成员
         */
        public static final int STATUS_APPLY = 0;
        public static final int STATUS_APPLYING = 1;
        public static final int STATUS_IN_CLAN = 2;

        public boolean isSigned() {
            // Only the value 1 means signed. A missing signInfo object leaves isSigned at 0, so
            // the result is false.
            return signInfo.isSigned == 1;
        }

        public static class SignInfo implements Serializable {
            public int isSigned;
            public int days;
            public int rank;
        }
    }
}
