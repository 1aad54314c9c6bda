/*
 * Stand-in for the MagicCamera GPU filter engine's camera engine (renamed
 * d.magicfilter.engine.camera.VoiceStatistics in the app). It reports no camera: opening fails,
 * there is no camera or preview info, and switching answers -1.
 */
package d.magicfilter.engine.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import d.magicfilter.engine.camera.info.PreviewSize;

public final class VoiceStatistics {

    private VoiceStatistics() {
    }

    /** The open camera; none here. */
    public static Camera getCamera() {
        return null;
    }

    /** Returns whether a camera was opened; none can be. */
    public static boolean openCamera() {
        return false;
    }

    /** Preview info of the open camera; null without one. */
    public static PreviewSize getPreviewInfo() {
        return null;
    }

    /** Without a camera there is no preview to start. */
    public static void startPreview(SurfaceTexture surfaceTexture) {
    }

    public static void releaseCamera() {
    }

    /** Returns the new camera id, or -1 when there is no camera to switch to. */
    public static int switchCamera() {
        return -1;
    }
}
