// Stands in for the game room natives of libproto-jni (JNI.pack.GRoomJNI): to GameServer.
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A Robolectric shadow that hands each GRoomJNI native on to a static call of GameServer, except
 * getMyUid and sendGift, which go to RoomServer, and the emptied static initializer, which loads
 * nothing.
 */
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
    protected static String getUserInfo(int uid) {
        return GameServer.userInfo(uid);
    }

    @Implementation
    protected static boolean vote(int uid) {
        return GameServer.vote(uid);
    }

    @Implementation
    protected static boolean cancelReady() {
        return GameServer.cancelReady();
    }

    @Implementation
    protected static boolean changeRoomType(int type) {
        return GameServer.changeRoomType(type);
    }

    @Implementation
    protected static boolean createRoom(String host, String deviceId, int uid, String token, String nick, String avatar) {
        return GameServer.create(host, deviceId, uid, token, nick, avatar);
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
    protected static boolean joinRoom(String host, String deviceId, int uid, String token, String nick, String avatar, int roomId) {
        return GameServer.join(host, deviceId, uid, token, nick, avatar, roomId);
    }

    @Implementation
    protected static boolean kickUser(int uid) {
        return GameServer.kick(uid);
    }

    @Implementation
    protected static boolean leaveRoom() {
        return GameServer.leave();
    }

    @Implementation
    protected static boolean sendGift(int giftId, int price, String giftImage, String giftName, String resourceIdx, int num, int toUid, String token, String sendKey) {
        return RoomServer.notServed("GRoomJNI.sendGift");
    }

    @Implementation
    protected static boolean sendText(int toUid, String text) {
        return GameServer.sendText(toUid, text);
    }

    @Implementation
    protected static void setExcludeRoom(int roomId) {
        GameServer.setExclude(roomId);
    }

    @Implementation
    protected static void setProper(String key, String value) {
        GameServer.setProper(key, value);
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
