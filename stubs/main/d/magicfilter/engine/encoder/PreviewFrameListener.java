/*
 * Stand-in for the MagicCamera GPU filter engine (renamed d.magicfilter.engine in the app): takes
 * the recorded frames of a FrameRecorder as pixel bytes with their rotation in degrees.
 */
package d.magicfilter.engine.encoder;

public interface PreviewFrameListener {

    void onPreviewFrame(byte[] buffer, int rotation);
}
