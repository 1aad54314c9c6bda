/*
 * Shows the camera preview through an OpenGL render loop, filters each frame with the TuSDK video
 * processor, draws it, and passes a time-throttled subset of frames to a FrameRecorder. Camera
 * frames land in an OES texture wrapped by a SurfaceTexture, whose frame callback requests a
 * redraw. Each onDrawFrame latches the newest frame, handles at most one queued recording command,
 * processes and draws the frame, then may hand the result to the recorder. Recording commands are
 * strings queued from outside with addEvent and consumed on the render thread, which owns the EGL
 * context the recorder shares. The camera is opened in onResume and released in onPause and
 * surfaceDestroyed.
 */
package com.ixnono.magicfilter.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.ixnono.magicfilter.widget.base.MagicBaseView;
import com.quavovo.hsing.gl.TextureProgram;
import com.quavovo.hsing.utils.AppLogger;

import d.magicfilter.engine.MagicManager;
import d.magicfilter.engine.camera.CameraEngine;
import d.magicfilter.engine.camera.info.PreviewSize;
import d.magicfilter.engine.encoder.FrameRecorder;
import d.magicfilter.engine.encoder.PreviewFrameListener;
import d.magicfilter.engine.gles.GlTextureHelper;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lasque.tusdk.api.video.preproc.filter.TuSDKVideoProcesser;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs;

public class ChorousCameraView extends MagicBaseView {

    /**
     * Outlives GL surface recreation, so onSurfaceCreated can see a recording still running and
     * queue a resume instead of a fresh start.
     */
    private FrameRecorder recorder = new FrameRecorder();

    /**
     * While true, frames are still drawn but not fed to the recorder; the recorder itself is
     * neither stopped nor reconfigured.
     */
    private boolean recordingPaused = false;
    /**
     * Cleared on the first drawn frame, but only once a listener is set, so onFirstFrame fires
     * exactly once per view.
     */
    private boolean needsFilterInit = true;
    public FilterEventListener filterListener = null;

    private long lastFpsTime = 0;
    private int frameCount = 0;
    /**
     * 1000 / 15 is about 66.67 ms, so at most about 15 frames per second reach the recorder,
     * whatever the render rate.
     */
    private double frameIntervalMs = 1000.0 / 15;
    private SurfaceTexture surfaceTexture;
    private PreviewFrameListener textureBufCallback = null;

    /**
     * Defaults until onSurfaceChanged reports the real size, which is then passed to processFrame
     * on every draw.
     */
    private int surfaceWidth = 480;
    private int surfaceHeight = 640;

    public ChorousCameraView(Context context) {
        this(context, null);
    }

    public ChorousCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MagicManager.init(getContext());
    }

    /**
     * Does nothing until the processor exists, so a filter chosen before the GL surface is created
     * is dropped.
     */
    private void applyFilter(final String effect) {
        TuSDKVideoProcesser videoProcesser = this.processer;
        if (videoProcesser == null) {
            return;
        }
        videoProcesser.switchFilter(effect);
    }

    /**
     * -1 before any surface, 0 idle, 1 frames go to the recorder, 2 recorder still running on a
     * recreated surface until RECORDING_RESUME is handled.
     */
    private int recordState = -1;
    private boolean wasRecording = false;
    /**
     * addEvent appends and pollEvent takes the head, giving FIFO order; pushEvent inserts at the
     * head so a deferred command is retried before newer ones.
     */
    private ArrayList<String> pendingEvents = new ArrayList<String>();

    private synchronized void pushEvent(String event) {
        if (pendingEvents != null) {
            pendingEvents.add(0, event);
        }
    }

    /**
     * Reuses an already open camera, otherwise tries to open one; on failure the listener is told
     * and nothing else runs.
     */
    private void startCamera() {
        if (CameraEngine.getCamera() != null || CameraEngine.openCamera()) {
        } else {
            filterListener.onCameraOpenFailed();
            return;
        }

        PreviewSize previewSize = CameraEngine.getPreviewInfo();
        int orientation = previewSize.orientation;
        // At 90 or 270 degrees the sensor is rotated, so width and height swap: a 1280x720 preview
        // becomes 720 wide and 1280 high.
        if (orientation == 90 || orientation == 270) {// 竖屏方向的数据
            this.previewWidth = previewSize.height;
            this.previewHeight = previewSize.width;
        } else {
            this.previewWidth = previewSize.width;
            this.previewHeight = previewSize.height;
        }

        // A fixed 480x640 target is passed regardless of the view's real size.
        int width = 480;
        int height = 640;

        adjustPreviewSize(previewSize.orientation, previewSize.isFacingFront, width, height);

        // Without a SurfaceTexture yet, the preview is started later in onSurfaceCreated once the
        // texture exists.
        if (surfaceTexture != null) {
            CameraEngine.startPreview(surfaceTexture);
        }
    }

    /**
     * Takes and removes the head of the queue, or returns null when the queue is empty.
     */
    private synchronized String pollEvent() {
        if (pendingEvents == null)
            return null;
        if (pendingEvents.size() <= 0) {
            return null;
        }
        String ret = pendingEvents.get(0);
        pendingEvents.remove(0);
        return ret;
    }

    /**
     * Commands handled by onDrawFrame are RECORDING_START, RECORDING_RESUME, RECORDING_STOP and
     * RECORDING_STOP_IMMEDIATE; other strings are consumed and ignored.
     */
    public synchronized void addEvent(String event) {
        if (pendingEvents != null) {
            pendingEvents.add(event);
        }
    }

    public void pauseRecording() {
        recordingPaused = true;
    }

    public void resumeRecording() {
        recordingPaused = false;
    }

    /**
     * Restarts the preview on the newly selected camera and toggles the facing the processor uses,
     * then returns the engine's result unchanged.
     */
    public int switchCamera() {
        int ret = CameraEngine.switchCamera();
        if (surfaceTexture != null) {
            CameraEngine.startPreview(surfaceTexture);
        }
        cameraFacing = cameraFacing == CameraConfigs.CameraFacing.Front ? CameraConfigs.CameraFacing.Back
                : CameraConfigs.CameraFacing.Front;
        processer.setCameraFacing(cameraFacing);
        return ret;
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        if (surfaceTexture == null)
            return;

        // Latches the newest camera image into the OES texture; this must run on the render thread
        // that holds the GL context.
        surfaceTexture.updateTexImage();

        if (needsFilterInit && filterListener != null) {
            needsFilterInit = false;
            filterListener.onFirstFrame();
            if (textureProgram == null) {
                // The program is created only here, inside the one-time step.
                textureProgram = new TextureProgram(TextureProgram.TextureType.TEXTURE_2D, 480, 480, true);    // 分别对应  宽高
            }
        }

        // Only one command is handled per frame, so several queued commands take several frames.
        final String event = pollEvent();
        if (event != null) {
            if (event.equals("RECORDING_START")) {
                // start surface recording
                if(!recorder.isRecording()) {
                    PreviewSize previewSize = CameraEngine.getPreviewInfo();
                    // The recorder gets the current EGL context so it can share the drawn texture;
                    // output is fixed at 480x480.
                    FrameRecorder.Config recorderConfig = new FrameRecorder.Config(480, 480,
                            EGL14.eglGetCurrentContext(), previewSize, textureBufCallback);
                    recorder.startRecording(recorderConfig);
                    recordState = 1;
                }
                else if (recordState == 0) {
                    // The recorder is still finishing a stop, so the start goes back to the head
                    // of the queue and is retried on the next frame.
                    pushEvent(event);
                }
            }
            else if (event.equals("RECORDING_RESUME")) {
                // start surface recording
                recorder.updateSharedContext(EGL14.eglGetCurrentContext());
                // Rebinds the running recorder to the new surface's context before frames are fed
                // again.
                recordState = 1;
            }
            else if (event.equals("RECORDING_STOP")) {
                // stop surface recording
                recorder.stopRecording(true, false);
                // Both stop commands set state 0 at once, so no further frames are fed; they
                // differ only in the second flag given to stopRecording.
                recordState = 0;
            }
            else if (event.equals("RECORDING_STOP_IMMEDIATE")) {
                // stop recording
                recorder.stopRecording(true, true);
                recordState = 0;
            }
        }

        // If processing throws, the raw camera texture is drawn and recorded instead of the
        // filtered one.
        int texId = textureId;
        try {
            texId = processer.processFrame(texId, surfaceWidth, surfaceHeight);
        } catch (Exception e) {
            AppLogger.error("ChorousCameraView", e.getMessage());
        }
        textureProgram.draw(texId);

        // The first frame after construction starts the clock for the throttle.
        if (lastFpsTime == 0) {
            lastFpsTime = System.currentTimeMillis();
            frameCount = 0;
        }

        // only pass a frame to the recorder once per frame interval
        boolean skipFrame = ((System.currentTimeMillis() - lastFpsTime)
                < frameCount * frameIntervalMs);
        // Drawing has already happened; skipping only keeps this frame from the recorder. Trace:
        // frame at 0 ms passes (0 < 0 false), 16 ms is skipped (16 < 66.67), 70 ms passes.
        if (skipFrame)
            return;

        ++frameCount;

        // Frames reach the recorder only when recording is active and not paused.
        if (recordState == 1 && recordingPaused == false) {
            recorder.setTextureId(texId);
            recorder.frameAvailable(surfaceTexture);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees the camera while the view is paused; onResume reopens it.
        CameraEngine.releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        // The processor is told the new size before the stored size is updated for later draws.
        processer.onSurfaceChanged(width, height);
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        // The processor is created lazily on the first surface and reused on later ones.
        if (processer == null)
            initProcessor();
        processer.onSurfaceCreated();

        // A recorder still running from an earlier surface moves to state 2, and the queued resume
        // command rebinds it on the next draw.
        wasRecording = recorder.isRecording();
        if (wasRecording) {
            recordState = 2;
            addEvent("RECORDING_RESUME");
        } else {
            recordState = 0;
        }

        // -1 means no texture yet; if creation fails the value stays -1 and no SurfaceTexture or
        // preview is set up.
        if (textureId == -1) {
            textureId = GlTextureHelper.createOesTexture();
            if (textureId != -1) {
                surfaceTexture = new SurfaceTexture(textureId);
                // Each new camera frame only requests a render; the frame itself is latched later
                // in onDrawFrame.
                surfaceTexture.setOnFrameAvailableListener(frameListener);
                CameraEngine.startPreview(surfaceTexture);
            }
        }
    }

    /**
     * Ignored until MagicManager has an instance, so early calls are lost.
     */
    public void setFilter(final String filter) {
        if (MagicManager.getInstance() == null) {
            return;
        }
        applyFilter(filter);
    }

    public void setFilterEvent(FilterEventListener listener) {
        filterListener = listener;
    }

    private SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            requestRender();
        }
    };

    public void setTextureBufCB(PreviewFrameListener cb) {
        textureBufCallback = cb;
    }

    /**
     * Frees the camera when the surface goes away, alongside the base class cleanup.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        super.surfaceDestroyed(surfaceHolder);
        CameraEngine.releaseCamera();
    }
}
