/*
 * Draws one small rounded bar for each page of a bound ViewPager, filling the current page's bar
 * with the fill paint and the others with the page paint, and lets touches on the view drive that
 * pager. setViewPager makes this view the pager's page-change listener. The scroll and selection
 * callbacks then update currentPage, redraw, and forward to the optional pageChangeListener. A
 * swipe past the paging touch slop becomes a fake drag on the pager, and a tap in either outer
 * third steps one page back or forward. Drawing and touch handling skip their work until a pager
 * with an adapter is bound, and setCurrentItem throws before that.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewConfigurationCompat;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

/**
 * Draws a rounded bar for each page. The current page is drawn with the fill
 * color, the others with the page color.
 */
public class CirclePageIndicator extends View implements PageChangeListener {
    /**
     * Half the long side of each bar, so a horizontal bar is 2 * dotRadius wide; together with
     * dotSpacing it sets both the measured length and each bar's offset in onDraw.
     */
    private float dotRadius = ScreenUtils.dipToPx(3.0F);
    /**
     * Half the short side of each bar and also its corner radius, so bars are 2dp thick with fully
     * rounded ends.
     */
    private float cornerRadius = ScreenUtils.dipToPx(1.0F);
    private float dotSpacing = ScreenUtils.dipToPx(4.0F);
    /**
     * Reused for every bar in onDraw so drawing allocates nothing per frame.
     */
    private RectF dotRect = new RectF();//对象，用于画圆角矩形

    private final Paint pagePaint;//paint对象，绘制未选中项
    private final Paint strokePaint;
    private final Paint fillPaint;//paint对象，绘制已选中项

    private ViewPager viewPager;
    /**
     * View pager listener
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Last state reported to onPageScrollStateChanged; unless snap is set, onPageSelected moves
     * the highlight only while this is SCROLL_STATE_IDLE.
     */
    private int scrollState;
    /**
     * LinearLayout.HORIZONTAL or VERTICAL; vertical swaps which measure spec each helper gets and
     * which axis onDraw advances along.
     */
    private int orientation;
    /**
     * Index of the filled bar; onDraw clamps it to the last page when the adapter has fewer pages.
     */
    private int currentPage;
    /**
     * When true the highlight waits for onPageSelected instead of following every onPageScrolled
     * call.
     */
    private boolean snap;
    /**
     * Feeds only the wrap-content thickness in measureHeight, which is 2 * radius + 1 pixels.
     */
    private float radius;

    /**
     * Baseline x of the active pointer; ACTION_MOVE measures its delta from here.
     */
    private float lastTouchX = -1;
    private int activePointerId = -1;
    /**
     * Paging touch slop in pixels, read once in the constructor; a move must exceed it before
     * dragging starts.
     */
    private int touchSlop;
    /**
     * Set once the slop is crossed and cleared on up or cancel, so each gesture counts either as a
     * drag or as a tap.
     */
    private boolean isDragging;

    public CirclePageIndicator(final Context context) {
        this(context, null);
    }

    public CirclePageIndicator(final Context context, final AttributeSet attrs) {
        // Passes the indicator style attribute so a theme can supply the defaults.
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public CirclePageIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // In the layout editor the paints keep their default colors and no resources or styled
        // attributes are read.
        if (isInEditMode()) {
            return;
        }

        // Load defaults from resources
        final Resources res = getResources();
        final int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
        final int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
        final int defaultOrientation = ResourceManager.getInstance().getInteger(R.integer.default_circle_indicator_orientation);
        final int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
        final float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
        final float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
        final boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
        final boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);

        // Retrieve styles attributes
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
        a.getBoolean(2, defaultCentered);
        // Styled attributes are read by styleable index, and each one falls back to the resource
        // default loaded above.
        orientation = a.getInt(0, defaultOrientation);
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(a.getColor(4, defaultPageColor));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(a.getColor(7, defaultStrokeColor));
        strokePaint.setStrokeWidth(a.getDimension(8, defaultStrokeWidth));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(a.getColor(3, defaultFillColor));
        radius = a.getDimension(5, defaultRadius);
        snap = a.getBoolean(6, defaultSnap);

        // A background given in the style replaces the view's background; when none is given the
        // current one stays.
        final Drawable background = a.getDrawable(1);
        if (background != null) {
            setBackgroundDrawable(background);
        }

        // The TypedArray must be recycled after its last read.
        a.recycle();

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    /**
     * Sizes the bars' long axis: EXACTLY is taken as given, otherwise the total bar length is
     * used, capped by AT_MOST. At density 2 with three pages that is 2 * 6 * 3 + 2 * 8 = 52
     * pixels; with no pager bound the spec size is returned.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        final int specMode = View.MeasureSpec.getMode(measureSpec);
        final int specSize = View.MeasureSpec.getSize(measureSpec);

        if (specMode == View.MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            if (viewPager != null) {
                // Relies on the bound pager having an adapter, which setViewPager checks when
                // binding.
                final int count = viewPager.getAdapter().getCount();
                result = (int) (2 * dotRadius * count + (count - 1) * dotSpacing);
                if (specMode == View.MeasureSpec.AT_MOST) {
                    result = Math.min(result, specSize);
                }
            } else {
                result = specSize;
            }
        }

        return result;
    }

    /**
     * Sizes the axis across the bars from radius rather than cornerRadius, taking EXACTLY as given
     * and capping at AT_MOST; with radius 3 pixels the wrap size is 7.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        final int specMode = View.MeasureSpec.getMode(measureSpec);
        final int specSize = View.MeasureSpec.getSize(measureSpec);
        if (specMode == View.MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            // Measure the height
            result = (int) (2 * radius + 1);
            // Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    public int getFillColor() {
        return fillPaint.getColor();
    }

    public int getOrientation() {
        return orientation;
    }

    public int getPageColor() {
        return pagePaint.getColor();
    }

    public float getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (viewPager == null) {
            return;
        }
        final int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }

        // If the adapter now has fewer pages than currentPage, move the pager to the last page and
        // skip this frame; setCurrentItem invalidates, so the next draw shows the clamped page.
        if (currentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }

        for (int i = 0; i < count; i++) {

            // Center of bar i along the long axis. At density 2 (dotRadius 6, spacing 8) bar 1
            // centers at 6 + 1 * 20 = 26 and spans 20 to 32.
            final float longOffset = dotRadius + i * (2 * dotRadius + dotSpacing);
            // Bars are laid out from (0, 0), left to right when horizontal and top to bottom when
            // vertical, matching the measured width and height in onMeasure.
            final float shortOffset = cornerRadius;
            // Horizontal bars are 2 * dotRadius wide and 2 * cornerRadius tall; the vertical
            // branch swaps the two extents.
            if (orientation == LinearLayout.HORIZONTAL) {
                dotRect.left = longOffset - dotRadius;
                dotRect.right = longOffset + dotRadius;
                dotRect.top = shortOffset - cornerRadius;
                dotRect.bottom = shortOffset + cornerRadius;
            } else {
                dotRect.left = shortOffset - cornerRadius;
                dotRect.right = shortOffset + cornerRadius;
                dotRect.top = longOffset - dotRadius;
                dotRect.bottom = longOffset + dotRadius;
            }
            if (i == currentPage) {
                canvas.drawRoundRect(dotRect, cornerRadius, cornerRadius, fillPaint);
            } else {
                canvas.drawRoundRect(dotRect, cornerRadius, cornerRadius, pagePaint);
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A vertical indicator swaps the roles, so measureHeight sizes the width and measureWidth
        // the height, matching the swapped axes in onDraw.
        if (orientation == LinearLayout.HORIZONTAL) {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        } else {
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Kept for onPageSelected, which uses it to tell a settled selection from one made during
        // a swipe.
        scrollState = state;

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Without snap the highlight follows position, the first page shown in the pager, on every
        // scroll frame.
        if (!snap) {
            currentPage = position;
            invalidate();
        }

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // With snap this is the only place currentPage changes; without snap it applies only while
        // the pager is idle, since onPageScrolled already tracks a moving pager.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            invalidate();
        }

        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the state built by onSaveInstanceState below; any other Parcelable fails this
        // cast.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.currentPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPage = currentPage;
        return savedState;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Base View handling, such as a click listener, takes precedence over paging gestures.
        if (super.onTouchEvent(ev)) {
            return true;
        }

        // With no bound pager or with no pages the event is left unconsumed.
        if (viewPager == null || viewPager.getAdapter().getCount() == 0) {
            return false;
        }

        // Masks off the pointer index so multi-touch down and up events match the cases below.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                lastTouchX = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE: {
                // Looks the active pointer up by id so that a second finger does not make the
                // delta jump.
                final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                final float x = MotionEventCompat.getX(ev, activePointerIndex);
                final float deltaX = x - lastTouchX;

                if (!isDragging) {
                    if (Math.abs(deltaX) > touchSlop) {
                        isDragging = true;
                    }
                }

                // lastTouchX advances only while dragging, so before the slop is crossed deltaX
                // keeps growing from the down position.
                if (isDragging) {
                    lastTouchX = x;
                    // Starts a fake drag on first use and passes each x delta to the pager; if
                    // beginFakeDrag fails, the move is dropped.
                    if (viewPager.isFakeDragging() || viewPager.beginFakeDrag()) {
                        viewPager.fakeDragBy(deltaX);
                    }
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A release that never crossed the slop counts as a tap, and only the outer thirds
                // act: with width 300, x below 100 goes back one page, x above 200 goes forward
                // one, and the middle third does nothing.
                if (!isDragging) {
                    final int count = viewPager.getAdapter().getCount();
                    final int width = getWidth();
                    final float halfWidth = width / 2f;
                    final float sixthWidth = width / 6f;

                    if ((currentPage > 0) && (ev.getX() < halfWidth - sixthWidth)) {
                        // A cancel still consumes the event but changes no page.
                        if (action != MotionEvent.ACTION_CANCEL) {
                            viewPager.setCurrentItem(currentPage - 1);
                        }
                        return true;
                    } else if ((currentPage < count - 1) && (ev.getX() > halfWidth + sixthWidth)) {
                        if (action != MotionEvent.ACTION_CANCEL) {
                            viewPager.setCurrentItem(currentPage + 1);
                        }
                        return true;
                    }
                }

                // Resets for the next gesture and ends any fake drag so the pager settles on a
                // page.
                isDragging = false;
                activePointerId = -1;
                if (viewPager.isFakeDragging()) viewPager.endFakeDrag();
                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // A new finger becomes the active pointer, and its x becomes the new baseline.
                final int index = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getX(ev, index);
                lastTouchX = x;
                activePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                // When the active finger lifts, control passes to the other of the first two
                // pointers, index 1 if the lifted one was 0 and otherwise 0, and the baseline
                // moves to that pointer's x.
                if (pointerId == activePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                lastTouchX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, activePointerId));
                break;
        }

        return true;
    }

    public void setCentered(boolean centered) {
        invalidate();
    }

    /**
     * Moves the bound pager and the highlight together.
     */
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Accepts only the two LinearLayout orientations; a change re-measures because the axes swap.
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
            case LinearLayout.HORIZONTAL:
            case LinearLayout.VERTICAL:
                this.orientation = orientation;
                requestLayout();
                break;

            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public void setPageColor(int pageColor) {
        pagePaint.setColor(pageColor);
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    /**
     * Binding the same pager again does nothing. The previous pager's listener is cleared before
     * the new pager is checked, so a pager without an adapter throws after that unbind; otherwise
     * this view becomes the new pager's single page-change listener.
     */
    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        viewPager = view;
        viewPager.setOnPageChangeListener(this);
        invalidate();
    }

    /**
     * Parcels currentPage after the base View state; the Parcel constructor must read fields in
     * the same order that writeToParcel writes them.
     */
    static class SavedState extends BaseSavedState {
        /**
         * Required by Parcelable so the framework can rebuild a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        int currentPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }
    }
}
