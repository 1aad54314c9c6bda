/*
 * Gives a pill-shaped background whose horizontal two-color gradient depends on a star level:
 * levels 0 to 4 each have their own pair and any other value shares one. setStar builds a new
 * GradientDrawable with a corner radius of half the current height, and a one-shot layout listener
 * reapplies that radius once the view has a real height, which covers calls made before layout
 * while the height is still 0.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class StarLayout extends RelativeLayout {
    /**
     * Starts at -1 so the first setStar with any other value builds a background, while
     * setStar(-1) as the first call does nothing.
     */
    private int star = -1;

    public StarLayout(Context context) {
        super(context);
        setupCornerRadius();
    }

    /**
     * The listener removes itself after the first layout with a non-zero height, so later height
     * changes don't update the radius through it. Example: height 45 gives radius 22 by integer
     * division.
     */
    private void setupCornerRadius() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getHeight() != 0) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Drawable drawable = getBackground();
                    // Only a GradientDrawable background can take a corner radius here; any other
                    // background is left unchanged.
                    if (drawable != null && drawable instanceof GradientDrawable) {
                        ((GradientDrawable) drawable).setCornerRadius(getHeight() / 2);
                    }
                }
            }
        });

    }

    /**
     * Inflated instances register the radius listener in onFinishInflate instead.
     */
    public StarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupCornerRadius();
    }

    public void setStar(int star) {
        // A repeated value returns early so the background isn't rebuilt.
        if (this.star == star) {
            return;
        }

        this.star = star;
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, null);
        drawable.setCornerRadius(getHeight() / 2);
        switch (this.star) {
            case 0:
                drawable.setColors(new int[]{Color.parseColor("#ffc600"), Color.parseColor("#f4e93d")});
                break;
            case 1:
                drawable.setColors(new int[]{Color.parseColor("#8fe95e"), Color.parseColor("#afed5e")});
                break;
            case 2:
                drawable.setColors(new int[]{Color.parseColor("#6dadfd"), Color.parseColor("#9fceff")});
                break;
            case 3:
                drawable.setColors(new int[]{Color.parseColor("#817efe"), Color.parseColor("#a1beff")});
                break;
            case 4:
                drawable.setColors(new int[]{Color.parseColor("#ef519f"), Color.parseColor("#ff84db")});
                break;
            default:
                drawable.setColors(new int[]{Color.parseColor("#ff600a"), Color.parseColor("#ffa054")});
                break;
        }
        setBackground(drawable);
    }

}
