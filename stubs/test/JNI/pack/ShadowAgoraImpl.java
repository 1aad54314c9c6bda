// Stands in for the sound-effect natives of libapm-encryption that AgoraImpl declares: the effect
// settings change nothing, and pushData hands the music frame on unchanged. It counts the music
// played since newSongPrepare and, as the library does through JNI, calls the object handed to
// setCallBack by method name: onPlayTimeCallBack (ms played, 44.1 kHz stereo 16-bit) and
// onNoAccomData (bytes played).
package JNI.pack;

import com.quavovo.hsing.agora.AgoraImpl;
import com.quavovo.hsing.agora.SoundCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AgoraImpl.class, isInAndroidSdk = false)
public class ShadowAgoraImpl {
    private static volatile SoundCallback callBack;
    private static volatile int played;

    @Implementation
    protected static void __staticInitializer__() {
        // skips System.loadLibrary("apm-encryption")
    }

    @Implementation
    protected static void destroySoundChanger() {
    }

    @Implementation
    protected static void setReverbType(int type) {
    }

    @Implementation
    protected static void createSoundChanger(int type, int kind) {
    }

    @Implementation
    protected static void setHeadsetState(boolean state) {
    }

    @Implementation
    protected static void newSongPrepare() {
        played = 0;
    }

    @Implementation
    protected static void setPitch(float p) {
    }

    @Implementation
    protected static void setVolume(float music, float voice) {
    }

    @Implementation
    protected static void initReverb(int channels, float gain, int delay, int decay) {
    }

    @Implementation
    protected static void setCallBack(SoundCallback callBack) {
        ShadowAgoraImpl.callBack = callBack;
    }

    /** The music frame goes out as it is: this engine mixes no voice into it. */
    @Implementation
    protected static boolean pushData(byte[] music, int musicSize, byte[] out, int outSize) {
        if (music != null) {
            played += musicSize;
            report("onPlayTimeCallBack", (int) (played / 176.4));
            report("onNoAccomData", played);
        }
        if (music == null || out == null) return false;
        System.arraycopy(music, 0, out, 0, Math.min(Math.min(musicSize, music.length), Math.min(outSize, out.length)));
        return true;
    }

    private static void report(String method, int value) {
        if (callBack == null) return;
        try {
            callBack.getClass().getMethod(method, int.class).invoke(callBack, value);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }

    @Implementation
    protected static void release() {
    }

    @Implementation
    protected static void releaseReverb() {
    }

    @Implementation
    protected static void enableListener(boolean status) {
    }
}
