/*
 * Stand-in for the MagicCamera GPU filter engine's texture recorder (renamed
 * d.magicfilter.engine.encoder in the app). It keeps the recording state, configuration, shared
 * EGL context and the frames it is handed; it encodes nothing.
 */
package d.magicfilter.engine.encoder;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;

import d.magicfilter.engine.camera.info.PreviewSize;

public class FrameRecorder {

    public static class Config {
        final int width;
        final int height;
        final EGLContext eglContext;
        final PreviewSize previewSize;
        final PreviewFrameListener listener;

        public Config(int width, int height, EGLContext eglContext, PreviewSize previewSize,
                      PreviewFrameListener listener) {
            this.width = width;
            this.height = height;
            this.eglContext = eglContext;
            this.previewSize = previewSize;
            this.listener = listener;
        }
    }

    private volatile boolean recording;
    private Config config;
    private EGLContext sharedContext;
    private int textureId = -1;
    private long frameCount;
    private long lastFrameTimestamp;

    public void startRecording(Config config) {
        this.config = config;
        this.sharedContext = config == null ? null : config.eglContext;
        frameCount = 0;
        recording = true;
    }

    /**
     * @param drain     whether frames still queued would be written first
     * @param immediate whether to stop without waiting
     */
    public void stopRecording(boolean drain, boolean immediate) {
        recording = false;
    }

    public boolean isRecording() {
        return recording;
    }

    public void updateSharedContext(EGLContext context) {
        sharedContext = context;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /** Takes the frame now in the texture; counted while recording. */
    public void frameAvailable(SurfaceTexture surfaceTexture) {
        if (!recording || surfaceTexture == null) {
            return;
        }
        lastFrameTimestamp = surfaceTexture.getTimestamp();
        frameCount++;
    }
}
