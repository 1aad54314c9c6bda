/*
 * Stand-in for the MagicCamera filter engine's live camera view (its widget package is named
 * com.ixnono.magicfilter in the app), used for MV recording (type 0), K rooms (1) and live shows
 * (2). Its camera engine (d.magicfilter.engine.camera.CameraEngine) gives the frames of a test
 * picture; a preview thread takes one every 1/15 s while the view is resumed (the first one tells
 * the listener onFirstFrame). Recording commands ("RECORDING_START", "RECORDING_STOP",
 * "RECORDING_STOP_IMMEDIATE") are taken at once: while recording, each frame goes to a TakeWriter
 * (the take's video files); a stop finishes them before it returns.
 */
package com.ixnono.magicfilter.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;

import com.ixnono.magicfilter.widget.base.MagicBaseView;

import app.camera.gl.encoder.EncodeBufferCallback;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import d.magicfilter.engine.MagicManager;
import d.magicfilter.engine.camera.CameraEngine;
import d.magicfilter.engine.camera.info.PreviewSize;
import d.magicfilter.engine.encoder.TakeWriter;
import d.magicfilter.engine.gles.GlTextureHelper;

import org.lasque.tusdk.core.utils.hardware.CameraConfigs;

public class MagicCameraView extends MagicBaseView {

    private FilterEventListener filterListener;
    private SurfaceTexture surfaceTexture;
    private boolean firstFrame = true;
    private int type;
    private TakeWriter takeWriter;
    private Thread previewThread;

    public MagicCameraView(Context context) {
        this(context, null);
    }

    public MagicCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MagicManager.init(getContext());
    }

    /** 0 MV recording, 1 K room, 2 live show. */
    public void setType(int type) {
        this.type = type;
    }

    public void setFilterEvent(FilterEventListener listener) {
        filterListener = listener;
    }

    public void setFilter(String filter) {
        if (MagicManager.getInstance() == null || processer == null) {
            return;
        }
        processer.switchFilter(filter);
    }

    public void setLiveBitrate(int bitrate) {
    }

    /** This stand-in encodes no live stream. */
    public void setEncodeBufCB(EncodeBufferCallback callback) {
    }

    public synchronized void addEvent(String event) {
        if ("RECORDING_START".equals(event) && type == 0) {
            if (takeWriter != null) {
                takeWriter.finish();
            }
            takeWriter = new TakeWriter();
        } else if (event.startsWith("RECORDING_STOP") && takeWriter != null) {
            takeWriter.finish();
            takeWriter = null;
        }
    }

    /** Takes a frame of the camera every 1/15 s until the camera is released. */
    private synchronized void startPreviewThread() {
        if (previewThread != null) {
            return;
        }
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] frame;
                while ((frame = CameraEngine.nextFrame()) != null) {
                    synchronized (MagicCameraView.this) {
                        if (previewThread != Thread.currentThread()) {
                            return;
                        }
                        if (takeWriter != null) {
                            takeWriter.write(frame, System.currentTimeMillis());
                        }
                    }
                    if (firstFrame && filterListener != null) {
                        firstFrame = false;
                        filterListener.onFirstFrame();
                    }
                    try {
                        Thread.sleep(1000 / 15);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "camera-preview");
        previewThread.start();
    }

    /** Returns the camera switched to, or -1 when there is none. */
    public int switchCamera() {
        int ret = CameraEngine.switchCamera();
        if (ret >= 0) {
            cameraFacing = cameraFacing == CameraConfigs.CameraFacing.Front
                    ? CameraConfigs.CameraFacing.Back : CameraConfigs.CameraFacing.Front;
            if (processer != null) {
                processer.setCameraFacing(cameraFacing);
            }
            if (surfaceTexture != null) {
                CameraEngine.startPreview(surfaceTexture);
            }
        }
        return ret;
    }

    public void releaseCamera() {
        CameraEngine.releaseCamera();
        synchronized (this) {
            previewThread = null;
        }
    }

    /** Reopens the camera and restarts its preview. */
    public void flushCamera() {
        releaseCamera();
        startCamera();
    }

    private void startCamera() {
        if (CameraEngine.getCamera() == null && !CameraEngine.openCamera()) {
            if (filterListener != null) {
                filterListener.onCameraOpenFailed();
            }
            return;
        }
        PreviewSize previewSize = CameraEngine.getPreviewInfo();
        if (previewSize == null) {
            return;
        }
        adjustPreviewSize(previewSize.orientation, previewSize.isFacingFront, previewSize.width, previewSize.height);
        if (surfaceTexture != null) {
            CameraEngine.startPreview(surfaceTexture);
        }
        startPreviewThread();
    }

    /** The frames are taken on this view's own preview thread. */
    @Override
    protected boolean drawsCameraFrames() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        if (processer == null) {
            initProcessor();
        }
        processer.onSurfaceCreated();
        if (textureId == -1) {
            textureId = GlTextureHelper.createOesTexture();
            if (textureId != -1) {
                surfaceTexture = new SurfaceTexture(textureId);
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture texture) {
                        requestRender();
                    }
                });
                CameraEngine.startPreview(surfaceTexture);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        if (processer != null) {
            processer.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        if (surfaceTexture == null) {
            return;
        }
        surfaceTexture.updateTexImage();
        if (firstFrame && filterListener != null) {
            firstFrame = false;
            filterListener.onFirstFrame();
        }
        if (processer != null) {
            processer.processFrame(textureId, getWidth(), getHeight());
        }
    }
}
