/*
 * Wraps another PagerAdapter so paging can loop. It adds a copy of the last page before the first
 * and a copy of the first after the last. With 3 wrapped pages the count is 5, and positions 0 to
 * 4 map to pages 2, 0, 1, 2 and 0. A wrapper with fewer than two pages adds no padding.
 */
package com.quavovo.hsing.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class LoopPagerAdapter extends PagerAdapter {
    private PagerAdapter wrapped;

    public LoopPagerAdapter(PagerAdapter adapter) {
        this.wrapped = adapter;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Uses the same position mapping as instantiateItem, so each page is destroyed under the
        // index it was created with.
        if (position == 0)
            wrapped.destroyItem(container, wrapped.getCount() - 1, object);
        else if (position == wrapped.getCount() + 1)
            wrapped.destroyItem(container, 0, object);
        else
            wrapped.destroyItem(container, position - 1, object);
    }

    @Override
    public int getCount() {
        if (wrapped == null)
            return 0;
        else {
            // With one page the count stays 1, and position 0 maps to page 0 through the first
            // branch.
            if (wrapped.getCount() > 1)
                return wrapped.getCount() + 2;
            else
                return wrapped.getCount();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Returns the base class title rather than the wrapped adapter's.
        return super.getPageTitle(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (position == 0)
            return wrapped.instantiateItem(container, wrapped.getCount() - 1);
        else if (position == wrapped.getCount() + 1)
            return wrapped.instantiateItem(container, 0);
        else
            return wrapped.instantiateItem(container, position - 1);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Delegated, since the wrapped adapter created every page object.
        return wrapped.isViewFromObject(view, object);
    }
}
