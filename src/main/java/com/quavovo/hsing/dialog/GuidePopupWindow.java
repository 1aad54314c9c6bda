/*
 * Full-screen transparent popup that shows one hint bubble with an arrow background and moves it
 * back and forth before closing itself. The bubble sits inside a RelativeLayout that fills the
 * window. showAtLocation turns the requested gravity and offsets into the layout's gravity and the
 * bubble's margins, then shows the window at the top-left corner. The direction picks both the
 * nine-patch background and whether the bubble slides horizontally or vertically by 10 dp. Each
 * half-swing increments a shared counter; on the twelfth slide request the animation stops and the
 * window dismisses. A tap anywhere also dismisses, unless another listener replaces the root's
 * click handler.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ScreenUtils;

public class GuidePopupWindow extends PopupWindow {

    /**
     * One of the GUIDE_DIRECTION constants; any other value gets no background resource and no
     * animation.
     */
    private int direction;
    private Context context;

    /**
     * Set once the swinging has run its full count and closed the window.
     */
    public boolean animationEnded = false;
    /**
     * Number of slide requests so far. The animation stops at 12, and dismiss forces the counter
     * to 12 so a running chain ends at its next step.
     */
    private int animationCount = 0;

    public static final int GUIDE_DIRECTION_LEFT = 0;
    public static final int GUIDE_DIRECTION_UPPER = 1;
    public static final int GUIDE_DIRECTION_RIGHT = 2;
    public static final int GUIDE_DIRECTION_LOWER = 3;
    public static final int GUIDE_DIRECTION_UPPER_LEFT = 4;
    public static final int GUIDE_DIRECTION_UPPER_RIGHT = 5;
    public static final int GUIDE_DIRECTION_LOWER_LEFT = 6;
    public static final int GUIDE_DIRECTION_LOWER_RIGHT = 7;

    private TextView textView;
    /**
     * Never changed inside this class, so sliding always starts after a successful show.
     */
    private boolean autoAnimate = true;

    public GuidePopupWindow(Context context, int direction, String text) {
        super(context);
        this.direction = direction;
        this.context = context;
        setContentView(createContentView(text));
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // Focusable so the popup receives touches and the back key; because the root fills the
        // screen, any tap outside the bubble reaches the root's dismiss listener.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setClippingEnabled(false);
    }

    private View createContentView(String text) {
        // The nine-patch's own padding is read first so the text keeps clear of the arrow, and
        // 5.33 dp is added on each side.
        final Rect padding = new Rect();
        ((NinePatchDrawable)context.getResources().getDrawable(getBackgroundResource())).getPadding(padding);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(context.getResources().getColor(R.color.pure_white));
        textView.setTextSize(13.3f);
        textView.setLineSpacing(1, 1.1f);
        textView.setText(text);
        textView.setBackgroundResource(getBackgroundResource());
        textView.setPaddingRelative(padding.left + ScreenUtils.dipToPx(5.33f), padding.top, padding.right + ScreenUtils.dipToPx(5.33f), padding.bottom);

        RelativeLayout rootView = new RelativeLayout(context);
        rootView.addView(textView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return rootView;
    }

    /**
     * Shows the window exactly as given, skipping both the gravity-to-margin handling and the
     * animation.
     */
    public void showAtLocationDirect(View anchor, int gravity, int x, int y) {
        super.showAtLocation(anchor, gravity, x, y);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Example: BOTTOM|END with x 20 and y 40 aligns the bubble to the bottom-end corner, sets
        // a bottom margin of 40 plus the navigation bar height, and sets an end margin of 20.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textView.getLayoutParams();
        ((RelativeLayout)textView.getParent()).setGravity(gravity);
        // TOP is tested before BOTTOM; a gravity with neither, such as vertical center, adds no
        // vertical margin.
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            params.topMargin = y;
        } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            params.bottomMargin = y + ScreenUtils.getNavigationBarHeight(context);
        }

        // Only the relative START and END flags match here; plain LEFT or RIGHT leave the
        // horizontal margin unset.
        if ((gravity & Gravity.START) == Gravity.START) {
            // Relative margins exist from API 17; older versions fall back to the left and right
            // margins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.setMarginStart(x);
            } else {
                params.leftMargin = x;
            }
        } else if ((gravity & Gravity.END) == Gravity.END) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.setMarginEnd(x);
            } else {
                params.rightMargin = x;
            }
        }

        // Both the root and the bubble are laid out again so the new gravity and margins take
        // effect.
        textView.getParent().requestLayout();
        textView.requestLayout();
        try {
            // The window itself always fills the screen from the top-left corner; the requested
            // position is carried only by the margins set above.
            super.showAtLocation(parent, Gravity.START | Gravity.TOP, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (!autoAnimate) {
            return;
        }

        // LEFT and UPPER slide by +10 dp, and RIGHT and LOWER by -10 dp. The diagonal directions
        // reuse the vertical slide of their upper or lower side.
        switch (direction) {
            case GUIDE_DIRECTION_LEFT:
                slideHorizontal(0, ScreenUtils.dipToPx(10));
                break;

            case GUIDE_DIRECTION_UPPER:
                slideVertical(0, ScreenUtils.dipToPx(10));
                break;

            case GUIDE_DIRECTION_RIGHT:
                slideHorizontal(0, ScreenUtils.dipToPx(-10));
                break;

            case GUIDE_DIRECTION_LOWER:
                slideVertical(0, ScreenUtils.dipToPx(-10));
                break;

            case GUIDE_DIRECTION_UPPER_LEFT:
                slideVertical(0, ScreenUtils.dipToPx(10));
                break;

            case GUIDE_DIRECTION_UPPER_RIGHT:
                slideVertical(0, ScreenUtils.dipToPx(10));
                break;

            case GUIDE_DIRECTION_LOWER_LEFT:
                slideVertical(0, ScreenUtils.dipToPx(-10));
                break;

            case GUIDE_DIRECTION_LOWER_RIGHT:
                slideVertical(0, ScreenUtils.dipToPx(-10));
                break;

            default:
                break;
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            AppLogger.info("GuidePopupWindow", e.getMessage());
        }

        // Pushes the counter to the stop value, so a pending onAnimationEnd ends the chain instead
        // of starting another swing.
        animationCount = 12;
    }

    public void setContentClickListener(View.OnClickListener listener) {
        // Replaces the root's default dismiss-on-tap handler.
        this.getContentView().setOnClickListener(listener);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * Each call animates from start to end over 500 ms and, when that finishes, calls itself with
     * the offsets swapped, so the bubble swings back and forth. Counter trace: calls 1 to 11 start
     * an animation because count/2 stays below 6. The 12th call gives 12/2 = 6, clears the
     * animation, marks the end and dismisses, about 5.5 s after the first swing.
     */
    private void slideHorizontal(final int startOffset, final int endOffset) {
        TranslateAnimation animation = new TranslateAnimation(startOffset, endOffset, 0f, 0f);
        animation.setDuration(500);
        // Holds the bubble at the end offset until the reverse swing starts, so it does not jump
        // back.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                slideHorizontal(endOffset, startOffset);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animationCount++;
        TextView tv = textView;
        if (tv != null) {
            if (animationCount / 2 < 6) {
                tv.startAnimation(animation);
            } else {
                tv.clearAnimation();
                animationEnded = true;
                dismiss();
            }
        }
    }

    /**
     * Vertical counterpart of slideHorizontal, with the same counter and stop rule.
     */
    private void slideVertical(final int startOffset, final int endOffset) {
        TranslateAnimation animation = new TranslateAnimation(0f, 0f, startOffset, endOffset);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                slideVertical(endOffset, startOffset);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animationCount++;
        TextView tv = textView;
        if (tv != null) {
            if (animationCount / 2 < 6) {
                tv.startAnimation(animation);
            } else {
                tv.clearAnimation();
                animationEnded = true;
                dismiss();
            }
        }
    }

    // Corner arrows swap sides when the layout is mirrored
    private int getBackgroundResource() {
        // Returns 0 for an unknown direction.
        switch (direction) {
            case GUIDE_DIRECTION_LEFT:
                return R.drawable.guide_left;

            case GUIDE_DIRECTION_UPPER:
                return R.drawable.guide_upper;

            case GUIDE_DIRECTION_RIGHT:
                return R.drawable.guide_right;

            case GUIDE_DIRECTION_LOWER:
                return R.drawable.guide_lower;

            case GUIDE_DIRECTION_UPPER_LEFT:
                if (ApiConfig.isGosingChannel()) {
                    return R.drawable.guide_youshang;
                } else {
                    return R.drawable.guide_zuoshang;
                }

            case GUIDE_DIRECTION_UPPER_RIGHT:
                if (ApiConfig.isGosingChannel()) {
                    return R.drawable.guide_zuoshang;
                } else {
                    return R.drawable.guide_youshang;
                }

            case GUIDE_DIRECTION_LOWER_LEFT:
                if (ApiConfig.isGosingChannel()) {
                    return R.drawable.guide_youxia;
                } else {
                    return R.drawable.guide_zuoxia;
                }

            case GUIDE_DIRECTION_LOWER_RIGHT:
                if (ApiConfig.isGosingChannel()) {
                    return R.drawable.guide_zuoxia;
                } else {
                    return R.drawable.guide_youxia;
                }

            default:
                return 0;
        }
    }

    /**
     * Unlike setContentClickListener, this handles taps on the bubble itself only.
     */
    public void setTextClickListener(View.OnClickListener listener){
        textView.setOnClickListener(listener);
    }
}
