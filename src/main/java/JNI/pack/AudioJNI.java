package JNI.pack;

import com.quavovo.hsing.utils.AppLogger;

/**
 * Static wrappers over the native audio library loaded in the static block below. Setup and
 * release wrappers log with the thread name. Per-buffer calls (convert, reverb, encode, decode,
 * mix, resample, sound-change) do not log.
 */
public class AudioJNI {

    public static int startReverb(int i, float f, int i2, int i3) {
        AppLogger.logWithThread("initReverb");
        return initReverb(i, f, i2, i3);
    }

    public static boolean startLameDecoder() {
        AppLogger.logWithThread("initLameDecoder");
        return initLameDecoder();
    }

    public static int convertToStereo(byte[] bArr, byte[] bArr2) {
        return toStereo(bArr, bArr2);
    }

    public static void stopLame() {
        AppLogger.logWithThread("releaseLame");
        releaseLame();
    }

    public static void stopResample() {
        AppLogger.logWithThread("releaseResample");
        releaseResample();
    }

    public static int stopReverb() {
        AppLogger.logWithThread("releaseReverb begin");
        // Logs before and after the native release, so a native call that never returns shows up
        // as a "begin" line with no matching "end".
        int releaseReverb = releaseReverb();
        AppLogger.logWithThread("releaseReverb end " + releaseReverb);
        return releaseReverb;
    }

    public static void stopLameDecoder() {
        AppLogger.logWithThread("releaseLameDecoder");
        releaseLameDecoder();
    }

    public static int applyReverb(byte[] bArr) {
        return reverb(bArr);
    }

    public static boolean startLameEncoder(int i, int i2) {
        AppLogger.logWithThread("initLameEncoder");
        // The third native argument is always 112. Callers pick only the first two values.
        return initLameEncoder(i, i2, 112);
    }

    public static void selectReverbType(int i) {
        AppLogger.logWithThread("setReverbType");
        setReverbType(i);
    }

    public static int encodeLame(byte[] bArr, byte[] bArr2) {
        return lameEncoding(bArr, bArr2);
    }

    public static int mixTracks(byte[] bArr, float f, byte[] bArr2, float f2, byte[] bArr3, float f3, int i) {
        return mixAudio(bArr, f, bArr2, f2, bArr3, f3, i);
    }

    public static int decodeLame(byte[] bArr, byte[] bArr2) {
        // The third native argument is always 2 for every decode call.
        return lameDecoding(bArr, bArr2, 2);
    }

    public static int querySampleRate() {
        AppLogger.logWithThread("getSampleRate");
        return getSampleRate();
    }

    public static int startResample(int i, int i2, int i3) {
        AppLogger.logWithThread("initResample");
        return initResample(i, i2, i3);
    }

    public static int resampleAudio(byte[] bArr, int i, byte[] bArr2) {
        return resampleProcess(bArr, i, bArr2);
    }

    /**
     * Returns the native handle as a long. applyPitchShift, changeSoundChunk and closeSoundChanger
     * each take a long as their last argument.
     */
    public static long openSoundChanger(int i, int i2) {
        AppLogger.logWithThread("createSoundChanger");
        return createSoundChanger(i, i2);
    }

    public static void closeSoundChanger(long j) {
        AppLogger.logWithThread("destroySoundChanger");
        destroySoundChanger(j);
    }

    public static void applyPitchShift(float f, long j) {
        AppLogger.logWithThread("setPitch");
        setPitch(f, j);
    }

    public static int changeSoundChunk(byte[] bArr, int i, byte[] bArr2, long j) {
        return processSoundChanger(bArr, i, bArr2, j);
    }

    public static boolean exportBeatFile(Object obj, String str, String str2) {
        AppLogger.logWithThread("saveBeatFile");
        return saveBeatFile(obj, str, str2);
    }

    public static String fetchBeatString(Object obj, String str) {
        AppLogger.logWithThread("getBeatString");
        return getBeatString(obj, str);
    }

    private static native long createSoundChanger(int i, int i2);

    private static native void destroySoundChanger(long j);

    private static native String getBeatString(Object obj, String str);

    private static native int getBitRate();

    private static native int getSampleRate();

    private static native boolean initLameDecoder();

    private static native boolean initLameEncoder(int i, int i2, int i3);

    private static native int initResample(int i, int i2, int i3);

    private static native int initReverb(int i, float f, int i2, int i3);

    private static native int lameDecoding(byte[] bArr, byte[] bArr2, int i);

    private static native int lameEncoding(byte[] bArr, byte[] bArr2);

    private static native int mixAudio(byte[] bArr, float f, byte[] bArr2, float f2, byte[] bArr3, float f3, int i);

    private static native int processSoundChanger(byte[] bArr, int i, byte[] bArr2, long j);

    private static native void releaseLame();

    private static native void releaseLameDecoder();

    private static native void releaseResample();

    private static native int releaseReverb();

    private static native int resampleProcess(byte[] bArr, int i, byte[] bArr2);

    private static native int reverb(byte[] bArr);

    private static native boolean saveBeatFile(Object obj, String str, String str2);

    private static native void setPitch(float f, long j);

    private static native void setReverbType(int i);

    private static native int toStereo(byte[] bArr, byte[] bArr2);

    static {
        // Runs once when the class initializes. If the library cannot load, this throws
        // UnsatisfiedLinkError and no native method here can run.
        System.loadLibrary("apm-encryption");
    }
}
