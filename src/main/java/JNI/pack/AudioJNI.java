/*
 * Thin static wrappers over native audio routines: reverb, the Lame encoder and decoder,
 * resampling, mono-to-stereo conversion, track mixing, a pitch-shifting sound changer and
 * beat-file export. Each public method forwards its arguments to a private native method. Setup,
 * teardown, settings, query and beat-file calls first log the native name through
 * AppLogger.logWithThread. Per-buffer calls such as applyReverb, encodeLame, mixTracks and
 * changeSoundChunk do not log. Only the sound changer is addressed through a long handle; reverb,
 * resampling and the Lame calls take none, so Java code cannot address separate instances of them.
 */
package JNI.pack;

import com.quavovo.hsing.utils.AppLogger;

public class AudioJNI {

    public static int startReverb(int reverbType, float wet, int frameSamples, int sampleRate) {
        AppLogger.logWithThread("initReverb");
        return initReverb(reverbType, wet, frameSamples, sampleRate);
    }

    public static boolean startLameDecoder() {
        AppLogger.logWithThread("initLameDecoder");
        return initLameDecoder();
    }

    public static int convertToStereo(byte[] mono, byte[] stereo) {
        return toStereo(mono, stereo);
    }

    public static void stopLame() {
        AppLogger.logWithThread("releaseLame");
        releaseLame();
    }

    public static void stopResample() {
        AppLogger.logWithThread("releaseResample");
        releaseResample();
    }

    /**
     * Logs once before and once after the native release, with the second line carrying its int
     * result, so a stall inside the native call shows up as a begin line with no end line.
     */
    public static int stopReverb() {
        AppLogger.logWithThread("releaseReverb begin");
        int releaseReverb = releaseReverb();
        AppLogger.logWithThread("releaseReverb end " + releaseReverb);
        return releaseReverb;
    }

    public static void stopLameDecoder() {
        AppLogger.logWithThread("releaseLameDecoder");
        releaseLameDecoder();
    }

    public static int applyReverb(byte[] pcm) {
        return reverb(pcm);
    }

    /**
     * Fixes the native encoder's kbps argument at 112; callers choose only sampleRate and
     * channels.
     */
    public static boolean startLameEncoder(int sampleRate, int channels) {
        AppLogger.logWithThread("initLameEncoder");
        return initLameEncoder(sampleRate, channels, 112);
    }

    public static void selectReverbType(int reverbType) {
        AppLogger.logWithThread("setReverbType");
        setReverbType(reverbType);
    }

    public static int encodeLame(byte[] pcm, byte[] mp3) {
        return lameEncoding(pcm, mp3);
    }

    public static int mixTracks(byte[] first, float firstVolume, byte[] second, float secondVolume, byte[] out, float gain, int samples) {
        return mixAudio(first, firstVolume, second, secondVolume, out, gain, samples);
    }

    /**
     * Always passes 2 as the native decoder's channels argument; callers cannot choose it.
     */
    public static int decodeLame(byte[] mp3, byte[] pcm) {
        return lameDecoding(mp3, pcm, 2);
    }

    public static int querySampleRate() {
        AppLogger.logWithThread("getSampleRate");
        return getSampleRate();
    }

    public static int startResample(int channels, int fromRate, int toRate) {
        AppLogger.logWithThread("initResample");
        return initResample(channels, fromRate, toRate);
    }

    public static int resampleAudio(byte[] in, int length, byte[] out) {
        return resampleProcess(in, length, out);
    }

    /**
     * The returned long is the handle that applyPitchShift, changeSoundChunk and closeSoundChanger
     * each take as their last argument.
     */
    public static long openSoundChanger(int sampleRate, int channels) {
        AppLogger.logWithThread("createSoundChanger");
        return createSoundChanger(sampleRate, channels);
    }

    public static void closeSoundChanger(long handle) {
        AppLogger.logWithThread("destroySoundChanger");
        destroySoundChanger(handle);
    }

    public static void applyPitchShift(float pitch, long handle) {
        AppLogger.logWithThread("setPitch");
        setPitch(pitch, handle);
    }

    public static int changeSoundChunk(byte[] in, int length, byte[] out, long handle) {
        return processSoundChanger(in, length, out, handle);
    }

    public static boolean exportBeatFile(Object context, String sourcePath, String beatPath) {
        AppLogger.logWithThread("saveBeatFile");
        return saveBeatFile(context, sourcePath, beatPath);
    }

    public static String fetchBeatString(Object context, String path) {
        AppLogger.logWithThread("getBeatString");
        return getBeatString(context, path);
    }

    private static native long createSoundChanger(int sampleRate, int channels);

    private static native void destroySoundChanger(long handle);

    private static native String getBeatString(Object context, String path);

    private static native int getBitRate();

    private static native int getSampleRate();

    private static native boolean initLameDecoder();

    private static native boolean initLameEncoder(int sampleRate, int channels, int kbps);

    private static native int initResample(int channels, int fromRate, int toRate);

    private static native int initReverb(int reverbType, float wet, int frameSamples, int sampleRate);

    private static native int lameDecoding(byte[] mp3, byte[] pcm, int channels);

    private static native int lameEncoding(byte[] pcm, byte[] mp3);

    private static native int mixAudio(byte[] first, float firstVolume, byte[] second, float secondVolume, byte[] out, float gain, int samples);

    private static native int processSoundChanger(byte[] in, int length, byte[] out, long handle);

    private static native void releaseLame();

    private static native void releaseLameDecoder();

    private static native void releaseResample();

    private static native int releaseReverb();

    private static native int resampleProcess(byte[] in, int length, byte[] out);

    private static native int reverb(byte[] pcm);

    private static native boolean saveBeatFile(Object context, String sourcePath, String beatPath);

    private static native void setPitch(float pitch, long handle);

    private static native void setReverbType(int reverbType);

    private static native int toStereo(byte[] mono, byte[] stereo);

    static {
        // Runs once when the class is initialised, before any native method here can be reached;
        // if the library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError and no
        // method of this class can be used.
        System.loadLibrary("apm-encryption");
    }
}
