package com.quavovo.hsing.views;

import androidx.viewpager.widget.ViewPager;

/**
 * Declares nothing of its own; only extends ViewPager.OnPageChangeListener under this name.
 */
public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
