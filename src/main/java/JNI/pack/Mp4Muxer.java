package JNI.pack;

/**
 * Native MP4 writer for one file at a time: one H.264 track and one AAC track.
 */
public class Mp4Muxer {

    public static native void createMp4File(String path);

    /**
     * Adds the AAC track; config is the AudioSpecificConfig, sampleDuration the samples per frame.
     */
    public static native void mp4AddAACTrack(int sampleDuration, byte[] config, int length);

    /**
     * Adds the H.264 track from its Annex-B SPS/PPS.
     */
    public static native void mp4AddH264Track(byte[] spsPps, int length, int width, int height, float frameRate);

    public static native void mp4WriteAACData(byte[] data, int length, int pts);

    /**
     * Writes one Annex-B access unit with its time value pts in milliseconds.
     */
    public static native void mp4WriteH264Data(byte[] data, int length, long pts);

    public static native void closeMp4File();
}
