// Stands in for the song-queue natives of libproto-jni (JNI.pack.KMicJNI): to MicServer; no voice
// data arrives, and the other commands answer "not queued".
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = KMicJNI.class, isInAndroidSdk = false)
public class ShadowKMicJNI {

    @Implementation
    protected static void __staticInitializer__() {
        // the real block only builds a Gson; the library is ProtoInterface's
    }

    @Implementation
    protected static String getItem(int itemId) {
        return MicServer.item(itemId);
    }

    @Implementation
    protected static String getItemList() {
        return MicServer.itemList();
    }

    @Implementation
    protected static String getPKItems() {
        return MicServer.pkItems();
    }

    @Implementation
    protected static boolean changeOrder(int itemId, int i2) {
        return RoomServer.notServed("KMicJNI.changeOrder");
    }

    @Implementation
    protected static boolean clear() {
        return RoomServer.notServed("KMicJNI.clear");
    }

    @Implementation
    protected static int getCreator(int i) {
        return MicServer.creator(i);
    }

    @Implementation
    protected static int getCurItemId() {
        return MicServer.curItemId();
    }

    @Implementation
    protected static int getHostVoiceData(byte[] packet, int[] stamp, int hostId) {
        return 0;
    }

    @Implementation
    protected static int getPKStatus() {
        return MicServer.pkStatus();
    }

    @Implementation
    protected static int getVoiceData(byte[] packet, int[] stamp) {
        return 0;
    }

    @Implementation
    protected static boolean joinQueue(int musicId, int video, String songName, String lyricUrl, int seconds) {
        return MicServer.joinQueue(musicId, video, songName, lyricUrl, seconds);
    }

    @Implementation
    protected static int preSendGift() {
        return MicServer.preSendGift();
    }

    @Implementation
    protected static boolean removeItem(int itemId, int queueId) {
        return MicServer.removeItem(itemId, queueId);
    }

    @Implementation
    protected static int setJitterGap(float msecond, int hostId) {
        return 0;
    }

    @Implementation
    protected static boolean start(int i) {
        return i == 0 ? MicServer.startPK(0) : RoomServer.notServed("KMicJNI.start");
    }

    @Implementation
    protected static boolean stop(int i) {
        return RoomServer.notServed("KMicJNI.stop");
    }

    @Implementation
    protected static boolean syncList() {
        return MicServer.syncList();
    }
}
