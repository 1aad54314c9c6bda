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
    protected static boolean getGiftMoneyUrl(String[] strArr) {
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
    protected static String getUserInfo(int i) {
        return RoomServer.kUserInfo(i);
    }

    @Implementation
    protected static String getUserList() {
        return RoomServer.kUserList();
    }

    @Implementation
    protected static void getUserListMore(int i, int i2) {
        RoomServer.kUserListMore(i, i2);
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
    protected static boolean hiddenCountry(int i) {
        return RoomServer.notServed("KRoomJNI.hiddenCountry");
    }

    @Implementation
    protected static boolean modifyAnchor(int i, int i2, int i3, String str, String str2) {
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
    protected static int sendGift(int i, String str, String str2, int i2, String str3, String str4, int i3, int i4, int i5, String str5, String str6, String str7, String str8, String str9) {
        return RoomGiftServer.sendGift(i, i3, i4, str8, str9);
    }

    @Implementation
    protected static boolean sendNotify(int i, int i2) {
        return RoomServer.notServed("KRoomJNI.sendNotify");
    }

    @Implementation
    protected static boolean sendText(int i, String str, String str2) {
        return RoomInfoServer.barragePaid(str2) && RoomServer.kSendText(i, str, str2);
    }

    @Implementation
    protected static void setProper(String str, String str2) {
        RoomServer.kSetProper(str, str2);
    }

    @Implementation
    protected static void setPropers() {
        RoomServer.kSetPropers();
    }

    @Implementation
    protected static boolean setRole(int i, int i2) {
        return RoomServer.kSetRole(i, i2);
    }

    @Implementation
    protected static boolean switchMultiMic(int i, int i2) {
        return RoomServer.notServed("KRoomJNI.switchMultiMic");
    }

    @Implementation
    protected static boolean switchPK(int i) {
        return MicServer.switchPK(i);
    }

    @Implementation
    protected static boolean switchRoomHost(int i) {
        return RoomInfoServer.switchRoomHost(i);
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
    protected static boolean changeMicControl(String str) {
        return RoomInfoServer.changeMicControl(str);
    }

    @Implementation
    protected static boolean changeMicLimit(String str) {
        return RoomInfoServer.changeMicLimit(str);
    }

    @Implementation
    protected static boolean changeRoomName(String str) {
        return RoomInfoServer.changeRoomName(str);
    }

    @Implementation
    protected static boolean changeRoomType(int i, String str) {
        return RoomInfoServer.changeRoomType(i, str);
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
    protected static boolean confirmLive(int i, int i2) {
        return RoomServer.notServed("KRoomJNI.confirmLive");
    }

    @Implementation
    protected static boolean confirmMultiLive(int i, int i2) {
        return RoomServer.kConfirmSeat(i, i2);
    }

    @Implementation
    protected static boolean createLive(int i, String str, String str2) {
        return RadioServer.createLive(i, str, str2);
    }

    @Implementation
    protected static boolean createMic(int i) {
        return RoomServer.notServed("KRoomJNI.createMic");
    }

    @Implementation
    protected static boolean dropMic(int i) {
        return RoomServer.notServed("KRoomJNI.dropMic");
    }

    @Implementation
    protected static boolean finishLive() {
        return RadioServer.closeLive();
    }

    @Implementation
    protected static void joinRoom(String str, int i, String str2, String str3, String str4, int i2, String str5, boolean z) {
        RoomServer.kJoin(str, i, str2, str3, str4, i2, str5, z);
    }

    @Implementation
    protected static boolean kickUser(int i, int i2, String str) {
        return RoomServer.kKick(i, i2, str);
    }

    @Implementation
    protected static boolean leaveRoom() {
        return RoomServer.kLeave();
    }

    @Implementation
    protected static boolean changeLiveMode(int i) {
        return RoomServer.notServed("KRoomJNI.changeLiveMode");
    }

    @Implementation
    protected static boolean changeRoomInfo(String str, String str2, int i) {
        return RoomInfoServer.changeRoomInfo(str, str2, i);
    }
}
