/*
 * Stand-in for the MagicCamera GPU filter engine's camera engine. The device's camera is a plain
 * test picture: opening always works (front and back), the preview is 480x480 upright, and
 * nextFrame() hands out the picture as an I420 frame: colour bars with a bright band that moves
 * down a step each frame, so frames differ.
 */
package d.magicfilter.engine.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import d.magicfilter.engine.camera.info.PreviewSize;

public final class CameraEngine {

    public static final int SIZE = 480;
    private static boolean open;
    private static boolean front = true;
    private static int frameIndex;

    private CameraEngine() {
    }

    /** The device's camera object; the test picture has none (callers open through openCamera). */
    public static Camera getCamera() {
        return null;
    }

    public static synchronized boolean openCamera() {
        open = true;
        return true;
    }

    public static synchronized PreviewSize getPreviewInfo() {
        if (!open) {
            return null;
        }
        PreviewSize size = new PreviewSize();
        size.width = SIZE;
        size.height = SIZE;
        size.orientation = 0;
        size.isFacingFront = front;
        return size;
    }

    /** The test picture needs no surface: frames are taken with nextFrame. */
    public static void startPreview(SurfaceTexture surfaceTexture) {
    }

    public static synchronized void releaseCamera() {
        open = false;
    }

    /** Returns the new camera id (0 back, 1 front). */
    public static synchronized int switchCamera() {
        front = !front;
        return front ? 1 : 0;
    }

    /** The next preview frame, 480x480 I420, or null when the camera is not open. */
    public static synchronized byte[] nextFrame() {
        if (!open) {
            return null;
        }
        int n = SIZE * SIZE;
        byte[] frame = new byte[n * 3 / 2];
        int band = (frameIndex++ * 8) % SIZE;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                boolean inBand = y >= band && y < band + 32;
                frame[y * SIZE + x] = (byte) (inBand ? 235 : 60 + (x * 8 / SIZE) * 20);
            }
        }
        for (int y = 0; y < SIZE / 2; y++) {
            for (int x = 0; x < SIZE / 2; x++) {
                int bar = x * 8 / (SIZE / 2);
                frame[n + y * SIZE / 2 + x] = (byte) (front ? 64 + bar * 16 : 192 - bar * 16);
                frame[n + n / 4 + y * SIZE / 2 + x] = (byte) (200 - bar * 16);
            }
        }
        return frame;
    }
}
