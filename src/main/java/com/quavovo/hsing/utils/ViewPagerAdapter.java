/*
 * Pager adapter that shows a fixed list of page Views, one per position. When
 * ApiConfig.isGosingChannel() is true, the list passed in is reversed in place, so the caller's
 * own list changes order too.
 */
package com.quavovo.hsing.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class ViewPagerAdapter extends PagerAdapter {

    private ArrayList<View> pages;
    private boolean reversed;

    public ViewPagerAdapter(ArrayList<View> pages) {
        this.pages = pages;
        if (ApiConfig.isGosingChannel()) {
            // Reverses the caller's list object itself, not a copy, and records that it did so in
            // reversed.
            Collections.reverse(pages);
            reversed = true;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page is the same View instance every time; destroyItem only detaches it from the
        // container.
        View view = pages.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Under RTL the shared list is reversed only once, so the order stays stable across
        // notifications.
        if (ApiConfig.isGosingChannel() && !reversed) {
            Collections.reverse(pages);
            reversed = true;
        }
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity, because instantiateItem returns the View itself as the
        // key.
        return view == object;
    }
}
