/*
 * Bridges a native group-room session to Java models. Private native getters return JSON text,
 * which the fetch methods turn into GRoomInfo, GRoomUserInfo or a list of uids with Gson,
 * answering null when the native side returns nothing. The public natives are called directly.
 * pushUserProperties gathers the current user's profile, avatar and game statistics and hands them
 * to native code as string key/value pairs through setProper, one call per key.
 */
package JNI.pack;

import android.util.Log;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.GRoomInfo;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.GRoomJoinManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GRoomJNI {

    private static native String getPlayerList();

    private static native String getRoomInfo();

    private static native String getUserInfo(int uid);

    private static native boolean vote(int uid);

    public static native boolean cancelReady();

    public static native boolean changeRoomType(int type);

    public static native boolean createRoom(String host, String deviceId, int uid, String token, String nick, String avatar);

    public static native boolean gameReady();

    public static native boolean getDynamicKey();

    public static native int getMyUid();

    public static native int getState();

    public static native boolean joinRoom(String host, String deviceId, int uid, String token, String nick, String avatar, int roomId);

    public static native boolean kickUser(int uid);

    public static native boolean leaveRoom();

    public static native boolean sendGift(int giftId, int price, String giftImage, String giftName, String resourceIdx, int num, int toUid, String token, String sendKey);

    public static native boolean sendText(int toUid, String text);

    public static native void setExcludeRoom(int roomId);

    public static native void setProper(String key, String value);

    public static native void setPropers();

    public static native boolean speakOver();

    /**
     * Logs the target uid under the tag TEST with android.util.Log before forwarding to the
     * private native vote.
     */
    public static boolean castVote(int uid) {
        Log.i("TEST", "voteWrapper " + uid);
        return vote(uid);
    }

    /**
     * Logs the raw JSON before checking it, so empty replies are logged too. Null or empty text
     * yields null, and malformed JSON is not caught, so a Gson exception reaches the caller.
     */
    public static GRoomInfo fetchGRoomInfo() {
        String roomInfo = getRoomInfo();
        AppLogger.info("GRoomJni", "getGRoomInfo:" + roomInfo);
        Gson beanSerializer = new Gson();
        if (roomInfo == null || roomInfo.equals("")) {
            return null;
        }
        return beanSerializer.fromJson(roomInfo, GRoomInfo.class);
    }

    /**
     * Reads the list field of the native JSON object and parses it as integers, e.g.
     * {"list":[5,9]} gives [5, 9]. Only JSONException, such as a missing list field, is caught and
     * turned into null; a Gson parse failure is not caught.
     */
    public static List<Integer> fetchPlayerUids() {
        String playerList;
        List<Integer> list;
        List<Integer> list2;
        Gson beanSerializer = new Gson();
        try {
            playerList = getPlayerList();
            list = (List) beanSerializer.fromJson(new JSONObject(playerList).getString("list"), new TypeToken<List<Integer>>() {
            }.getType());
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            list2 = null;
        }
        return list2;
    }

    /**
     * A uid of 0 returns null without calling native code. A parsed user whose uid is 0 is also
     * treated as absent, so callers get either null or a user with a nonzero uid.
     */
    public static GRoomUserInfo fetchGRoomUserInfo(int uid) {
        GRoomUserInfo gRoomUserInfo = null;
        if (uid == 0) {
            return null;
        }
        String userInfo = getUserInfo(uid);
        AppLogger.info("GRoomJni", "getGUserInfo:uid=" + uid + "=======" + userInfo);
        Gson beanSerializer = new Gson();
        if (userInfo == null || userInfo.equals("")) {
            return null;
        }
        gRoomUserInfo = beanSerializer.fromJson(userInfo, GRoomUserInfo.class);
        if (gRoomUserInfo == null || gRoomUserInfo.getUid() == 0) {
            return null;
        }
        return gRoomUserInfo;
    }

    /**
     * Keys are sent in a fixed order, one native call each, with numbers converted by
     * String.valueOf. richLv is included only when ApiConfig.isSpecialChannel() is true.
     */
    public static void pushUserProperties(UserInfo userInfo, boolean reconnect) {
        setProper("cplatform", "android");
        setProper("cversion", AppUtils.getVersionName(HSingApplication.getInstance()));
        setProper("sex", String.valueOf(userInfo.sex));
        setProper("singerLv", String.valueOf(userInfo.singerLv));
        setProper("singerTitleLv", String.valueOf(userInfo.singerTitleLv));
        setProper("identity", String.valueOf(userInfo.mIdentity));
        setProper("zone", String.valueOf(userInfo.zone));
        setProper("fansNum", String.valueOf(userInfo.fansNum));
        setProper("sign", String.valueOf(userInfo.sign));
        setProper("app", ApiConfig.appName);
        setProper("isVip", String.valueOf(userInfo.mIsVip));
        setProper("vipLevel", String.valueOf(userInfo.mVipLevel));
        if (ApiConfig.isSpecialChannel()) {
            setProper("richLv", String.valueOf(userInfo.richLv));
        }
        // Avatar data comes from AvatarManager first. Only when that has nothing and the user is
        // the local one (uid equal to getMyUid) is the JSON saved under key_avatar_my_info parsed
        // instead. A parse failure is printed and leaves avatarInfo null, which skips the avatar
        // keys below.
        AvatarUserInfo avatarInfo = AvatarManager.getUserInfo(userInfo.uid);
        if (avatarInfo == null) {
            if (userInfo.uid == getMyUid()) {
                String avatarJson = AppPreferences.getInstance().getString("key_avatar_my_info", null);
                if (avatarJson != null) {
                    try {
                        avatarInfo = AvatarUserInfo.parseFromJson(avatarJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Avatar keys are sent only for avatars marked to show.
        if (avatarInfo != null && avatarInfo.isShowAvatar()) {
            ArrayList<Integer> dress = avatarInfo.getDress();
            StringBuilder sb = new StringBuilder();
            // Joins the dress ids with commas, then drops the trailing comma: [3, 7, 12] becomes
            // "3,7,12". With a null or empty list nothing is appended, and dress is sent as an
            // empty string.
            if (dress != null && dress.size() > 0) {
                Iterator<Integer> it = dress.iterator();
                while (it.hasNext()) {
                    sb.append(it.next());
                    sb.append(",");
                }
                sb.deleteCharAt(sb.length() - 1);
            }
            setProper("dress", sb.toString());
            setProper("av_gender", String.valueOf(avatarInfo.getGender()));
            setProper("av_sign", avatarInfo.getSign());
        }
        // Only the first entry of recentMedals is sent; a null or empty array sends no medal key.
        if (userInfo.recentMedals != null && userInfo.recentMedals.length > 0) {
            setProper("medal", String.valueOf(userInfo.recentMedals[0]));
        }
        setProper("fid", String.valueOf(userInfo.fid));
        setProper("familyName", userInfo.familyName);
        setProper("avatar", userInfo.headImg);
        GRoomUserInfo userInfo4 = GRoomJoinManager.getInstance().getUserInfo();
        // Game stats are sent only when GRoomJoinManager holds a user. focusValue is sent even
        // when gameInfo is null.
        if (userInfo4 != null) {
            GRoomUserInfo.GameInfo gameInfo = userInfo4.getGameInfo();
            if (gameInfo != null) {
                setProper("gameTotal", String.valueOf(gameInfo.mTotal));
                setProper("gameWin", String.valueOf(gameInfo.mWin));
                setProper("gameLose", String.valueOf(gameInfo.mLose));
                setProper("gameRunaway", String.valueOf(gameInfo.mRunaway));
                setProper("gameFlower", String.valueOf(gameInfo.mFlower));
            }
            setProper("focusValue", String.valueOf(userInfo4.getPropers().getFocusValue()));
        }
    }
}
