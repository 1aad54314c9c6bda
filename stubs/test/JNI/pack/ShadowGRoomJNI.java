// Stands in for the group game room natives of libproto-jni (JNI.pack.GRoomJNI) under
// Robolectric: create/join/leave/chat and the getters go to the in-JVM room stand-in (RoomServer),
// which answers with callback_type 19 lines. Game moves (ready, vote, speak, kick, gifts) are not
// served and answer "not queued".
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GRoomJNI.class, isInAndroidSdk = false)
public class ShadowGRoomJNI {

    @Implementation
    protected static void __staticInitializer__() {
        // GRoomJNI loads no library itself (ProtoInterface does); nothing to skip beyond that
    }

    @Implementation
    protected static String getPlayerList() {
        return RoomServer.gPlayerList();
    }

    @Implementation
    protected static String getRoomInfo() {
        return RoomServer.gRoomInfo();
    }

    @Implementation
    protected static String getUserInfo(int i) {
        return RoomServer.gUserInfo(i);
    }

    @Implementation
    protected static boolean vote(int i) {
        return RoomServer.notServed("GRoomJNI.vote");
    }

    @Implementation
    protected static boolean cancelReady() {
        return RoomServer.notServed("GRoomJNI.cancelReady");
    }

    @Implementation
    protected static boolean changeRoomType(int i) {
        return RoomServer.notServed("GRoomJNI.changeRoomType");
    }

    @Implementation
    protected static boolean createRoom(String str, String str2, int i, String str3, String str4, String str5) {
        return RoomServer.gCreate(str, str2, i, str3, str4, str5);
    }

    @Implementation
    protected static boolean gameReady() {
        return RoomServer.notServed("GRoomJNI.gameReady");
    }

    @Implementation
    protected static boolean getDynamicKey() {
        return RoomServer.notServed("GRoomJNI.getDynamicKey");
    }

    @Implementation
    protected static int getMyUid() {
        return RoomServer.myUid();
    }

    @Implementation
    protected static int getState() {
        return RoomServer.gState();
    }

    @Implementation
    protected static boolean joinRoom(String str, String str2, int i, String str3, String str4, String str5, int i2) {
        return RoomServer.gJoin(str, str2, i, str3, str4, str5, i2);
    }

    @Implementation
    protected static boolean kickUser(int i) {
        return RoomServer.notServed("GRoomJNI.kickUser");
    }

    @Implementation
    protected static boolean leaveRoom() {
        return RoomServer.gLeave();
    }

    @Implementation
    protected static boolean sendGift(int i, int i2, String str, String str2, String str3, int i3, int i4, String str4, String str5) {
        return RoomServer.notServed("GRoomJNI.sendGift");
    }

    @Implementation
    protected static boolean sendText(int i, String str) {
        return RoomServer.gSendText(i, str);
    }

    @Implementation
    protected static void setExcludeRoom(int i) {
        // the stand-in has one client, so there is no other room to match it to
    }

    @Implementation
    protected static void setProper(String str, String str2) {
        RoomServer.gSetProper(str, str2);
    }

    @Implementation
    protected static void setPropers() {
        RoomServer.gSetPropers();
    }

    @Implementation
    protected static boolean speakOver() {
        return RoomServer.notServed("GRoomJNI.speakOver");
    }
}
