/*
 * Exposes a native room session to Java. Many public natives are called directly, while private
 * natives that return JSON are wrapped by fetch methods that parse with Gson. The black, lock, VIP
 * and admin list fetchers read the users field, and fetchMicList reads mics; any exception on the
 * way is printed and replaced by a new empty list. Single-object fetchers return null for null or
 * empty text. pushRoomUserProperties sends the user's attributes as string pairs through
 * setProper, and updateAnchor uses it before calling the private modifyAnchor.
 */
package JNI.pack;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.AvatarUserInfo;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.KRoomInfo;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.AppUtils;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.KRoomHandler;
import com.quavovo.hsing.utils.ApiConfig;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class KRoomJNI {
    private static native String getAdminList();

    public static native boolean getAnchorList();

    public static native int getBitRate();

    private static native String getBlackList();

    public static native boolean getDynamicKey();

    public static native boolean getGiftMoneyUrl(String[] gmids);

    public static native boolean getGlobalGift();

    private static native String getLockList();

    private static native String getMicList();

    public static native boolean getMicReqList();

    public static native boolean getMultiMicReqList();

    public static native int getMyUid();

    private static native String getOwner();

    public static native String getReportContent();

    private static native String getRoomInfo();

    public static native int getTimeGap();

    private static native String getUserInfo(int uid);

    private static native String getUserList();

    public static native void getUserListMore(int start, int num);

    public static native int getUserNum();

    private static native String getVIPList();

    public static native boolean hiddenCountry(int hidden);

    private static native boolean modifyAnchor(int action, int uid, int role, String nick, String name);

    public static native int mute(boolean z);

    public static native boolean openBox();

    public static native int sendGift(int giftId, String resourceIdx, String resourceUrl, int price, String giftUrl, String giftName, int num, int toUid, int toRole, String toNick, String toName, String ticket, String sendKey, String sessionId);

    public static native boolean sendNotify(int i, int opcode);

    public static native boolean sendText(int toUid, String text, String extra);

    public static native void setProper(String key, String value);

    public static native void setPropers();

    public static native boolean setRole(int uid, int role);

    public static native boolean switchMultiMic(int uid, int on);

    public static native boolean switchPK(int on);

    public static native boolean switchRoomHost(int on);

    public static native boolean callLive();

    public static native boolean callMultiLive();

    public static native boolean changeMicControl(String micControl);

    public static native boolean changeMicLimit(String micLimit);

    public static native boolean changeRoomName(String name);

    public static native boolean changeRoomType(int type, String password);

    public static native boolean closeLive();

    public static native boolean closeMultiLive();

    public static native boolean confirmLive(int accept, int uid);

    public static native boolean confirmMultiLive(int accept, int uid);

    public static native boolean createLive(int tagId, String tagName, String title);

    public static native boolean createMic(int i);

    public static native boolean dropMic(int uid);

    public static native boolean finishLive();

    public static native void joinRoom(String host, int uid, String token, String nick, String avatar, int roomId, String password, boolean reconnect);

    public static native boolean kickUser(int uid, int minutes, String reason);

    public static native boolean leaveRoom();

    public static native boolean changeLiveMode(int multi);

    public static native boolean changeMyInfo(int i, String str, String str2, int i2);

    public static native boolean changeRoomInfo(String intro, String bulletin, int which);

    /**
     * getBlackList is called inside the try, so a failure there, a missing users field and
     * malformed JSON all end in the empty list rather than an exception.
     */
    public static List<KRoomUserInfo> fetchBlackList() {
        List list;
        Gson beanSerializer = new Gson();
        ArrayList arrayList = new ArrayList();
        try {
            list = (List) beanSerializer.fromJson(new JSONObject(getBlackList()).getString("users"), new TypeToken<List<KRoomUserInfo>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            list = arrayList;
        }
        return list;
    }

    /**
     * Same pattern as fetchBlackList, reading the users field of the lock list.
     */
    public static List<KRoomUserInfo> fetchLockList() {
        List list;
        Gson beanSerializer = new Gson();
        ArrayList arrayList = new ArrayList();
        try {
            list = (List) beanSerializer.fromJson(new JSONObject(getLockList()).getString("users"), new TypeToken<List<KRoomUserInfo>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            list = arrayList;
        }
        return list;
    }

    /**
     * Parses the mics field as a list of integers, e.g. {"mics":[101,102]} gives [101, 102]; on
     * any failure an empty list is returned.
     */
    public static List<Integer> fetchMicList() {
        List arrayList;
        Gson beanSerializer = new Gson();
        List arrayList2 = new ArrayList();
        try {
            arrayList = (List) beanSerializer.fromJson(new JSONObject(getMicList()).getString("mics"), new TypeToken<List<Integer>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            arrayList = arrayList2;
        }
        return arrayList;
    }

    /**
     * Unlike the list fetchers, nothing is caught here. Null or empty text gives null, but
     * malformed JSON lets the Gson exception reach the caller.
     */
    public static KRoomUserInfo fetchOwnerInfo() {
        String owner = getOwner();
        Gson beanSerializer = new Gson();
        if (owner == null || owner.equals("")) {
            return null;
        }
        return beanSerializer.fromJson(owner, KRoomUserInfo.class);
    }

    /**
     * The raw text is logged before the empty check. It follows the same null and exception rules
     * as fetchOwnerInfo, and KMicJNI calls this to read the room's pk property.
     */
    public static KRoomInfo fetchKRoomInfo() {
        String roomInfo = getRoomInfo();
        AppLogger.info("KroomJni", "getKRoomInfo : " + roomInfo);
        Gson beanSerializer = new Gson();
        if (roomInfo == null || roomInfo.equals("")) {
            return null;
        }
        return beanSerializer.fromJson(roomInfo, KRoomInfo.class);
    }

    /**
     * Logs the raw VIP text before parsing; failures give an empty list.
     */
    public static List<KRoomUserInfo> fetchVipList() {
        List list;
        Gson beanSerializer = new Gson();
        ArrayList arrayList = new ArrayList();
        try {
            String vIPList = getVIPList();
            AppLogger.info("KroomJni", "vipList:" + vIPList);
            list = (List) beanSerializer.fromJson(new JSONObject(vIPList).getString("users"), new TypeToken<List<KRoomUserInfo>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            list = arrayList;
        }
        return list;
    }

    /**
     * Logs the raw admin text before parsing, with the same empty-list fallback.
     */
    public static List<KRoomUserInfo> fetchAdminList() {
        List list;
        Gson beanSerializer = new Gson();
        ArrayList arrayList = new ArrayList();
        try {
            String adminList = getAdminList();
            AppLogger.info("KroomJni", "adminList:" + adminList);
            list = (List) beanSerializer.fromJson(new JSONObject(adminList).getString("users"), new TypeToken<List<KRoomUserInfo>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            list = arrayList;
        }
        return list;
    }

    /**
     * Unlike the group-room version, a uid of 0 is still passed to native code. A parsed user
     * whose uid is 0 is discarded. If Gson throws, kRoomUserInfo was never assigned, so the catch
     * also returns null; the only non-null result is a user with a nonzero uid.
     */
    public static KRoomUserInfo fetchKRoomUserInfo(int uid) {
        KRoomUserInfo kRoomUserInfo = null;
        String userInfo = getUserInfo(uid);
        AppLogger.info("KroomJni", "getKUserInfo uid=" + uid + " : " + userInfo);
        Gson beanSerializer = new Gson();
        if (userInfo == null || userInfo.equals("")) {
            return null;
        }
        try {
            kRoomUserInfo = beanSerializer.fromJson(userInfo, KRoomUserInfo.class);
            if (kRoomUserInfo == null || kRoomUserInfo.getUid() == 0) {
                return null;
            }
            return kRoomUserInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return kRoomUserInfo;
        }
    }

    /**
     * Fetches fresh room info and lets it initialise itself from the given KRoom. When native code
     * has no room info, the KRoom is not used and null is returned.
     */
    public static KRoomInfo attachRoomInfo(KRoom kRoom) {
        KRoomInfo fetchKRoomInfo = fetchKRoomInfo();
        if (fetchKRoomInfo != null) {
            fetchKRoomInfo.initKRoomInfo(kRoom);
        }
        return fetchKRoomInfo;
    }

    /**
     * Sends the current user's attributes to native code one key at a time. Compared with the
     * group-room version, it adds live_version, video, reconnect, familyRole, is_noble and
     * nb_type. It sends "live" only for anchors (USER_ANCHOR).
     */
    public static void pushRoomUserProperties(UserInfo userInfo, boolean reconnect) {
        // live_version and video are always sent as "1", whatever the user.
        setProper("live_version", "1");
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
        setProper("video", "1");
        if (userInfo.mAnchor == UserInfo.USER_ANCHOR) {
            setProper("live", "1");
        }
        // The boolean becomes "1" or "0"; this is the only use of reconnect in the method.
        setProper("reconnect", reconnect ? "1" : "0");
        if (ApiConfig.isSpecialChannel()) {
            setProper("richLv", String.valueOf(userInfo.richLv));
        }
        // Avatar data comes from AvatarManager first, then, only for the local uid, from the JSON
        // stored under key_avatar_my_info. A parse failure leaves avatarInfo null and skips the
        // avatar keys.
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
        if (avatarInfo != null && avatarInfo.isShowAvatar()) {
            ArrayList<Integer> dress = avatarInfo.getDress();
            StringBuilder sb = new StringBuilder();
            // Comma-joins the dress ids and removes the final comma, so [4, 9] becomes "4,9"; a
            // null or empty list sends dress as an empty string.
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
        // Only the first recent medal is sent, and only when the array is non-null and non-empty.
        if (userInfo.recentMedals != null && userInfo.recentMedals.length > 0) {
            setProper("medal", String.valueOf(userInfo.recentMedals[0]));
        }
        setProper("fid", String.valueOf(userInfo.fid));
        setProper("familyName", userInfo.familyName);
        // familyRole depends on the room held by KRoomHandler. If the room's fid matches the
        // user's, the user's familyRole is sent; if it differs, -1 is sent, so room fid 42 and
        // user fid 7 send "-1". With no room the key is not sent at all.
        KRoom room = KRoomHandler.getInstance().getRoom();
        if (room != null) {
            if (room.getFid() == userInfo.fid) {
                setProper("familyRole", String.valueOf(userInfo.familyRole));
            } else {
                setProper("familyRole", String.valueOf(-1));
            }
        }
        setProper("avatar", userInfo.headImg);
        setProper("is_noble", String.valueOf(userInfo.isNoble));
        setProper("nb_type", String.valueOf(userInfo.nb_type));
    }

    /**
     * For action 1, the user's attributes are pushed through setProper before modifyAnchor runs,
     * so they are already set when the native call is made. Without a UserInfo, only the avatar
     * from the user's propers is set. Other actions send no properties. The uid, role, nick and
     * name always come from the KRoomUserInfo.
     */
    public static boolean updateAnchor(int action, KRoomUserInfo user) {
        if (action == 1) {
            UserInfo userInfo = user.getUserInfo();
            if (userInfo != null) {
                pushRoomUserProperties(userInfo, false);
            } else {
                setProper("avatar", user.getPropers().getAvatar());
            }
        }
        return modifyAnchor(action, user.getUid(), user.getRole(), user.getNick(), user.getName());
    }
}
