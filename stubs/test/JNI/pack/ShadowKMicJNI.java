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
    protected static String getItem(int i) {
        return MicServer.item(i);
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
    protected static boolean changeOrder(int i, int i2) {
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
    protected static int getHostVoiceData(byte[] bArr, int[] iArr, int i) {
        return 0;
    }

    @Implementation
    protected static int getPKStatus() {
        return MicServer.pkStatus();
    }

    @Implementation
    protected static int getVoiceData(byte[] bArr, int[] iArr) {
        return 0;
    }

    @Implementation
    protected static boolean joinQueue(int i, int i2, String str, String str2, int i3) {
        return MicServer.joinQueue(i, i2, str, str2, i3);
    }

    @Implementation
    protected static int preSendGift() {
        return MicServer.preSendGift();
    }

    @Implementation
    protected static boolean removeItem(int i, int i2) {
        return MicServer.removeItem(i, i2);
    }

    @Implementation
    protected static int setJitterGap(float f, int i) {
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
