// Stands in for the K room natives of libproto-jni (JNI.pack.KRoomJNI): to RoomServer (settings to
// RoomInfoServer); commands it does not serve answer "not queued".
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = KRoomJNI.class, isInAndroidSdk = false)
public class ShadowKRoomJNI {

    @Implementation
    protected static void __staticInitializer__() {
        // the library is ProtoInterface's
    }

    @Implementation
    protected static String getAdminList() {
        return RoomServer.kRoleList("admins");
    }

    @Implementation
    protected static int getBitRate() {
        return 0;
    }

    @Implementation
    protected static String getBlackList() {
        return RoomServer.kRoleList("blacks");
    }

    @Implementation
    protected static boolean getDynamicKey() {
        return RoomServer.kDynamicKey();
    }

    @Implementation
    protected static boolean getGiftMoneyUrl(String[] gmids) {
        return RoomServer.notServed("KRoomJNI.getGiftMoneyUrl");
    }

    @Implementation
    protected static String getLockList() {
        return RoomServer.kRoleList("locks");
    }

    @Implementation
    protected static String getMicList() {
        return RoomServer.kMicList();
    }

    @Implementation
    protected static boolean getMicReqList() {
        return RoomServer.notServed("KRoomJNI.getMicReqList");
    }

    @Implementation
    protected static boolean getMultiMicReqList() {
        return RoomServer.notServed("KRoomJNI.getMultiMicReqList");
    }

    @Implementation
    protected static int getMyUid() {
        return RoomServer.myUid();
    }

    @Implementation
    protected static String getOwner() {
        return RoomServer.kOwner();
    }

    @Implementation
    protected static String getRoomInfo() {
        return RoomServer.kRoomInfo();
    }

    @Implementation
    protected static int getTimeGap() {
        return 0;
    }

    @Implementation
    protected static String getUserInfo(int uid) {
        return RoomServer.kUserInfo(uid);
    }

    @Implementation
    protected static String getUserList() {
        return RoomServer.kUserList();
    }

    @Implementation
    protected static void getUserListMore(int start, int num) {
        RoomServer.kUserListMore(start, num);
    }

    @Implementation
    protected static int getUserNum() {
        return RoomServer.kUserNum();
    }

    @Implementation
    protected static String getVIPList() {
        return RoomServer.kRoleList("vips");
    }

    @Implementation
    protected static boolean hiddenCountry(int hidden) {
        return RoomServer.notServed("KRoomJNI.hiddenCountry");
    }

    @Implementation
    protected static boolean modifyAnchor(int action, int uid, int role, String nick, String name) {
        return RoomServer.notServed("KRoomJNI.modifyAnchor");
    }

    @Implementation
    protected static int mute(boolean z) {
        return RoomServer.inKRoom() ? 0 : -1;
    }

    @Implementation
    protected static boolean openBox() {
        return RoomServer.notServed("KRoomJNI.openBox");
    }

    @Implementation
    protected static int sendGift(int giftId, String resourceIdx, String resourceUrl, int price, String giftUrl, String giftName, int num, int toUid, int toRole, String toNick, String toName, String ticket, String sendKey, String sessionId) {
        return RoomGiftServer.sendGift(giftId, num, toUid, sendKey, sessionId);
    }

    @Implementation
    protected static boolean sendNotify(int i, int opcode) {
        return RoomServer.notServed("KRoomJNI.sendNotify");
    }

    @Implementation
    protected static boolean sendText(int toUid, String text, String extra) {
        return RoomInfoServer.barragePaid(extra) && RoomServer.kSendText(toUid, text, extra);
    }

    @Implementation
    protected static void setProper(String key, String value) {
        RoomServer.kSetProper(key, value);
    }

    @Implementation
    protected static void setPropers() {
        RoomServer.kSetPropers();
    }

    @Implementation
    protected static boolean setRole(int uid, int role) {
        return RoomServer.kSetRole(uid, role);
    }

    @Implementation
    protected static boolean switchMultiMic(int uid, int on) {
        return RoomServer.notServed("KRoomJNI.switchMultiMic");
    }

    @Implementation
    protected static boolean switchPK(int on) {
        return MicServer.switchPK(on);
    }

    @Implementation
    protected static boolean switchRoomHost(int on) {
        return RoomInfoServer.switchRoomHost(on);
    }

    @Implementation
    protected static boolean callLive() {
        return RoomServer.notServed("KRoomJNI.callLive");
    }

    @Implementation
    protected static boolean callMultiLive() {
        return RoomServer.kCallSeat();
    }

    @Implementation
    protected static boolean changeMicControl(String micControl) {
        return RoomInfoServer.changeMicControl(micControl);
    }

    @Implementation
    protected static boolean changeMicLimit(String micLimit) {
        return RoomInfoServer.changeMicLimit(micLimit);
    }

    @Implementation
    protected static boolean changeRoomName(String name) {
        return RoomInfoServer.changeRoomName(name);
    }

    @Implementation
    protected static boolean changeRoomType(int type, String password) {
        return RoomInfoServer.changeRoomType(type, password);
    }

    @Implementation
    protected static boolean closeLive() {
        return RadioServer.closeLive();
    }

    @Implementation
    protected static boolean closeMultiLive() {
        return RoomServer.kLeaveSeat();
    }

    @Implementation
    protected static boolean confirmLive(int accept, int uid) {
        return RoomServer.notServed("KRoomJNI.confirmLive");
    }

    @Implementation
    protected static boolean confirmMultiLive(int accept, int uid) {
        return RoomServer.kConfirmSeat(accept, uid);
    }

    @Implementation
    protected static boolean createLive(int tagId, String tagName, String title) {
        return RadioServer.createLive(tagId, tagName, title);
    }

    @Implementation
    protected static boolean createMic(int i) {
        return RoomServer.notServed("KRoomJNI.createMic");
    }

    @Implementation
    protected static boolean dropMic(int uid) {
        return RoomServer.notServed("KRoomJNI.dropMic");
    }

    @Implementation
    protected static boolean finishLive() {
        return RadioServer.closeLive();
    }

    @Implementation
    protected static void joinRoom(String host, int uid, String token, String nick, String avatar, int roomId, String password, boolean reconnect) {
        RoomServer.kJoin(host, uid, token, nick, avatar, roomId, password, reconnect);
    }

    @Implementation
    protected static boolean kickUser(int uid, int minutes, String reason) {
        return RoomServer.kKick(uid, minutes, reason);
    }

    @Implementation
    protected static boolean leaveRoom() {
        return RoomServer.kLeave();
    }

    @Implementation
    protected static boolean changeLiveMode(int multi) {
        return RoomServer.notServed("KRoomJNI.changeLiveMode");
    }

    @Implementation
    protected static boolean changeRoomInfo(String intro, String bulletin, int which) {
        return RoomInfoServer.changeRoomInfo(intro, bulletin, which);
    }
}
