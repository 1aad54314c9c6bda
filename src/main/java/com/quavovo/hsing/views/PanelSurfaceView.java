/*
 * Plays a looping slideshow of cached pictures on a TextureView, moving from each picture to the
 * next with one of fourteen transitions drawn on a background thread. Each frame is built off
 * screen in a 480x480 bitmap, with a 560x640 photo-frame bitmap holding the framed copy of a
 * picture for the scaled and rotated effects; postFrame then stretches a clipped band of it onto
 * the Surface. setImageList stops any old thread, loads the first picture and starts a new loop,
 * while the surface callbacks only toggle paused and prepare the work bitmaps, so frames are drawn
 * only once both have happened. loadCurrentImage keeps the two pictures the transitions move
 * between, and transitions 8 to 13 hand saved frames and a saved position from one picture's last
 * frame to the next picture's transition.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewTreeObserver;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ScreenUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PanelSurfaceView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Loop condition of the render thread; volatile so that a stopSurfaceView call on another
     * thread is seen by the loop.
     */
    private volatile boolean running = false;
    /**
     * True until a surface texture is available and again after it is destroyed; while true the
     * thread only sleeps in 100 ms steps.
     */
    private boolean paused = true;
    /**
     * Frame number inside the current transition, 1 to 10; it indexes mSteps and the scale tables,
     * and when it passes 10 drawFrame moves on to the next picture.
     */
    private int idx = 1;
    /**
     * Pixels added per frame, set in initSteps; 48 times 10 frames covers the 480-pixel drawing
     * bitmap.
     */
    private int stepSize = 0;
    /**
     * Position in mImageList of the picture loadCurrentImage reads; wraps to 0 after the last one.
     */
    private int imageIdx = 0;
    /**
     * Area of the Surface locked and filled by postFrame, set to mScreenWidth by mScreenHeight
     * when the surface becomes available.
     */
    private Rect dstRect = new Rect();
    private RectF dstRectF = new RectF();

    /**
     * Anti-aliased, filtering paint used by postFrame and the framed effects where pictures are
     * scaled or rotated.
     */
    private Paint mPaint = new Paint();
    /**
     * CLEAR paint that wipes a bitmap to transparent.
     */
    private Paint mPaintBlack = new Paint();
    /**
     * Previous and current picture, both 480x480 after loadCurrentImage; the transitions move from
     * the first to the second.
     */
    private Bitmap mPreBitmap, mCurBitmap;

    private Canvas mCanvas = null;
    /**
     * Draws into mPicBitmap; mDrawCanvas draws into mDrawBitmap.
     */
    private Canvas mPicCanvas = null;
    private Canvas mDrawCanvas = null;
    private ImageLoader mImageLoader = null;
    private Surface mSurface;
    private SurfaceTexture mSurfaceTexture = null;
    private Thread mThread = null;
    private ArrayList<String> mImageList = null;
    private int mImageCount = 0;
    /**
     * Background for drawBackgroundRotate, decoded on first use.
     */
    private Bitmap mBkBitmap = null;
    /**
     * Copies of mDrawBitmap taken on frame 10 of one transition and drawn as the background of a
     * later one: 1 from drawBackgroundRotate for drawRotateZoom, 2 from drawRotateZoom for
     * drawZoomSpread, 4 from drawZoomSpread for drawRotateOut, 3 from drawRotateOut for
     * drawRotateIn and drawScaleRotate.
     */
    private Bitmap mSnapBitmap1 = null;
    private Bitmap mSnapBitmap2 = null;
    private Bitmap mSnapBitmap3 = null;
    private Bitmap mSnapBitmap4 = null;
    /**
     * Counts finished pictures; drawFrame picks the transition by its value modulo 14, so
     * transitions run in order 0 to 13 and then repeat.
     */
    private int mAnimCounter = 0;

    /**
     * Frame that every transition draws into; it is wiped only in onSurfaceTextureAvailable, so
     * areas a transition leaves untouched keep the previous frame.
     */
    private Bitmap mDrawBitmap = null;
    /**
     * The photo frame with the current picture pasted at (42, 42); the framed effects draw it
     * scaled onto mDrawBitmap.
     */
    private Bitmap mPicBitmap = null;

    /**
     * Position where drawRotateIn leaves its picture on frame 10, the starting point for
     * drawScaleRotate.
     */
    private int mSavedDrawX = 0;
    private int mSavedDrawY = 0;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    /**
     * Per-frame tables filled by initSteps, indexed by idx from 0 to 10.
     */
    private int[] mSteps = new int[11];
    private float[] mScaleSteps1 = new float[11];
    private float[] mScaleSteps2 = new float[11];

    /**
     * Band of mDrawBitmap shown by postFrame, computed on the first layout with a nonzero size;
     * while null the whole bitmap is drawn.
     */
    private Rect mRectClip = null;



    /**
     * Unlike the attribute-set constructor, this one does not register the surface listener, set
     * up the paints or fetch the image loader.
     */
    public PanelSurfaceView(Context context) {
        super(context);
    }

    public PanelSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScreenWidth = ScreenUtils.getScreenWidth(HSingApplication.getInstance());
        // mScreenHeight is also read from the screen width, so dstRect becomes a square of that
        // width.
        mScreenHeight = ScreenUtils.getScreenWidth(HSingApplication.getInstance());
        setSurfaceTextureListener(this);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaintBlack.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mImageLoader = ImageLoader.getInstance();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The listener stays registered, so the null check keeps the clip computed only once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(mRectClip == null&&getWidth()!=0&&getHeight()!=0) {
                    // Maps the view's aspect ratio onto the 480-wide drawing bitmap: a 1080x540
                    // view gives realHeight 240, so the clip covers rows 120 to 360, the middle
                    // band stretched onto the Surface. A view taller than wide gives a negative
                    // top.
                    int realHeight = getHeight()*480/getWidth();
                    mRectClip = new Rect();
                    mRectClip.left = 0;
                    mRectClip.right = 480;
                    mRectClip.top = (480 - realHeight)/2;
                    mRectClip.bottom = (480 + realHeight)/2;
                }
            }
        });

    }

    /**
     * Runs each time a surface texture is attached: it wraps the texture in a Surface for
     * postFrame, lets the thread draw, resets the step tables and destination rectangle, and
     * prepares the two work bitmaps.
     */
    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        AppLogger.info("PanelSurfaceView", "surfaceCreated ");
        // A Surface from an earlier attachment is released; the old texture is released only when
        // it is a different object, since onSurfaceTextureDestroyed returns false and leaves it
        // alive.
        if (mSurface != null) {
            mSurface.release();
        }
        if (mSurfaceTexture != null && mSurfaceTexture != surface) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = surface;
        mSurface = new Surface(surface);
        paused = false;
        initSteps();
        dstRect.top = 0;
        dstRect.left = 0;
        dstRect.right = mScreenWidth;
        dstRect.bottom = mScreenHeight;
        dstRectF.top = 0;
        dstRectF.left = 0;
        dstRectF.right = mScreenWidth;
        dstRectF.bottom = mScreenHeight;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The frame image is decoded at one eighth of each side, then stretched to 560x640 below.
        opts.inSampleSize = 8;
        InputStream frameStream = getResources().openRawResource(R.drawable.photo_frame);
        Bitmap bmp = BitmapFactory.decodeStream(frameStream, null, opts);
        try {
            frameStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Rect rect = new Rect(0, 0, 560, 640);
        // The work bitmaps are created once; on a later attachment they are wiped to transparent
        // with the CLEAR paint instead.
        if (mDrawBitmap == null || mPicBitmap == null) {
            try {
                mPicBitmap = Bitmap.createBitmap(560, 640, Bitmap.Config.ARGB_8888);
                mDrawBitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
            }catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                AppLogger.info("PanelSurfaceView", "surfaceCreated  OutOfMemoryError ");
                if(mPicBitmap!=null)
                {
                    mPicBitmap.recycle();
                    mPicBitmap=null;
                }
                if(mDrawBitmap!=null)
                {
                    mDrawBitmap.recycle();
                    mDrawBitmap=null;
                }
                try {
                    mPicBitmap = Bitmap.createBitmap(560, 640, Bitmap.Config.ARGB_4444);
                    mDrawBitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_4444);
                }catch (OutOfMemoryError e1)
                {
                    e1.printStackTrace();
                    hideAndStop();
                    return;
                }

            }

            mPicCanvas = new Canvas(mPicBitmap);
            mDrawCanvas = new Canvas(mDrawBitmap);
        } else {
            mPicCanvas.drawPaint(mPaintBlack);
            mDrawCanvas.drawPaint(mPaintBlack);
        }
        // Frame fills the whole 560x640 area; pictures pasted at (42, 42) with size 480 end at
        // 522, inside it.
        mPicCanvas.drawBitmap(bmp, null, rect, null);

    }
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Returning false tells TextureView not to release the texture here; it is released in
     * onSurfaceTextureAvailable when a different one arrives. The thread keeps running but only
     * sleeps while paused.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        paused = true;
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }



    /**
     * Restarts the slideshow on a new list: the old thread is stopped and joined before the
     * bitmaps it draws with are recycled, then the first picture is loaded and a new thread
     * started. list must not be null, as its size is read at once. imageIdx returns to 0 but idx
     * does not, so the first transition may begin part way through its 10 frames.
     */
    public void setImageList(ArrayList<String> list) {
        AppLogger.info("PanelSurfaceView", "setImageList");
        stopSurfaceView();
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mImageList = new ArrayList<String>();
        imageIdx = 0;
        mImageList = list;
        mImageCount = mImageList.size();
        // After a successful first load mPreBitmap is still null; the first transition run,
        // drawCenterSquare, reads only mCurBitmap.
        recycleBitmap(mPreBitmap);
        mPreBitmap = null;
        recycleBitmap(mCurBitmap);
        mCurBitmap = null;
        loadCurrentImage();
        startSurfaceView();
    }

    /**
     * Starts a render thread that draws one frame about every 50 ms while a surface is available
     * and polls every 100 ms otherwise. mAnimCounter is reset so the new list begins with
     * transition 0.
     */
    private void startSurfaceView() {
        AppLogger.info("PanelSurfaceView", "startSurfaceView");
        mAnimCounter = 0;
        running = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // sleepMillis swallows InterruptedException, and Thread.sleep clears the
                    // interrupt flag when it throws, so an interrupt landing during a sleep does
                    // not end the loop; running turning false does.
                    while (running && !Thread.currentThread().isInterrupted()) {
                        if (paused == false) {
                            // drawFrame ignores its argument; the pictures come from mCurBitmap
                            // and mPreBitmap.
                            drawFrame(imageIdx);
                            sleepMillis(50);
                        } else {
                            sleepMillis(100);
                        }
                    }
                    AppLogger.info("PanelSurfaceView", "Thread  finish");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    /**
     * Also gives postFrame its 3.5 s pause on the last frame; an interrupt only cuts the sleep
     * short.
     */
    private void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called from the render thread after an allocation failure, so the visibility change
     * is posted to the UI thread. Once the view is GONE, postFrame and loadCurrentImage return at
     * once.
     */
    private void hideAndStop() {
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        });
        stopSurfaceView();
    }

    /**
     * Frees the Surface, the image list and every bitmap, and drops the paint, image loader and
     * canvases.
     */
    public void release() {
        if (mSurface != null) {
            mSurface.release();
        }
        if (mImageList != null) {
            mImageList.clear();
            mImageList = null;
        }
        mPaint = null;
        mImageLoader = null;
        mCanvas = null;
        mDrawCanvas = null;
        mPicCanvas = null;
        recycleBitmaps();
    }

    private void recycleBitmaps() {
        AppLogger.info("PanelSurfaceView", "recycleBitmaps");
        recycleBitmap(mDrawBitmap);
        mDrawBitmap = null;
        recycleBitmap(mPicBitmap);
        mPicBitmap = null;
        recycleBitmap(mPreBitmap);
        mPreBitmap = null;
        recycleBitmap(mCurBitmap);
        mCurBitmap = null;
        recycleBitmap(mBkBitmap);
        mBkBitmap = null;
        recycleBitmap(mSnapBitmap1);
        mSnapBitmap1 = null;
        recycleBitmap(mSnapBitmap2);
        mSnapBitmap2 = null;
        recycleBitmap(mSnapBitmap3);
        mSnapBitmap3 = null;
        recycleBitmap(mSnapBitmap4);
        mSnapBitmap4 = null;
    }

    /**
     * Only signals the thread and returns without waiting; setImageList joins it afterwards. The
     * interrupt cuts a current sleep short.
     */
    public void stopSurfaceView() {
        AppLogger.info("PanelSurfaceView", "stopSurfaceView");
        running = false;
        if (mThread != null && mThread.isAlive()) {
            mThread.interrupt();
        }
    }

    private void recycleBitmap(Bitmap bmp) {
        if (bmp != null) {
            bmp.recycle();
        }
    }

    /**
     * mSteps runs 0, 48, ..., 480 pixels; mScaleSteps1 grows from 0.3 to about 1.0 and
     * mScaleSteps2 shrinks from 1.0 to about 0.3 in steps of 0.07, so index 10 lands on one end of
     * each range (0.3 + 10 x 0.07 = 1.0).
     */
    private void initSteps() {
        stepSize = 48;
        for (int i = 0; i <= 10; i++) {
            mSteps[i] = stepSize * i;
            mScaleSteps1[i] = 0.3f + i * 0.07f;
            mScaleSteps2[i] = 1.0f - i * 0.07f;
        }
    }

    /**
     * Draws frame idx of the transition chosen by mAnimCounter, then advances idx. After frame 10
     * it moves to the next picture and loadCurrentImage shifts the current picture into
     * mPreBitmap. idx restarts at 1, so frame 0 is never drawn; with 14 transitions of 10 frames,
     * the 15th picture starts again at transition 0.
     */
    public void drawFrame(int id) {
        if (idx <= 10) {
            switch (mAnimCounter % 14) {
                case 0:
                    drawCenterSquare();
                    break;
                case 1:
                    drawSlideDown();
                    break;
                case 2:
                    drawWipeVertical();
                    break;
                case 3:
                    drawSplitVertical();
                    break;
                case 4:
                    drawWipeSplit();
                    break;
                case 5:
                    drawZoomCenter();
                    break;
                case 6:
                    drawHalfFlip();
                    break;
                case 7:
                    drawHalfSplit();
                    break;
                case 8:
                    drawBackgroundRotate();
                    break;
                case 9:
                    drawRotateZoom();
                    break;
                case 10:
                    drawZoomSpread();
                    break;
                case 11:
                    drawRotateOut();
                    break;
                case 12:
                    drawRotateIn();
                    break;
                case 13:
                    drawScaleRotate();
                    break;
            }
            idx++;
            if (idx > 10) {
                imageIdx++;
                idx = 1;
                mAnimCounter++;
                // An empty list gives mImageCount 0, so imageIdx stays 0.
                if (imageIdx >= mImageCount) {
                    imageIdx = 0;
                }
                loadCurrentImage();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * @param top    top坐标
     * @param left   left坐标
     * @param bottom bottom坐标
     * @param right  right坐标
     */
    private Rect makeRect(int top, int left, int bottom, int right) {
        // Null is returned only when bottom < top or right < left. Equal edges pass and give an
        // empty rectangle, as dstPreRect in drawWipeSplit at idx 10.
        if (right < left || bottom < top) {
            return null;
        }
        Rect r = new Rect();
        r.top = top;
        r.left = left;
        r.bottom = bottom;
        r.right = right;
        return r;
    }

    /**
     * 当前图片从左上角以方块逐步展开
     */
    private void drawCenterSquare() {
        Bitmap bmp = mCurBitmap;
        int step = mSteps[idx];
        Rect rect = makeRect(0, 0, step, step);
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.drawBitmap(bmp, rect, rect, null);
        postFrame(false);
    }

    /**
     * 垂直平铺消失
     */
    private void drawSplitVertical() {
        Bitmap bmp = mCurBitmap;
        int step1 = mSteps[idx];
        int step2 = mSteps[10 - idx];
        Rect srcRect = makeRect(0, 0, step1, bmp.getWidth());
        Rect dstRect = makeRect(step2, 0, bmp.getHeight(), bmp.getWidth());
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.drawBitmap(bmp, srcRect, dstRect, null);
        Bitmap prebmp = mPreBitmap;
        // Rows step1..480 of the previous image fill the top step2 rows, while the current
        // image's top step1 rows fill the bottom.
        Rect srcPreRect = makeRect(step1, 0, bmp.getHeight(), bmp.getWidth());
        Rect dstPreRect = makeRect(0, 0, step2, prebmp.getWidth());
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.drawBitmap(prebmp, srcPreRect, dstPreRect, null);
        postFrame(false);
    }

    /**
     * 从底部消失
     */
    private void drawSlideDown() {
        Bitmap bmp = mCurBitmap;
        int width = bmp.getWidth();
        int step1 = mSteps[idx];
        int step2 = bmp.getHeight() - step1;
        Rect srcRect = makeRect(step2, 0, bmp.getHeight(), width);
        Rect dstRect = makeRect(0, 0, step1, width);
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.drawBitmap(bmp, srcRect, dstRect, null);
        Bitmap preBmp = mPreBitmap;
        int step3 = bmp.getHeight() - step1;
        Rect srcPreRect = makeRect(0, 0, step3, width);
        Rect dstPreRect = makeRect(step1, 0, bmp.getHeight(), width);
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.drawBitmap(preBmp, srcPreRect, dstPreRect, null);
        postFrame(false);
    }

    /**
     * 从头到尾平移
     */
    private void drawWipeVertical() {
        Bitmap curBitmap = mCurBitmap;
        int step1 = mSteps[idx];
        int step2 = curBitmap.getHeight();

        Rect dstRect = makeRect(0, 0, step2, step1);
        Rect srcRect = makeRect(0, curBitmap.getWidth() - step1, curBitmap.getHeight(), curBitmap.getWidth());
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.drawBitmap(curBitmap, srcRect, dstRect, null);
        Bitmap preBitmap = mPreBitmap;
        Rect srcPreRect = makeRect(0, 0, curBitmap.getHeight(), curBitmap.getWidth() - step1);
        Rect dstPreRect = makeRect(0, step1, step2, curBitmap.getWidth());
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.drawBitmap(preBitmap, srcPreRect, dstPreRect, null);
        postFrame(false);
    }

    /**
     * 左半边从中线向左展开，右半边保持不动
     */
    private void drawHalfFlip() {
        Bitmap curBitmap = mCurBitmap;
        Rect leftHalf = makeRect(0, 0, curBitmap.getHeight(), curBitmap.getWidth() >> 1);
        Rect rightHalf = makeRect(0, curBitmap.getWidth() >> 1, curBitmap.getHeight(), curBitmap.getWidth());
        Rect dstLeftRect = makeRect(0, (curBitmap.getWidth() - mSteps[idx]) >> 1, curBitmap.getHeight(), curBitmap.getWidth() >> 1);
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.drawBitmap(curBitmap, leftHalf, dstLeftRect, null);
        mDrawCanvas.drawBitmap(curBitmap, rightHalf, rightHalf, null);
        postFrame(false);
    }

    /**
     * 当前图片从右侧滑入，前一张图片向左滑出
     */
    private void drawWipeSplit() {
        Bitmap curBitmap = mCurBitmap;
        int step1 = mSteps[idx];
        int step2 = curBitmap.getHeight();
        int step3 = mSteps[10 - idx];
        Rect srcRect = makeRect(0, 0, curBitmap.getHeight(), step1);
        Rect dstRect = makeRect(0, step3, curBitmap.getHeight(), curBitmap.getWidth());
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.drawBitmap(curBitmap, srcRect, dstRect, null);
        Bitmap preBitmap = mPreBitmap;
        Rect srcPreRect = makeRect(0, step1, curBitmap.getHeight(), curBitmap.getWidth());
        Rect dstPreRect = makeRect(0, 0, step2, step3);
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.drawBitmap(preBitmap, srcPreRect, dstPreRect, null);
        postFrame(false);
    }

    /**
     * 从中心放大的局部逐步缩放到整张图片
     */
    private void drawZoomCenter() {
        Bitmap curBitmap = mCurBitmap;
        Rect srcRect = new Rect();
        srcRect.left = ((curBitmap.getWidth() - mSteps[idx]) >> 1);
        srcRect.top = (curBitmap.getHeight() - mSteps[idx]) >> 1;
        srcRect.right = ((curBitmap.getWidth() + mSteps[idx]) >> 1);
        srcRect.bottom = (curBitmap.getHeight() + mSteps[idx]) >> 1;
        Rect dstCurRect = new Rect();
        dstCurRect.top = 0;
        dstCurRect.left = 0;
        dstCurRect.right = curBitmap.getWidth();
        dstCurRect.bottom = curBitmap.getHeight();
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.drawBitmap(curBitmap, srcRect, dstCurRect, null);
        postFrame(false);
    }

    /**
     * 右半边从中线向右展开，左半边保持不动
     */
    private void drawHalfSplit() {
        Bitmap curBitmap = mCurBitmap;
        Rect leftHalf = makeRect(0, 0, curBitmap.getHeight(), curBitmap.getWidth() >> 1);
        Rect rightHalf = makeRect(0, curBitmap.getWidth() >> 1, curBitmap.getHeight(), curBitmap.getWidth());
        Rect dstRightRect = makeRect(0, curBitmap.getWidth() >> 1, curBitmap.getHeight(), (curBitmap.getWidth() + mSteps[idx]) >> 1);
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.drawBitmap(curBitmap, leftHalf, leftHalf, null);
        mDrawCanvas.drawBitmap(curBitmap, rightHalf, dstRightRect, null);
        postFrame(false);
    }

    /**
     * 带相框的前一张图片从保存的位置逐步放大、回正，最后铺满画面
     */
    private void drawScaleRotate() {
        drawFullBitmap(mSnapBitmap3);
        Bitmap preBitmap = mPreBitmap;
        int idx2 = idx;
        if (idx2 != 10) {
            mPicCanvas.drawBitmap(preBitmap, 42.f, 42.f, null);
        }
        float sx = mScaleSteps1[idx];
        float sy = mScaleSteps1[idx];
        float degree = idx * 4 - 40;
        int offsetX = mSavedDrawX / 10;
        int offsetY = mSavedDrawY / 10;
        int drawX = idx2 == 10 ? 0 : mSavedDrawX - offsetX * idx;
        int drawY = idx2 == 10 ? 0 : mSavedDrawY - offsetY * idx;
        if (mDrawCanvas == null) {
            return;
        }
        if (idx2 != 10) {
            mDrawCanvas.save();
            mDrawCanvas.translate(drawX, drawY);
            mDrawCanvas.rotate(degree);
            mDrawCanvas.scale(sx, sy);
            mDrawCanvas.drawBitmap(mPicBitmap, 0, 0, mPaint);
            mDrawCanvas.restore();
        } else {
            mDrawCanvas.drawBitmap(preBitmap, 0, 0, null);
        }
        postFrame(true);
    }

    /**
     * 带相框的当前图片倾斜着从右上方移入
     */
    private void drawRotateZoom() {
        drawFullBitmap(mSnapBitmap1);
        Bitmap curBitmap = mCurBitmap;
        mPicCanvas.drawBitmap(curBitmap, 42.f, 42.f, null);
        int offsetX = ((curBitmap.getWidth() >> 2) / 10);
        int offsetY = ((curBitmap.getHeight() >> 2) / 10);
        int drawX = 480 - offsetX * idx - 28;
        int drawY = -offsetY * (10 - idx) + 18;

        if (mDrawCanvas == null) {
            return;
        }
        // translate, scale and rotate each pre-concatenate, so the framed bitmap is turned about
        // its top-left corner, shrunk to 168 x 192 and then placed at (drawX, drawY).
        mDrawCanvas.save();
        mDrawCanvas.translate(drawX, drawY);
        mDrawCanvas.scale(0.3f, 0.3f);
        mDrawCanvas.rotate(40);
        mDrawCanvas.drawBitmap(mPicBitmap, 0, 0, mPaint);
        mDrawCanvas.restore();
        if (10 == idx) {
            try {
                mSnapBitmap2 = Bitmap.createBitmap(mDrawBitmap);
            }catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                // A failed copy hides the view and stops the thread, but this frame is still
                // posted.
                hideAndStop();
            }
        }
        postFrame(true);
    }

    /**
     * 在背景上，带相框的当前图片逐步缩小并逆时针旋转
     */
    private void drawBackgroundRotate() {
        if (mBkBitmap == null) {
            // Decoded once and kept until recycleBitmaps.
            mBkBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.bk, null);
        }
        drawFullBitmap(mBkBitmap);
        Bitmap curBitmap = mCurBitmap;
        mPicCanvas.drawBitmap(curBitmap, 42.f, 42.f, null);
        float sx = mScaleSteps2[idx];
        float sy = mScaleSteps2[idx];
        float degree = 0 - idx * 4;
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.save();
        mDrawCanvas.translate(28, (curBitmap.getHeight() - 8) >> 2);
        mDrawCanvas.rotate(degree);
        mDrawCanvas.scale(sx, sy);
        mDrawCanvas.drawBitmap(mPicBitmap, 0, 0, mPaint);
        mDrawCanvas.restore();
        if (10 == idx) {
            try {
                mSnapBitmap1 = Bitmap.createBitmap(mDrawBitmap);
            }catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                hideAndStop();
            }
        }
        postFrame(true);
    }

    /**
     * 缩小的相框图片从左上方斜向移到右下方
     */
    private void drawZoomSpread() {
        drawFullBitmap(mSnapBitmap2);

        Bitmap curBitmap = mCurBitmap;
        int drawX, drawY;
        mPicCanvas.drawBitmap(curBitmap, 42.f, 42.f, null);
        int step_x = ((mPicBitmap.getWidth() >> 1) / 10);
        int step_y = ((mPicBitmap.getHeight() >> 1) / 10);
        if (idx <= 5) {
            drawX = -(5 - idx) * step_x;
            drawY = -(5 - idx) * step_y;
        } else {
            drawX = step_x * (idx - 5 + 1);
            drawY = step_y * (idx - 5);
        }
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.save();
        mDrawCanvas.translate(drawX, drawY);
        mDrawCanvas.scale(0.3f, 0.3f);
        mDrawCanvas.drawBitmap(mPicBitmap, 0, 0, null);
        mDrawCanvas.restore();
        if (10 == idx) {
            try {
                mSnapBitmap4 = Bitmap.createBitmap(mDrawBitmap);
            }catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                hideAndStop();
            }
        }
        postFrame(true);
    }

    /**
     * 倾斜的相框图片向左上方移动
     */
    private void drawRotateOut() {
        drawFullBitmap(mSnapBitmap4);
        Bitmap curBitmap = mCurBitmap;
        mPicCanvas.drawBitmap(curBitmap, 42.f, 42.f, null);
        int drawX = 480 - ((curBitmap.getWidth() >> 2) / 10) * idx - 28;
        int drawY = 480 - ((curBitmap.getHeight() >> 2) / 10) * idx;

        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.save();
        mDrawCanvas.translate(drawX, (drawY + curBitmap.getWidth()) >> 2);
        mDrawCanvas.scale(0.3f, 0.3f);
        mDrawCanvas.rotate(40);
        mDrawCanvas.drawBitmap(mPicBitmap, 0, 0, mPaint);
        mDrawCanvas.restore();
        if (10 == idx) {
            try {
                mSnapBitmap3 = Bitmap.createBitmap(mDrawBitmap);
            }catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                hideAndStop();
            }
        }
        postFrame(true);
    }

    /**
     * 反向倾斜的相框图片从左下方向右上方移动，并记下最后的位置
     */
    private void drawRotateIn() {
        drawFullBitmap(mSnapBitmap3);
        Bitmap curBitmap = mCurBitmap;
        mPicCanvas.drawBitmap(curBitmap, 42.f, 42.f, null);
        int step_x = ((curBitmap.getWidth() >> 2) / 10);
        int step_y = ((curBitmap.getHeight() >> 2) / 10);
        int drawX = step_x * idx - (curBitmap.getWidth() >> 2) + 28;
        int drawY = 480 - step_y * idx - 28;
        if (mDrawCanvas == null) {
            return;
        }
        mDrawCanvas.save();
        mDrawCanvas.translate(drawX, drawY);
        mDrawCanvas.scale(0.3f, 0.3f);
        mDrawCanvas.rotate(-40);
        mDrawCanvas.drawBitmap(mPicBitmap, 0, 0, mPaint);
        mDrawCanvas.restore();
        if (10 == idx) {
            mSavedDrawX = drawX;
            mSavedDrawY = drawY;
        }
        postFrame(true);
    }

    /**
     * A null bitmap draws nothing, leaving the previous frame underneath.
     */
    private void drawFullBitmap(Bitmap bmp) {
        if (bmp != null && mDrawCanvas != null) {
            mDrawCanvas.drawBitmap(bmp, 0, 0, null);
        }
    }

    /**
     * bAlpha picks the filtering paint for frames holding scaled or rotated pictures. After frame
     * 10 the render thread sleeps 3.5 s so each finished picture stays on screen; if lockCanvas
     * returns null, the frame and that pause are skipped.
     */
    private void postFrame(boolean bAlpha) {
        if (getVisibility() != VISIBLE) {
            return;
        }
        if (mSurface != null) {
            mCanvas = mSurface.lockCanvas(dstRect);
            if (mCanvas != null) {
                if (bAlpha) {
                    mCanvas.drawBitmap(mDrawBitmap, mRectClip, dstRect, mPaint);
                } else {
                    mCanvas.drawBitmap(mDrawBitmap, mRectClip, dstRect, null);
                }
                mSurface.unlockCanvasAndPost(mCanvas);
                if (10 == idx) {
                    sleepMillis(3500);
                }
            }
        }
    }

    /**
     * Reads the picture at imageIdx from the image loader's disk cache, scales it to 480 x 480 and
     * makes it mCurBitmap, moving the old current picture to mPreBitmap and recycling the older
     * one. It does nothing while the view is not visible, so imageIdx can advance with no change
     * of picture.
     */
    protected void loadCurrentImage() {
        if (mImageList == null) return;
        if (getVisibility() != VISIBLE) return;
        try {
            FileInputStream fs = null;
            File f = mImageList.isEmpty() ? null : mImageLoader.getDiskCache().get(mImageList.get(imageIdx));
            Bitmap bmp = null;
            if (f != null) {
                try {
                    fs = new FileInputStream(f);
                    bmp = BitmapUtils.decodeSampledBitmap(getResources(), 0, fs);
                    if (bmp != null) {
                        // createScaledBitmap may return its input when the size already matches,
                        // so the source is recycled only when a new bitmap came back.
                        Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, 480, 480, true);
                        if (bmp != bmp2) {
                            bmp.recycle();
                        }
                        if (null != mPreBitmap) {
                            mPreBitmap.recycle();
                            mPreBitmap = null;
                        }
                        mPreBitmap = mCurBitmap;
                        mCurBitmap = bmp2;
                        return;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                }finally {
                    if (fs != null) {
                        try {
                            fs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // When the picture cannot be read, the last two pictures are swapped so the next
            // transition still moves between the two most recent ones.
            if (null != mPreBitmap && null != mCurBitmap) {
                bmp = mPreBitmap;
                mPreBitmap = mCurBitmap;
                mCurBitmap = bmp;
            }
            // With no picture at all, a placeholder scaled to 480 x 480 serves as both previous
            // and current.
            if (null == mCurBitmap) {
                AppLogger.info("PanelSurfaceView", "decodeBitmap  mCurBitmap  null");
                bmp = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.song_friends_head_bg2, null);
                if (bmp != null) {
                    bmp = Bitmap.createScaledBitmap(bmp, 480, 480, true);
                    mPreBitmap = mCurBitmap = bmp;
                }
            }
            // Keeps mPreBitmap set for the transitions that read it, sharing the current picture
            // when there is no other.
            if (null == mPreBitmap) {
                AppLogger.info("PanelSurfaceView", "decodeBitmap  mPreBitmap  null");
                mPreBitmap = mCurBitmap;
            }
        }catch (OutOfMemoryError e)
        {
            e.printStackTrace();
            hideAndStop();
        }

    }
}
