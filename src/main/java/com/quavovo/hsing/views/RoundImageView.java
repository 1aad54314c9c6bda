/*
 * Draws the image drawable as a circle, optionally inside a coloured ring, and layers a noble
 * frame, a gift-rank badge and an anchor icon on top. onDraw recomputes the content box
 * (contentWidth, contentHeight, offsetX, offsetY) and the radius on every pass and stores them in
 * fields. drawRing and drawCircleBitmap read those fields, so they are only meaningful when called
 * from onDraw after that step. The setters only change state and ask for a redraw. The noble frame
 * and the anchor icon arrive asynchronously and are dropped if a newer request has replaced them.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ScreenUtils;

/**
 * 圆形ImageView
 */
public class RoundImageView extends ImageView {
    /**
     * onDraw draws the ring only when this differs from defaultColor, so colour 0 means no ring
     * even if ringWidth is set.
     */
    private int ringColor = 0;// 边环颜色值
    /**
     * Ring width in pixels, converted from dp by setRing.
     */
    private int ringWidth = 0;// 边环尺寸
    private int defaultColor = 0;// 边环默认颜色值
    private Context context;

    /**
     * The content box fields are overwritten at the start of every onDraw. When a gift or a noble
     * frame is shown, the box shrinks to 1/1.212 of the view so the overlay has room around the
     * circle.
     */
    private float contentWidth = 0;
    private float contentHeight = 0;
    private float radius = 0;
    private float offsetX;
    private float offsetY;
    /**
     * Half-transparent black paint, set up in init, used for the pressed overlay circle.
     */
    private Paint borderPaint = new Paint();
    /**
     * Shared by the frame, badge and icon bitmaps, which are all stretched into their rectangles.
     */
    private Paint bitmapPaint=new Paint();

    /**
     * The flag shrinks the content box at once. The frame bitmap itself appears only when the
     * loader thread delivers it.
     */
    private boolean hasNoblePendant;
    private int noblePendantResid;// the frame last asked for, 0 for none
    /**
     * Allocated in setNoblePendant before any load starts, so it exists whenever
     * noblePendantBitmap is non-null.
     */
    private Rect noblePendantRect;
    private Bitmap noblePendantBitmap;
    private boolean hasGift;
    private Rect giftRect;
    private Bitmap giftBitmap;
    /**
     * Set only by onTouchEvent, and only while a click listener is present.
     */
    private boolean pressed;
    private OnClickListener clickListener;
    private boolean scaled = false;//是否item缩放
    private boolean layoutApplied = false;//layout是否已设置
    private float scaleFactor = 0;//item缩放因子（默认未缩放）
    /**
     * 主播头像旁边的标志
     */
    private Bitmap anchorIcon;
    /**
     * Created together with anchorIcon in onLoadingComplete; onDraw touches it only when
     * anchorIcon is non-null.
     */
    private Rect anchorIconRect;
    private String anchorIconUrl;// the icon url last set

    /**
     * NONE matches no case in setGiftIcon's switch, so it decodes no badge.
     */
    public enum GiftRank {
        FIRST, SECOND, THIRD,NONE
    }

    public RoundImageView(Context context) {
        super(context);
        init(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors end here. Only the paints are configured; ring and overlays start off.
     */
    private void init(Context context) {
        this.context = context;
        borderPaint.setColor(0x7f000000);
        borderPaint.setAntiAlias(true);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
    }

    /**
     * Converts dp to px, rounding to nearest: 2 dp at density 1.5 gives 3 px. A width of 0 is
     * ignored and keeps any earlier ring; resetRing removes it.
     */
    public void setRing(float width, int color) {
        if(width==0){
            return;
        }
        ringWidth = (int) (width * context.getResources().getDisplayMetrics().density + 0.5f);
        ringColor = color;
        postInvalidate();
    }

    public void resetRing() {
        // Zeroing the colour makes onDraw's ring test fail, so no ring is drawn.
        ringWidth = 0;
        ringColor = 0;
        postInvalidate();
    }

    /**
     * scaleFactor 1.212 grows the view and 1 / 1.212 shrinks it, and the sizes are rounded, so
     * scaling up then down gives the size back (100 px, 121 px, 100 px) and toggling keeps to two
     * sizes. layoutApplied stops a repeated call with the same flag from scaling twice. It is reset
     * when the flag flips.
     */
    public void setScale(boolean scale) {
        if (this.scaled != scale) {
            this.scaled = scale;
            layoutApplied = false;
        }
        if (scaled) {
            scaleFactor = 1.212f;
        } else {
            scaleFactor = 1 / 1.212f;
        }
        if (!layoutApplied) {
            layoutApplied = true;
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams == null) {
                // Without layout params, the new size comes from the measured width, truncated,
                // and is used for both width and height.
                setLayoutParams(new ViewGroup.LayoutParams((int) (getMeasuredWidth() * scaleFactor), (int) (getMeasuredWidth() * scaleFactor)));
            } else {
                // A width of 0 leaves layoutApplied false, so a later call retries the scaling.
                if (layoutParams.width == 0) {
                    layoutApplied = false;
                } else {
                    layoutParams.width = Math.round(layoutParams.width * scaleFactor);
                    layoutParams.height = Math.round(layoutParams.height * scaleFactor);
                    requestLayout();
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            // The check is by exact class, so only a plain NinePatchDrawable is skipped.
            return;
        } else if (drawable.getClass() == NinePatchDrawable.class) {
            //.9图不处理
            return;
        }
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (getWidth() > 0 && getHeight() > 0) {
            // A shape, colour or vector drawable is drawn into a bitmap of the view's size first.
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(new Canvas(bitmap));
        }
        // The bitmap stays null for a non-bitmap drawable while the view has no size yet.
        if (bitmap == null) {
            return;
        } else if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        contentWidth = getWidth();
        contentHeight = getHeight();
        offsetX = 0;
        offsetY = 0;
        // A gift shrinks each side to 1/1.212 and moves the circle to the bottom-left. A 121 px
        // view gives content of about 99.8 px, offsetY of about 21.2 and offsetX of 0.
        if (hasGift) {
            contentWidth = getWidth() * 1.0f / 1.212f;
        }
        if (hasGift) {
            contentHeight = getHeight() * 1.0f / 1.212f;
            offsetY = getHeight() - contentHeight;
        }
        // A noble pendant centres the content instead. When both flags are set these assignments
        // run last, so the circle is centred with offsets of about 10.6 each.
        if (hasNoblePendant) {
            contentWidth = getWidth() * 1.0f / 1.212f;
            offsetX = (getWidth() - contentWidth) / 2;
        }

        if (hasNoblePendant) {
            contentHeight = getHeight() * 1.0f / 1.212f;
            offsetY = (getHeight() - contentHeight) / 2;
        }

        // The radius is half the shorter content side, so a 100 by 60 box gives 30.
        radius = contentWidth < contentHeight ? contentWidth : contentHeight;
        radius = radius / 2;
        if (radius <= 0) {
            return;
        }

        // The ring is drawn as a full disc of the outer radius, and the image is drawn over it
        // with a radius smaller by ringWidth. Radius 50 with a ring of 4 gives a 50 px disc under
        // a 46 px image, leaving a 4 px edge visible.
        if (ringColor != defaultColor) {// 画外环
            int excircleWidth = ringWidth;// 外环线宽
            radius = radius - excircleWidth;// 抽去边框
            if (radius <= 0) {
                return;
            }
            drawRing(canvas, radius + excircleWidth, ringColor);// 画出边框
        }
        drawCircleBitmap(canvas, bitmap, radius);// 画出图片

        // The overlay uses the image radius, so it darkens the picture but not the ring.
        if (pressed) {
            canvas.drawCircle(offsetX + contentWidth / 2, offsetY + contentHeight / 2, radius, borderPaint);
        }
        // The noble frame is drawn only while there is no gift badge. Both overlays are stretched
        // over the whole view, not just the content box.
        if(noblePendantBitmap!=null && giftBitmap == null){
            noblePendantRect.left = 0;
            noblePendantRect.right = getWidth();
            noblePendantRect.top = 0;
            noblePendantRect.bottom = getHeight();
            canvas.drawBitmap(noblePendantBitmap, null, noblePendantRect,bitmapPaint);
        }
        if (giftBitmap!= null) {
            giftRect.left = 0;
            giftRect.right = getWidth();
            giftRect.top = 0;
            giftRect.bottom = getHeight();
            canvas.drawBitmap(giftBitmap, null, giftRect,bitmapPaint);
        }
        // The icon is 2/7 of the content width, sits at the bottom of the view and is
        // right-aligned to the content's right edge. Content of 98 px gives a 28 px icon.
        if (anchorIcon != null) {
            int anchorIconSize=(int)(contentWidth/7*2);
            anchorIconRect.right=(int)(offsetX+contentWidth);
            anchorIconRect.left=anchorIconRect.right-anchorIconSize;
            anchorIconRect.top=getHeight()-anchorIconSize;
            anchorIconRect.bottom=getHeight();
            canvas.drawBitmap(anchorIcon,null,anchorIconRect,bitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener, touches are not consumed and the pressed state never turns on.
        if (clickListener == null) {
            return false;
        }
        // Other actions, such as moves, leave pressed unchanged, but every event is consumed and
        // triggers a redraw. performClick on ACTION_UP runs the listener that was also handed to
        // the superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;
                performClick();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // A reference is kept here because onTouchEvent decides from it whether to handle touches.
        clickListener = l;
        super.setOnClickListener(l);
    }

    /**
     * 设置主播头像旁边的标志
     */
    public void setAnchorIcon(String url) {
        // A null or empty url clears the icon at once. Otherwise the icon appears only after the
        // asynchronous load, unless another url was set meanwhile.
        anchorIconUrl = url;
        if (url != null && !url.isEmpty()) {
            ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
                @Override
                public void onLoadingCancelled(String uri, View view) {
                }
                @Override
                public void onLoadingStarted(String s, View view) {

                }
                @Override
                public void onLoadingFailed(String uri, View view, FailReason failReason) {
                }
                @Override
                public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                    if (!uri.equals(anchorIconUrl)) {
                        return;
                    }
                    RoundImageView.this.anchorIcon = bitmap;
                    RoundImageView.this.anchorIconRect = new Rect();
                    postInvalidate();
                }
            });
        } else {
            anchorIcon = null;
            postInvalidate();
        }
    }

    /**
     * 设置礼物图标
     */
    public void setGiftIcon(boolean hasGift, GiftRank giftRank) {
        // The badge is decoded synchronously on the calling thread each time, with a fresh Rect.
        this.hasGift = hasGift;
        if (!hasGift) {
            giftBitmap = null;
            postInvalidate();
            return;
        }
        giftRect = new Rect();
        switch (giftRank) {
            case FIRST:
                giftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_send_gift_first);
                break;
            case SECOND:
                giftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_send_gift_second);
                break;
            case THIRD:
                giftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_send_gift_third);
                break;
        }
        postInvalidate();
    }

    /**
     * synchronized guards noblePendantResid and noblePendantBitmap against the loader thread,
     * which locks the same object.
     */
    public synchronized void setNoblePendant(boolean hasNoblePendant, final int noblerankCode) {
        this.hasNoblePendant = hasNoblePendant;
        if(!hasNoblePendant) {
            // Resetting the id to 0 makes any load still running fail its match, so its frame is
            // dropped.
            noblePendantResid = 0;
            noblePendantBitmap = null;
            postInvalidate();
            return;
        }
        noblePendantRect = new Rect();
        int resid = 0;
        // A code that matches no case leaves resid at 0, so no load starts.
        switch (noblerankCode) {
            case UserInfo.NOBLE_TYPE_EMPEROR: {
                resid = R.drawable.frame_huangdi;
                break;
            }

            case UserInfo.NOBLE_TYPE_DUKE: {
                resid = R.drawable.frame_gongjue;
                break;
            }

            case UserInfo.NOBLE_TYPE_MARQUIS: {
                resid = R.drawable.frame_houjue;
                break;
            }

            case UserInfo.NOBLE_TYPE_COUNT: {
                resid = R.drawable.frame_bojue;
                break;
            }

            case UserInfo.NOBLE_TYPE_VISCOUNT: {
                resid = R.drawable.frame_zijue;
                break;
            }

            case UserInfo.NOBLE_TYPE_BARON: {
                resid = R.drawable.frame_nanjue;
                break;
            }
        }
        final int finalResid = resid;
        noblePendantResid = resid;
        if (finalResid > 0) {
            // loadImageSync blocks, so the frame is loaded on its own thread at 76×76 dp and
            // postInvalidate redraws once it arrives. A frame that arrives after a later call
            // cleared or changed the pendant is dropped.
            new Thread("showNoblePendant") {
                @Override
                public void run() {
                    super.run();
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(
                            "drawable://" + finalResid, new ImageSize(ScreenUtils.dipToPx(76), ScreenUtils.dipToPx(76)), HSingApplication.optionsStretched);
                    synchronized (RoundImageView.this) {
                        if (noblePendantResid == finalResid) {
                            noblePendantBitmap = bitmap;
                        }
                    }
                    RoundImageView.this.postInvalidate();
                }
            }.start();

        }
        // Redrawing now applies the shrunken content box before the frame arrives.
        postInvalidate();
    }

    /**
     * 画外环
     */
    private void drawRing(Canvas canvas, float radius, int color) {
        // The paint keeps its default fill style, so this draws a solid disc centred on the
        // content box. The visible ring is the part the image does not cover.
        Paint mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setFilterBitmap(true);
        mCirclePaint.setColor(color);
        mCirclePaint.setStrokeWidth(ringWidth);
        canvas.drawCircle(offsetX + contentWidth / 2, offsetY + contentHeight / 2, radius, mCirclePaint);
    }

    /**
     * 画圆形图片
     */
    public void drawCircleBitmap(Canvas canvas, Bitmap image, float radius) {
        // The diameter is truncated to whole pixels, so radius 45.9 gives 91.
        final int diameter = (int) (2 * radius);
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        Rect src = new Rect(0, 0, imgWidth, imgHeight);
        // The source is cropped to a centred square. A 300 by 200 image uses x from 50 to 250 and
        // the full height.
        if (imgHeight > imgWidth) {
            src.set(0, (imgHeight - imgWidth) / 2, imgWidth, (imgHeight - imgWidth) / 2 + imgWidth);
        } else if (imgHeight < imgWidth) {
            src.set((imgWidth - imgHeight) / 2, 0, (imgWidth - imgHeight) / 2 + imgHeight, imgHeight);
        }
        // The image is centred in the content box, as the ring and the press overlay are: content
        // 100 px with ring 4 gives a 92 px image spanning 4 to 96, and a box 100 px wide and 50 px
        // tall gives a 50 px image spanning 25 to 75 across.
        RectF dst = new RectF(offsetX + (contentWidth - diameter) / 2, offsetY + (contentHeight - diameter) / 2, offsetX + (contentWidth + diameter) / 2, offsetY + (contentHeight + diameter) / 2);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // Inside a layer limited to dst, the circle is drawn first. SRC_IN then keeps the bitmap
        // only where the circle is opaque, and restore composites the result onto the canvas.
        canvas.saveLayer(dst, null, Canvas.ALL_SAVE_FLAG);
        canvas.drawCircle(dst.centerX(), dst.centerY(), dst.width() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(image, src, dst, paint);
        canvas.restore();
    }
}
