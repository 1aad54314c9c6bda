/*
 * Runs on the UI thread: adds a barrage item's view to the BarrageView, measures it and lays it
 * out at its start position. It then animates its x from the right edge to minus its width, with
 * MoveListener moving it and EndListener cleaning up.
 */
package com.quavovo.hsing.views;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.quavovo.hsing.utils.ScreenUtils;

class ItemShower implements Runnable {
    final BarrageView barrageView;
    final BarrageView.Item item;
    final boolean left;

    ItemShower(BarrageView barrageView, BarrageView.Item item, boolean left) {
        this.barrageView = barrageView;
        this.item = item;
        this.left = left;
    }

    public void run () {
        barrageView.addView(item.view);
        // The parent's measured width and height, with their state bits, are passed as the measure
        // specs for the child.
        barrageView.measureChild(item.view, barrageView.getMeasuredWidthAndState(),
                barrageView.getMeasuredHeightAndState());
        item.view.layout(item.x, item.y, item.x + item.width,
                item.y + item.height);
        ValueAnimator v = ValueAnimator.ofInt(item.x, -item.width);
        v.setInterpolator(new LinearInterpolator());
        // The duration grows with the item's width: an item 540 px wide on a 1080 px screen takes
        // 3000 × 540 / 1080 + 6000 = 7500 ms.
        v.setDuration((long)(3000.0F * item.width / ScreenUtils.getScreenWidth() + 6000.0F));
        v.addUpdateListener(new MoveListener(this));
        v.addListener(new EndListener(this));
        v.start();
    }
}
