/*
 * Draws a prize wheel whose ten slots are painted once into an off-screen bitmap, then rotated as
 * a whole in onDraw. startSpin starts a background thread that accelerates the rotation and waits
 * for spinTo to pick a target. After at least two seconds it snaps the wheel to that target's
 * angle, decelerates, and posts the listener on the UI thread. Volatile fields carry the stop,
 * target, finished and recycled states between the UI thread and the spin thread. setData and
 * image-load callbacks null wheelBitmap so the next onDraw rebuilds it; release recycles the
 * bitmaps and makes a running spin exit.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.Prize;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class TurntableView extends View implements Runnable {

    public interface OnTurnFinishListener {
        void onTurnFinish(Prize prize);
    }

    private Bitmap energyBitmap;
    private Bitmap beanBitmap;
    private Bitmap emptyBitmap;
    private Bitmap wheelBitmap;
    private SparseArray<Bitmap> digitBitmaps;

    private RectF prizeRect;
    private Paint paint;

    private float centerX;
    private float centerY;

    private float viewWidth, viewHeight;

    private float numberRight, numberBottom;

    /**
     * When the thread should stop.
     */
    private volatile boolean stopRequested;
    /**
     * Set by spinTo. Until then the first loop in run keeps turning with no target.
     */
    private volatile boolean targetSelected;

    /**
     * The slot under the last ACTION_DOWN inside the wheel, or -1 when the touch began outside it.
     */
    private int selectedIndex = -1;
    private volatile int targetIndex;

    private ArrayList<Prize> prizes;

    /**
     * Keyed by the URI passed to ImageLoader. drawWheel looks images up by getInfo().getImg(), so
     * the two keys must match.
     */
    private HashMap<String, Bitmap> prizeImages = new HashMap<String, Bitmap>();

    private OnTurnFinishListener turnFinishListener;

    /**
     * Current rotation in degrees, updated by the spin thread.
     */
    private volatile float rotation;

    /**
     * Degrees added to rotation each frame of about 16 ms; only the spin thread changes it after
     * startSpin.
     */
    private float speed;

    private volatile boolean finished;

    private volatile boolean recycled = false;

    /**
     * One drawable per decimal digit, indexed by the digit's value; drawWheel decodes each lazily
     * into digitBitmaps.
     */
    private int[] digitResIds = new int[] { R.drawable.x_0, R.drawable.x_1, R.drawable.x_2, R.drawable.x_3,
            R.drawable.x_4, R.drawable.x_5, R.drawable.x_6, R.drawable.x_7, R.drawable.x_8, R.drawable.x_9 };

    public TurntableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmaps();
    }

    public TurntableView(Context context) {
        super(context);
        initBitmaps();
    }

    private void initBitmaps() {
        digitBitmaps = new SparseArray<Bitmap>();
        rotation = 0;
        finished = true;
        paint = new Paint();
        paint.setAntiAlias(true);
        prizeRect = new RectF();

        beanBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.prize_bean, null);
        energyBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.prize_energy, null);
        emptyBitmap = BitmapUtils.decodeSampledBitmap(getResources(), R.drawable.x_x, null);
    }

    /**
     * Gives 360 minus 36 times the index: index 0 gives 360 and index 3 gives 252. Index 9,
     * anything above it, and negatives all fall through to 36.
     */
    private int angleForIndex(int index) {
        if (index == 0) {
            return 360;
        } else if (index == 1) {
            return 324;
        } else if (index == 2) {
            return 288;
        } else if (index == 3) {
            return 252;
        } else if (index == 4) {
            return 216;
        } else if (index == 5) {
            return 180;
        } else if (index == 6) {
            return 144;
        } else if (index == 7) {
            return 108;
        } else if (index == 8) {
            return 72;
        } else {
            return 36;
        }
    }

    private void drawWheel() {
        // Prizes need a mutable ARGB copy of the blank wheel to paint onto. onDraw draws the
        // result unscaled at 0,0.
        wheelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.turntable_turn).copy(Bitmap.Config.ARGB_8888,
                true);
        Canvas canvas = new Canvas(wheelBitmap);
        int itemCount = 10;
        for (int i = 0; prizes != null && i < prizes.size(); i++) {
            canvas.save();
            // The slot count is fixed at ten, so 360 / 10 places prize i rotated 36*i degrees
            // clockwise around the centre.
            canvas.rotate(360 / itemCount * i, centerX, centerY);
            // After rotating, the content moves 24 dp inward from the rim.
            canvas.translate(0, ScreenUtils.dipToPx(24));
            Prize prize = prizes.get(i);
            // Types 1 and 2 use the bundled bean and energy icons. Types 3 to 5 use the downloaded
            // image only once it is loaded and not recycled. Other types get no icon but still get
            // a number.
            switch (prize.getType()) {
            case 1:
                canvas.drawBitmap(beanBitmap, null, prizeRect, paint);
                break;
            case 2:
                canvas.drawBitmap(energyBitmap, null, prizeRect, paint);
                break;
            case 3:
            case 4:
            case 5:
                Bitmap bitmap = prizeImages.get(prize.getInfo().getImg());
                if (bitmap != null && !bitmap.isRecycled()) {
                    canvas.drawBitmap(bitmap, null, prizeRect, paint);
                }
                break;
            default:
                break;
            }

            // Digits are laid out right to left, ending at numberRight
            String numberStr = String.valueOf(prize.getNum());
            RectF[] numberRects = new RectF[numberStr.length()];
            // Digits are placed right to left. For 120, '0' ends at numberRight, '1' sits left of
            // it and '2' left of that. Each rect takes that digit bitmap's own width and the last
            // digit's top and bottom.
            for (int j = numberStr.length() - 1; j >= 0; j--) {
                int index = Integer.valueOf("" + numberStr.charAt(j));
                Bitmap numBitmap = null;
                if (digitBitmaps.get(index) == null) {
                    numBitmap = BitmapUtils.decodeSampledBitmap(getResources(), digitResIds[index], null);
                    digitBitmaps.put(index, numBitmap);
                } else {
                    numBitmap = digitBitmaps.get(index);
                }
                if (j == numberStr.length() - 1) {
                    numberRects[j] = new RectF(numberRight - numBitmap.getWidth(), numberBottom - numBitmap.getHeight(),
                            numberRight, numberBottom);
                } else {
                    numberRects[j] = new RectF(numberRects[j + 1].left - numBitmap.getWidth(), numberRects[j + 1].top,
                            numberRects[j + 1].left, numberRects[j + 1].bottom);
                }
                canvas.drawBitmap(numBitmap, null, numberRects[j], paint);
            }
            // The prefix image sits just left of the leftmost digit, bottom-aligned with it.
            canvas.drawBitmap(
                    emptyBitmap,
                    null,
                    new RectF(numberRects[0].left - emptyBitmap.getWidth(), numberRects[0].bottom - emptyBitmap.getHeight(),
                            numberRects[0].left, numberRects[0].bottom), paint);
            canvas.restore();
        }
    }

    public void startSpin() {
        // Every spin restarts from angle 0 at the slowest speed, with no target and the stop flag
        // cleared.
        rotation = 0;
        speed = 1.125f;
        targetSelected = false;
        finished = false;
        stopRequested = false;
        // Each call starts a new thread; isFinished reports whether the previous spin has ended.
        new Thread(this).start();
    }

    public void cancelSpin() {
        // This only sets the flag. The thread leaves its loops at the next check and resets the
        // rotation instead of calling the listener.
        stopRequested = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first measure, the centre and slot rects are unset, so nothing is drawn.
        if (viewWidth == 0 && viewHeight == 0) {
            return;
        }
        // The composed wheel is rebuilt whenever it has been cleared or recycled.
        if (wheelBitmap == null || wheelBitmap.isRecycled()) {
            drawWheel();
        }
        // The spin thread writes rotation and posts invalidations, so each redraw uses the latest
        // angle.
        canvas.rotate(rotation, centerX, centerY);
        canvas.drawBitmap(wheelBitmap, 0, 0, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        centerX = viewWidth / 2f;
        centerY = viewHeight / 2f;

        // The bean icon's size defines the slot rect, centred at the top of the view. Digits end 8
        // dp inside its right edge and 4 dp above its bottom.
        float left = (viewWidth - beanBitmap.getWidth()) / 2f;
        prizeRect.set(left, 0, left + beanBitmap.getWidth(), beanBitmap.getHeight());
        numberRight = left + beanBitmap.getWidth() - ScreenUtils.dipToPx(8);
        numberBottom = beanBitmap.getHeight() - ScreenUtils.dipToPx(4);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Make sure motion was inside the turntable
            if (Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2)) < centerX) {
                float angle = angleOf(x, y);
                selectedIndex = prizeIndexAt(angle);
            } else {
                // Touch was outside the turntable
                selectedIndex = -1;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2)) < centerX) {
                float angle1 = angleOf(x, y);
                int finalIndex = prizeIndexAt(angle1);
                // A tap counts only when down and up land in the same slot; here it is only
                // logged.
                if (finalIndex == selectedIndex) {
                    Log.w("debugg", "" + finalIndex);
                }
            }
            break;
        }
        return true;
    }

    /**
     * Returns the angle in [0, 360) with 0 to the right, increasing clockwise because y grows
     * downward. Straight below gives 90. For dx=1, dy=-1, atan gives -45, plus 360 makes 315. For
     * dx=-1, dy=1, it is -45 plus 180, which is 135.
     */
    private float angleOf(float x, float y) {
        float r;
        if (x == centerX) {
            r = y > centerY ? (90) : 270;
        } else {
            float angle = (float) ((float) Math.atan((y - centerY) / (x - centerX)) * 180f / Math.PI);
            if (x < centerX) {
                angle += 180;
            } else if (y < centerY) {
                angle += 360;
            }
            r = angle;
        }
        return r;
    }

    // Determine which prize they tapped on
    private int prizeIndexAt(float angle) {
        // Touch angles ignore the current rotation. Straight up (270) lands in [252, 288), which
        // is slot 0, painted at the top unrotated. Slot 1, painted 36 degrees clockwise, sits near
        // 306, inside [288, 324).
        if (angle >= 324) {
            return 2;
        } else if (angle >= 288) {
            return 1;
        } else if (angle >= 252) {
            return 0;
        } else if (angle >= 216) {
            return 9;
        } else if (angle >= 180) {
            return 8;
        } else if (angle >= 144) {
            return 7;
        } else if (angle >= 108) {
            return 6;
        } else if (angle >= 72) {
            return 5;
        } else if (angle >= 36) {
            return 4;
        } else {
            return 3;
        }
    }

    @Override
    public void run() {
        // startTime enforces the two-second minimum spin before the snap.
        long startTime = System.currentTimeMillis();
        float targetRotation = -1;
        // This phase ends once a target is chosen and rotation equals it exactly, or on cancel or
        // release.
        while (!recycled && !stopRequested && (!targetSelected || this.rotation != targetRotation)) {
            long startDraw = System.currentTimeMillis();
            rotation += speed;
            // Whenever the truncated angle is a multiple of 45 and speed is below 18, speed
            // quadruples: 1.125, 4.5, 18, then stays there.
            if ((int) rotation % 45 == 0 && speed < 18) {
                speed *= 4;
            }
            rotation %= 360;
            if (targetSelected) {
                if (targetRotation == -1) {
                    // The target is computed once per spin, from the slot angle minus a fixed
                    // offset.
                    targetRotation = angleForIndex(targetIndex) - 98.79901f;
                }
                // Once the wheel passes the target or wraps to 0 after two seconds, it snaps to
                // the target and the loop condition ends this phase.
                if (rotation > targetRotation || rotation == 0) {
                    // Spin for at least two seconds before stopping on the target
                    if (startDraw - startTime > 2000) {
                        rotation = targetRotation;
                    }
                }
            }
            try {
                // The sleep fills the rest of a 16 ms frame. If a frame ran longer, the negative
                // argument makes Thread.sleep throw IllegalArgumentException, and the catch lets
                // the loop go on without pausing.
                Thread.sleep(16 - (System.currentTimeMillis() - startDraw));
            } catch (Exception e) {
                e.printStackTrace();
            }
            postInvalidate();
        }
        // Slow down until the speed runs out
        while (!recycled && !stopRequested && speed >= 0) {
            long startDraw = System.currentTimeMillis();
            rotation += speed;
            speed -= 0.2;
            rotation %= 360;
            postInvalidate();
            try {
                Thread.sleep(16 - (System.currentTimeMillis() - startDraw));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finished = true;
        // After a normal finish, the listener runs on the UI thread with prizes.get(targetIndex),
        // unless release happened meanwhile. A cancelled spin returns the wheel to 0 instead.
        if (!stopRequested) {
            if (turnFinishListener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!recycled) {
                            turnFinishListener.onTurnFinish(prizes.get(targetIndex));
                        }
                    }
                });
            }
        } else {
            resetRotation();
        }
    }

    /**
     * The list must be non-null. Types 3 to 5 request their image asynchronously, and each
     * finished load stores it and nulls wheelBitmap so the next onDraw repaints every slot.
     */
    public void setData(ArrayList<Prize> prizes) {
        this.prizes = prizes;
        for (Prize prize : prizes) {
            if (prize.getType() == 3 || prize.getType() == 4 || prize.getType() == 5) {
                ImageLoader.getInstance().loadImage(prize.getInfo().getImg(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        prizeImages.put(imageUri, loadedImage);
                        wheelBitmap = null;
                        TurntableView.this.invalidate();
                    }
                });
            }
        }
        wheelBitmap = null;
        invalidate();
    }

    /**
     * @param listener
     *            Called when a spin finishes with the selected prize.
     */
    public void setOnTurnFinishListener(OnTurnFinishListener listener) {
        turnFinishListener = listener;
    }

    /**
     * @param index
     *            Selects a prize to spin to.
     */
    public void spinTo(int index) {
        // The index is written before the flag, so the spin thread sees the new index once it
        // reads targetSelected as true. The listener later reads prizes.get(index), so the index
        // must be valid.
        targetIndex = index;
        targetSelected = true;
    }

    /**
     * Recycles every decoded bitmap and clears the same list object given to setData. Setting
     * recycled makes a running spin exit and suppresses its listener callback.
     */
    public void release() {
        if (beanBitmap != null && !beanBitmap.isRecycled()) {
            beanBitmap.recycle();
            beanBitmap = null;
        }
        if (energyBitmap != null && !energyBitmap.isRecycled()) {
            energyBitmap.recycle();
            energyBitmap = null;
        }
        if (emptyBitmap != null && !emptyBitmap.isRecycled()) {
            emptyBitmap.recycle();
            emptyBitmap = null;
        }
        if (wheelBitmap != null && !wheelBitmap.isRecycled()) {
            wheelBitmap.recycle();
            wheelBitmap = null;
        }
        for (int i = 0; i < digitBitmaps.size(); i++) {
            Bitmap bitmap = digitBitmaps.valueAt(i);
            bitmap.recycle();
        }
        digitBitmaps.clear();
        if (prizes != null) {
            prizes.clear();
        }
        recycled = true;
    }

    /**
     * postInvalidate works off the UI thread, which run relies on when a spin is cancelled.
     */
    public void resetRotation() {
        rotation = 0f;
        postInvalidate();
    }

    /**
     * False only while a spin started by startSpin is still running.
     */
    public boolean isFinished() {
        return finished;
    }
}
