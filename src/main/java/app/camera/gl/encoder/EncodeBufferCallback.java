package app.camera.gl.encoder;

/**
 * Receives the camera view's encoded video: H.264 access units in Annex-B form.
 */
public interface EncodeBufferCallback {

    /**
     * One encoded frame of len bytes; keyFrame marks a key frame, whose data then starts with the
     * SPS and PPS.
     */
    void onEncodedVideoFrame(byte[] data, int len, boolean keyFrame);

    /** A new camera frame went to the encoder. */
    void onFrameAvailable();
}
