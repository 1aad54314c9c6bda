/*
 * Stand-in for the MagicCamera GPU filter engine (renamed d.magicfilter.engine in the app): size,
 * orientation and facing of the camera preview.
 */
package d.magicfilter.engine.camera.info;

public class PreviewSize {

    public int width;
    public int height;
    /** Rotation of the camera image in degrees. */
    public int orientation;
    public boolean isFacingFront;
}
