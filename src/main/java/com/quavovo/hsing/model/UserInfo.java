/*
 * Holds a user's profile, wallet, level, VIP, noble and clan data and builds it from server JSON.
 * parseFromJson reuses the logged-in user's object from UserInfoManager when the uid matches, so
 * parsing that user updates the shared instance in place; otherwise it fills a new object. Each
 * field is read only when its key is present. A non-empty birthday triggers
 * getConstellationByBirthday, which stores the sign in constellation. The other methods turn flags
 * into booleans, derive avatar-size URLs, convert medal lists to and from comma strings, and map
 * rich levels to drawable ids.
 */
package com.quavovo.hsing.model;

import android.text.TextUtils;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.ResourceHelper;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;

import java.io.Serializable;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = -8115706523509391462L;
    /**
     * USER_* are values of mAnchor, and IDENTITY_* are values of mIdentity, which stays
     * IDENTITY_NONE when the JSON has no "identity" key.
     */
    public static final int USER_NORMAL = 0; // 普通用户
    public static final int USER_ANCHOR = 1; // 主播用户
    public static final int IDENTITY_NONE = 0;
    public static final int IDENTITY_OFFICIAL = 1;// 官方用户
    public static final int IDENTITY_VOLUNTEER = 2;// 志愿者
    public static final int IDENTITY_SINGER = 3;// 歌手
    /**
     * Values for mRoomStatus, the user's current room activity.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_KROOM = 1;
    public static final int STATUS_KROOM_LIVING = 2;
    public static final int STATUS_RADIO = 3; // 听过主播界面进入房间并非旺房间时显示
    public static final int STATUS_RADIO_LIVING = 4; // 听过主播界面进入房间或旺房间时显示
    public static final int STATUS_PLAY_SPY = 5; // 场中用户在玩卧底游戏


    public String country;

    public String zone;

    public String birthday;

    public String sign;

    public String fbName;

    public String nick;

    public String msg; //钱包签名

    /**
     * Filled from the JSON "medals" array; getRecentMedals turns it into a comma string.
     */
    public int[] recentMedals; // 最新勋章
    /**
     * 主播标志 0 普通用户,1 - 主播用户
     */
    public int mAnchor;

    public int mRoomStatus;

    /**
     * Read from "flower"; flowerLeftCount below comes from "myFlower".
     */
    public int flowerCount;

    // 我还有的鲜花数
    public int flowerLeftCount;

    public int countryZoneCode; //国家区号

    /**
     * Set from the nested "wallet" object, not from a top-level key.
     */
    public int balance; // 我的钱包币

    public int sex;

    public int fansNum; // 粉丝数

    public int focusNum; // 关注数

    public int musicAmount;

    public int coin; // 房间等级

    public int charmValue;

    public int singerLv;

    public int singerTitleLv;

    public String singerTitle; // 头衔

    public int isNoble; // 是否贵族(0:非贵族、1:贵族)

    public int mIsVip; //是否Vip(0:非Vip, 1:Vip)

    public int mVipLevel; //Vip等级

    /**
     * The VIP begin and end times are stored exactly as read with getLong; no unit conversion is
     * applied.
     */
    public long mVipBeginTime;

    public long mVipEndTime;

    public int uid;

    public int fid; // 家族id

    public String familyAvatar; //家族头像

    public String familyName; //家族名称
    /**
     * Read from the JSON key "fatype".
     */
    public int familyRole; // 家族管理员
    public long nb_etime; // 贵族有效时间

    public int nb_type; // 贵族类型

    public int wealthValue; // 富豪值

    public String headImg;

    /**
     * Starting sign text before any birthday is parsed; getConstellationByBirthday overwrites it
     * with a resource string.
     */
    public String constellation = "摩羯座";

    public long modify;

    public int mMusicTicketNum;

    public int mIdentity = IDENTITY_NONE;

    public String mTag;

    public String mobile;

    public int singerExp;

    public int richLv;

    public int mVipExp;

    public RadioInfo mRadioInfo;

    public KTVInfo mKTVInfo;

    /**
     * Noble tier codes step by 100 from baron to emperor, for comparison with nb_type.
     */
    public static final int NOBLE_TYPE_BARON = 100; // 男爵

    public static final int NOBLE_TYPE_VISCOUNT = 200; // 子爵

    public static final int NOBLE_TYPE_COUNT = 300; // 伯爵

    public static final int NOBLE_TYPE_MARQUIS = 400; // 侯爵

    public static final int NOBLE_TYPE_DUKE = 500; // 公爵

    public static final int NOBLE_TYPE_EMPEROR = 600; // 皇帝




    /**
     * Never returns null. A missing uid counts as 0. Keys are read one by one, so a wrongly typed
     * value throws JSONException partway through, after earlier fields have already been written.
     */
    public static UserInfo parseFromJson(JSONObject json) throws JSONException {
        UserInfo user = null;
        int uid = 0;
        if(json.has("uid")) {
            uid = json.getInt("uid");
        }
        // When the uid is the logged-in user's, the shared current-user object is reused and
        // overwritten. Every holder of it sees the new values, and any key absent from this JSON
        // keeps its old value.
        if (uid == HSingApplication.getInstance().getUid()) {
            user = UserInfoManager.getInstance().getCurrentUser();
        }
        if (user == null) {
            user = new UserInfo();
        }

        user.uid = uid;
        if(json.has("mobile")) {
            user.mobile = json.getString("mobile");
        }
        if(json.has("sex")) {
            user.sex = json.getInt("sex");
        }
        if(json.has("nick")) {
            user.nick = json.getString("nick");
        }
        if(json.has("sign")) {
            user.sign = json.getString("sign");
        }
        if(json.has("birthday")) {
            user.birthday = json.getString("birthday");
        }

        if(json.has("country")) {
            user.country = json.getString("country");
        }

        if(json.has("fb_name")) {
            user.fbName = json.getString("fb_name");
        }

        // The gosing build reads the zone from "countryZone" as given. Other builds read "zone"
        // and swap null or the text "null" for the default zone string, since a JSON null can come
        // back from getString as that text.
        if(ApiConfig.appName.equals("gosing")){
            if(json.has("countryZone")) {
                user.zone = json.getString("countryZone");
            }
        }else {
            if(json.has("zone")) {
                user.zone = json.getString("zone");
                if(user.zone==null||user.zone.equals("null")){
                    user.zone = ResourceManager.getInstance().getString(R.string.default_zone);
                }
            }
        }
        // optInt leaves 0 when the key is missing.
        user.countryZoneCode = json.optInt("countryZoneCode");

        if(json.has("singerTitle")) {
            user.singerTitle = json.getString("singerTitle");
        }
        if(json.has("singerTitleLv")) {
            user.singerTitleLv = json.getInt("singerTitleLv");
        }
        if(json.has("singerLv")) {
            user.singerLv = json.getInt("singerLv");
        }

        if(json.has("singerExp")){
            user.singerExp  = json.getInt("singerExp");
        }

        if(json.has("richLv")){
            user.richLv= json.getInt("richLv");
        }

        if(json.has("wealthValue")) {
            user.wealthValue = json.getInt("wealthValue");
        }
        if(json.has("flower")) {
            user.flowerCount = json.getInt("flower");
        }
        if(json.has("headImg")) {
            user.headImg = json.getString("headImg");
        }

        if(json.has("fansNum")) {
            user.fansNum = json.getInt("fansNum");
        }
        if(json.has("focusNum")) {
            user.focusNum = json.getInt("focusNum");
        }
        if(json.has("musicAmount")){
            user.musicAmount = json.getInt("musicAmount");
        }
        if(json.has("coin")) {
            user.coin = json.getInt("coin");
        }
        if(json.has("charmValue")) {
            user.charmValue = json.getInt("charmValue");
        }

        if(json.has("fid")) {
            user.fid = json.getInt("fid");
        }

        if(json.has("familyName")) {
            user.familyName = json.optString("familyName","");
        }

        if(json.has("familyAvatar")) {
            user.familyAvatar = json.getString("familyAvatar");
        }

        if(json.has("fatype")) {
            user.familyRole = json.getInt("fatype");
        }

        if (json.has("medals")) {
            try {
                // The array is sized before the loop and any exception is ignored, so a bad entry
                // leaves the slots from there on at 0 and the rest of the parse goes on.
                JSONArray arrJobs = json.getJSONArray("medals");
                final int len =arrJobs.length();
                user.recentMedals = new int[len];
                for (int i = 0; i < len ; i ++) {
                    user.recentMedals[i] = arrJobs.getInt(i);
                }
            }catch (Exception e) {

            }
        }

        if (json.has("wallet")) {
            JSONObject wallet = json.getJSONObject("wallet");
            // Inside "wallet", balance must be present or JSONException leaves the method; msg
            // falls back to an empty string.
            user.balance = wallet.getInt("balance");
            user.msg = wallet.optString("msg");
        }

        if (json.has("myFlower")) {
            user.flowerLeftCount = json.getInt("myFlower");
        }
        if(!TextUtils.isEmpty(user.birthday)) {
            // Called for its side effect of setting constellation; the returned string is not
            // needed here.
            user.getConstellationByBirthday(user.birthday);
        }

        if (json.has("vipExp")) {
            user.mVipExp = json.getInt("vipExp");
        }

        if (json.has("isVip")) {
            user.mIsVip = json.getInt("isVip");
        }
        if (json.has("beginTime")) {
            user.mVipBeginTime = json.getLong("beginTime");
        }
        if (json.has("endTime")) {
            user.mVipEndTime = json.getLong("endTime");
        }
        if (json.has("vipLevel")) {
            user.mVipLevel = json.getInt("vipLevel");
        }

        if (json.has("music_ticket")) {
            JSONObject musicTicketInfo = json.getJSONObject("music_ticket");
            // Only the "total" count of the ticket object is kept.
            user.mMusicTicketNum = musicTicketInfo.getInt("total");
        }

        if (json.has("identity")) {
            user.mIdentity = json.getInt("identity");
        }

        if (json.has("tag")) {
            user.mTag = json.getString("tag");
        }

        if (json.has("anchor")) {
            user.mAnchor = json.getInt("anchor");
        }

        if (json.has("isNoble")) {
            user.isNoble = json.getInt("isNoble");
        }

        if (json.has("nb_type")) {
            user.nb_type = json.getInt("nb_type");
        }

        if (json.has("nb_etime")) {
            user.nb_etime = json.getLong("nb_etime");
        }

        return user;
    }

    @Override
    public Object clone() {
        UserInfo o = null;
        try {
            o = (UserInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
    /**
     * Expects text of the form year-month-day split on '-'. If the second and third parts are 03
     * and 25, month is 3 and day is 25, which is past the cut-off of 20, so the aries string is
     * stored. Null or fewer than three parts returns the capricornus string without touching
     * constellation. A month outside 1 to 12 leaves constellation as it was, and non-numeric parts
     * throw NumberFormatException.
     */
    public String getConstellationByBirthday(String birthday) {
        if (birthday == null) {
            return ResourceManager.getInstance().getString(R.string.capricornus);
        } else {
            HSingApplication.getInstance();
            String[] s = birthday.split("-");
            if (s.length < 3) {
                return ResourceManager.getInstance().getString(R.string.capricornus);
            }
            int month = Integer.parseInt(s[1]);
            int day = Integer.parseInt(s[2]);
            // Each month picks one of two signs by comparing the day with that month's cut-off,
            // and stores the result in the constellation field before returning it.
            switch (month) {
                case 1:
                    if (day <= 19) {
                        constellation = ResourceManager.getInstance().getString(R.string.capricornus); // 摩羯座
                    } else {
                        constellation = ResourceManager.getInstance().getString(R.string.aquarius); // 水瓶座
                    }
                    break;
                case 2:
                    if (day <= 18) {
                        constellation = ResourceManager.getInstance().getString(R.string.aquarius); // 水瓶座
                    } else {
                        constellation = ResourceManager.getInstance().getString(R.string.pisces); // 双鱼座
                    }
                    break;
                case 3:
                    if (day <= 20) {
                        constellation = ResourceManager.getInstance().getString(R.string.pisces); // 双鱼座
                    } else {
                        constellation = ResourceManager.getInstance().getString(R.string.aries); // 白羊座
                    }
                    break;
                case 4:
                    if (day <= 19) {
                        constellation = ResourceManager.getInstance().getString(R.string.aries); // 白羊座
                    } else {
                        constellation = ResourceManager.getInstance().getString(R.string.taurus); // 金牛座
                    }
                    break;
                case 5:
                    if (day <= 20) {
                        constellation = ResourceManager.getInstance().getString(R.string.taurus);// 金牛座
                    } else {
                        constellation = ResourceManager.getInstance().getString(R.string.gemini);// 双子座
                    }
                    break;
                case 6:
                    if (day <= 21) {
                        constellation = ResourceManager.getInstance().getString(R.string.gemini);// 双子座
                    } else {
                        constellation = ResourceManager.getInstance().getString(R.string.cancer);// 巨蟹座
                    }
                    break;
                case 7:
                    if (day <= 22) {
                        constellation = ResourceManager.getInstance().getString(R.string.cancer);// 巨蟹座
                    } else {
                        constellation = ResourceManager.getInstance().getString(R.string.leo);// 狮子座
                    }
                    break;
                case 8:
                    if (day <= 22) {
                        constellation = ResourceManager.getInstance().getString(R.string.leo);// 狮子座
                    } else {
                        constellation = ResourceManager.getInstance().getString(R.string.virgo);// 处女座
                    }
                    break;
                case 9:
                    if (day <= 22) {
                        constellation = ResourceManager.getInstance().getString(R.string.virgo);// 处女座
                    } else {
                        constellation = ResourceManager.getInstance().getString(R.string.libra);// 天枰座
                    }
                    break;
                case 10:
                    if (day <= 23) {
                        constellation = ResourceManager.getInstance().getString(R.string.libra);// 天枰座
                    } else {
                        constellation = ResourceManager.getInstance().getString(R.string.scorpio);// 天蝎座
                    }
                    break;
                case 11:
                    if (day <= 21) {
                        constellation = ResourceManager.getInstance().getString(R.string.scorpio);// 天蝎座
                    } else {
                        constellation = ResourceManager.getInstance().getString(R.string.sagittarius);// 射手座
                    }
                    break;
                case 12:
                    if (day <= 21) {
                        constellation = ResourceManager.getInstance().getString(R.string.sagittarius);// 射手座
                    } else {
                        constellation = ResourceManager.getInstance().getString(R.string.capricornus);// 摩羯座
                    }
                    break;
                default:
                    break;
            }
        }

        return constellation;
    }

    /**
     * A fid of 0 means no clan, so it never matches, even when this user's fid is also 0.
     */
    public boolean isInClan(int fid) {
        if (fid == 0) {
            return false;
        }
        return this.fid == fid;
    }

    /**
     * True only for the value 1; any other server value counts as not noble, and isVip treats
     * mIsVip the same way.
     */
    public boolean isNoble() {
        return isNoble == 1;
    }

    public boolean isVip() {
        return mIsVip == 1;
    }

    /**
     * Appends "_medium" to the stored image URL. Null, empty and facebook.com URLs come back
     * unchanged without the size suffix.
     */
    public String getMiddleHeadImg() {
        if (headImg == null || headImg.equals("") || headImg.contains("facebook.com")) {
            return headImg;
        }

        return headImg + "_medium";
    }

    /**
     * Same rule as getMiddleHeadImg with the "_small" suffix.
     */
    public String getSmallHeadImg() {
        if (headImg == null || headImg.equals("") || headImg.contains("facebook.com")) {
            return headImg;
        }

        return headImg + "_small";
    }

    /**
     * Parses a comma-separated list into a new array and returns it without storing it in
     * recentMedals: "3,7,12" gives {3,7,12}. Empty input, or any part that is not a plain integer
     * such as " 7" or "x", gives null.
     */
    public int[] setRecentMedals(String ms) {
        if (TextUtils.isEmpty(ms)) {
            return null;
        }

        try {
            String[] ss = ms.split(",");
            int[] medals = new int[ss.length];
            for (int i = 0; i < ss.length; i++) {
                medals[i] = Integer.valueOf(ss[i]);
            }
            return medals;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (PatternSyntaxException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reverse of setRecentMedals: each medal is written after a comma and the leading comma is
     * then removed, so {3,7,12} gives "3,7,12". Null or an empty array gives "".
     */
    public String getRecentMedals() {
        if (recentMedals == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for (int medal : recentMedals) {
            sb.append(",");
            sb.append(medal);
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(0);
        }

        return sb.toString();
    }

    /**
     * Rich level i uses the drawable treasure_xl_(i-1), so level 1 is treasure_xl_0; levels 0 and
     * below use the base treasure_xl drawable.
     */
    public static int getRichLvResIdXL(int i) {
        if (i <= 0) {
            return R.drawable.treasure_xl;
        }

        return ResourceHelper.getDrawableId("treasure_xl_" + (i - 1));
    }

    /**
     * Same mapping with the treasure_m names and the base treasure_m drawable.
     */
    public static int getRichLvResIdM(int i) {
        if (i <= 0) {
            return R.drawable.treasure_m;
        }

        return ResourceHelper.getDrawableId("treasure_m_" + (i - 1));
    }

    /**
     * Same mapping with the treasure_s names, except that levels 0 and below return 0 instead of a
     * drawable id.
     */
    public static int getRichLvResIdS(int i) {
        if (i <= 0) {
            return 0;
        }

        return ResourceHelper.getDrawableId("treasure_s_" + (i - 1));
    }

    /**
     * Serializable so it can be stored with a serialized UserInfo through mRadioInfo.
     */
    public static class RadioInfo implements Serializable {

        public String title;
        public String nick;
        public String headImg;

        public int tagId;
        public int anchorid; // 主播uid
        public String tagName;
        public int sex;
    }

    /**
     * Serializable so it can be stored with a serialized UserInfo through mKTVInfo.
     */
    public static class KTVInfo implements Serializable {

        public String mRname; // 房间名字
        public String mTitle;
        public String mInItro; // 房间介绍
        public String mPicUrl; // 房间大图
        public int mType; // 房间类型：0未知1KTV，2Radio
        public int mOwner;
        public String mBulletin;
        public int mTotal;

        public int mRid; // 房间号（点歌 唱歌用）
    }

    /**
     * Holds a player's spy-game role in spyRole as one of the constants below.
     */
    public static class GameInfo implements Serializable {

        public static final int NONE = 0;
        public static final int CIVILIAN = 1; // 平民
        public static final int SPY = 2; // 卧底


        public static final int OTHER = 9999; // 等待其他玩家 进入房间时误IDLE IDLE有时间限制

        public int spyRole;

    }
}
