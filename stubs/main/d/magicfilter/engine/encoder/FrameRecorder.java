/*
 * Stand-in for the MagicCamera GPU filter engine's texture recorder (renamed
 * d.magicfilter.engine.encoder in the app). It encodes nothing. While recording, each frame is read
 * back from the texture as the GPU gives it (RGBA, width x height of the config, the bottom row
 * first) and handed to the config's PreviewFrameListener.
 */
package d.magicfilter.engine.encoder;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

import d.magicfilter.engine.camera.CameraEngine;
import d.magicfilter.engine.camera.info.PreviewSize;
import d.magicfilter.engine.gles.GlTextureHelper;

public class FrameRecorder {

    public static class Config {
        final int width;
        final int height;
        final PreviewSize previewSize;
        final PreviewFrameListener listener;

        public Config(int width, int height, EGLContext eglContext, PreviewSize previewSize,
                      PreviewFrameListener listener) {
            this.width = width;
            this.height = height;
            this.previewSize = previewSize;
            this.listener = listener;
        }
    }

    private volatile boolean recording;
    private Config config;
    private int textureId = -1;

    public void startRecording(Config config) {
        this.config = config;
        recording = true;
    }

    public void stopRecording(boolean drain, boolean immediate) {
        recording = false;
    }

    public boolean isRecording() {
        return recording;
    }

    public void updateSharedContext(EGLContext context) {
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /** Takes the frame now in the texture while recording. */
    public void frameAvailable(SurfaceTexture surfaceTexture) {
        if (!recording || surfaceTexture == null) {
            return;
        }
        byte[] picture = GlTextureHelper.read(textureId);
        if (config.listener != null && picture != null) {
            config.listener.onPreviewFrame(readPixels(picture, config.width, config.height),
                    config.previewSize == null ? 0 : config.previewSize.orientation);
        }
    }

    /** A 480x480 I420 picture drawn at w x h (nearest pixel) and read back as RGBA rows, bottom first. */
    private static byte[] readPixels(byte[] i420, int w, int h) {
        int size = CameraEngine.SIZE, n = size * size;
        byte[] rgba = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            int sy = (h - 1 - y) * size / h;
            for (int x = 0; x < w; x++) {
                int sx = x * size / w, k = (sy / 2) * (size / 2) + sx / 2;
                int c = (i420[sy * size + sx] & 0xFF) - 16, d = (i420[n + k] & 0xFF) - 128, e = (i420[n + n / 4 + k] & 0xFF) - 128;
                int o = (y * w + x) * 4;
                rgba[o] = clamp((298 * c + 409 * e + 128) >> 8);
                rgba[o + 1] = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                rgba[o + 2] = clamp((298 * c + 516 * d + 128) >> 8);
                rgba[o + 3] = (byte) 0xFF;
            }
        }
        return rgba;
    }

    private static byte clamp(int v) {
        return (byte) (v < 0 ? 0 : v > 255 ? 255 : v);
    }
}
