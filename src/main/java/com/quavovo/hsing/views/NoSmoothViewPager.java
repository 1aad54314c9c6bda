/*
 * ViewPager variant whose setCurrentItem animates only when moving between adjacent pages.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;

public class NoSmoothViewPager extends ViewPagerFixed {
    public NoSmoothViewPager(Context context) {
        super(context);
    }

    @Override
    public void setCurrentItem(int item) {
        boolean isScroll;
        // For example, from page 0, item 1 scrolls smoothly but item 3 jumps straight there.
        if (Math.abs(getCurrentItem() - item) > 1) {
            isScroll = false;
        } else {
            isScroll = true;
        }
        super.setCurrentItem(item, isScroll);
    }

    public NoSmoothViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
