/*
 * Stand-in for the MagicCamera filter engine's base camera view (its widget package is named
 * com.ixnono.magicfilter in the app): a GL surface that renders on request and holds what the
 * camera views share: the frame processer (TuSdk), its filter delegate, the camera texture, the
 * preview size and facing, and the program that draws the texture. The base itself only clears the
 * surface. The host's display gives a GL view no GL thread, so the base plays it while resumed: the
 * renderer is told of its surface (created, then changed to the view's size), and for each frame of
 * the camera (CameraEngine, 30 a second), which goes into the camera texture, it draws a frame.
 * A view that takes the camera's frames itself (drawsCameraFrames false) is left to do so.
 */
package com.ixnono.magicfilter.widget.base;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.quavovo.hsing.gl.TextureProgram;

import d.magicfilter.engine.camera.CameraEngine;
import d.magicfilter.engine.gles.GlTextureHelper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lasque.tusdk.api.video.preproc.filter.TuSDKFilterEngine;
import org.lasque.tusdk.api.video.preproc.filter.TuSDKVideoProcesser;
import org.lasque.tusdk.core.utils.hardware.CameraConfigs;

public abstract class MagicBaseView extends GLSurfaceView implements GLSurfaceView.Renderer {

    protected TuSDKVideoProcesser processer;
    /** Camera (OES) texture, -1 until created. */
    protected int textureId = -1;
    protected TextureProgram textureProgram;
    /** Preview size as shown, after rotation. */
    protected int previewWidth;
    protected int previewHeight;
    protected CameraConfigs.CameraFacing cameraFacing = CameraConfigs.CameraFacing.Front;
    private Thread display;
    private boolean surfaceMade;

    public MagicBaseView(Context context) {
        this(context, null);
    }

    public MagicBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setDelegate(TuSDKFilterEngine.TuSDKFilterEngineDelegate delegate) {
    }

    protected void initProcessor() {
        processer = new TuSDKVideoProcesser();
        processer.setCameraFacing(cameraFacing);
    }

    protected void adjustPreviewSize(int orientation, boolean isFacingFront, int width, int height) {
        cameraFacing = isFacingFront ? CameraConfigs.CameraFacing.Front : CameraConfigs.CameraFacing.Back;
        if (processer != null) {
            processer.setCameraFacing(cameraFacing);
        }
    }

    /** Whether the base draws a frame for each camera frame; false for a view that takes them itself. */
    protected boolean drawsCameraFrames() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!drawsCameraFrames()) {
            return;
        }
        synchronized (this) {
            if (display != null) {
                return;
            }
            display = new Thread(new Runnable() {
                @Override
                public void run() {
                    drawWhileResumed();
                }
            }, "gl-display");
            display.setDaemon(true);
            display.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        synchronized (this) {
            display = null;
        }
    }

    private void drawWhileResumed() {
        if (!surfaceMade) {
            surfaceMade = true;
            onSurfaceCreated(null, null);
            onSurfaceChanged(null, getWidth() > 0 ? getWidth() : 480, getHeight() > 0 ? getHeight() : 480);
        }
        while (true) {
            synchronized (this) {
                if (display != Thread.currentThread()) {
                    return;
                }
            }
            byte[] frame = CameraEngine.nextFrame();
            if (frame != null && textureId != -1) {
                GlTextureHelper.upload(textureId, frame);
                onDrawFrame(null);
            }
            try {
                Thread.sleep(1000 / 30);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }
}
