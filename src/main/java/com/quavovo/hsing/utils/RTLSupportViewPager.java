/*
 * Mirrors page indices when ApiConfig.isGosingChannel() is true, so callers count positions from
 * the other end of the adapter. Every index passed in through setCurrentItem, or passed out
 * through getCurrentItem and page-change listeners, is mapped to count - 1 - index. With 4 pages,
 * caller index 0 is pager page 3 and 3 is page 0. In that channel an adapter must be set before
 * any of these calls.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Class override RTL
 */
public class RTLSupportViewPager extends ViewPager {

    public RTLSupportViewPager(Context context) {
        super(context);
    }

    private OnPageChangeListener wrapPageListener(final OnPageChangeListener pageListener) {

        return new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                if (pageListener != null) {
                    int pageIndex = i;

                    if (ApiConfig.isGosingChannel()) {
                        // The offset fraction and pixel offset pass through unchanged; only the
                        // page index is mirrored.
                        pageIndex = getAdapter().getCount() - 1 - i;
                    }
                    pageListener.onPageScrolled(pageIndex, v, i1);
                }
            }

            @Override
            public void onPageSelected(int i) {
                if (pageListener != null) {
                    int pageIndex = i;

                    if (ApiConfig.isGosingChannel()) {
                        pageIndex = getAdapter().getCount() - 1 - i;
                    }
                    pageListener.onPageSelected(pageIndex);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                if (pageListener != null) {
                    // Scroll state carries no index, so it needs no mapping.
                    pageListener.onPageScrollStateChanged(i);
                }
            }
        };
    }

    @SuppressWarnings("deprecation")
    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        // The listener is wrapped so it receives mirrored indices too.
        super.addOnPageChangeListener(wrapPageListener(listener));
    }

    @Override
    public int getCurrentItem() {
        int _currentItem = super.getCurrentItem();
        if (ApiConfig.isGosingChannel()) {
            _currentItem = getAdapter().getCount() - 1 - _currentItem;
        }
        return _currentItem;
    }

    @Override
    public void setCurrentItem(int item) {
        if (ApiConfig.isGosingChannel()) {
            item = getAdapter().getCount() - 1 - item;
        }
        super.setCurrentItem(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        super.setOnPageChangeListener(wrapPageListener(listener));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (ApiConfig.isGosingChannel()) {
            item = getAdapter().getCount() - 1 - item;
        }
        super.setCurrentItem(item, smoothScroll);
    }

    public RTLSupportViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
