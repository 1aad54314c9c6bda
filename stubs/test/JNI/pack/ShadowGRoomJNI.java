// Stands in for the game room natives of libproto-jni (JNI.pack.GRoomJNI): to GameServer.
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GRoomJNI.class, isInAndroidSdk = false)
public class ShadowGRoomJNI {

    @Implementation
    protected static void __staticInitializer__() {
        // the library is ProtoInterface's
    }

    @Implementation
    protected static String getPlayerList() {
        return GameServer.playerList();
    }

    @Implementation
    protected static String getRoomInfo() {
        return GameServer.roomInfo();
    }

    @Implementation
    protected static String getUserInfo(int i) {
        return GameServer.userInfo(i);
    }

    @Implementation
    protected static boolean vote(int i) {
        return GameServer.vote(i);
    }

    @Implementation
    protected static boolean cancelReady() {
        return GameServer.cancelReady();
    }

    @Implementation
    protected static boolean changeRoomType(int i) {
        return GameServer.changeRoomType(i);
    }

    @Implementation
    protected static boolean createRoom(String str, String str2, int i, String str3, String str4, String str5) {
        return GameServer.create(str, str2, i, str3, str4, str5);
    }

    @Implementation
    protected static boolean gameReady() {
        return GameServer.ready();
    }

    @Implementation
    protected static boolean getDynamicKey() {
        return GameServer.dynamicKey();
    }

    @Implementation
    protected static int getMyUid() {
        return RoomServer.myUid();
    }

    @Implementation
    protected static int getState() {
        return GameServer.state();
    }

    @Implementation
    protected static boolean joinRoom(String str, String str2, int i, String str3, String str4, String str5, int i2) {
        return GameServer.join(str, str2, i, str3, str4, str5, i2);
    }

    @Implementation
    protected static boolean kickUser(int i) {
        return GameServer.kick(i);
    }

    @Implementation
    protected static boolean leaveRoom() {
        return GameServer.leave();
    }

    @Implementation
    protected static boolean sendGift(int i, int i2, String str, String str2, String str3, int i3, int i4, String str4, String str5) {
        return RoomServer.notServed("GRoomJNI.sendGift");
    }

    @Implementation
    protected static boolean sendText(int i, String str) {
        return GameServer.sendText(i, str);
    }

    @Implementation
    protected static void setExcludeRoom(int i) {
        GameServer.setExclude(i);
    }

    @Implementation
    protected static void setProper(String str, String str2) {
        GameServer.setProper(str, str2);
    }

    @Implementation
    protected static void setPropers() {
        GameServer.setPropers();
    }

    @Implementation
    protected static boolean speakOver() {
        return GameServer.speakOver();
    }
}
