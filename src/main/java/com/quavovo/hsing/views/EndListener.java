/*
 * Cleans up when a barrage item's slide animation ends, and frees its row for the next message.
 */
package com.quavovo.hsing.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class EndListener extends AnimatorListenerAdapter {
    final ItemShower itemShower;

    EndListener(ItemShower itemShower) {
        this.itemShower = itemShower;
    }

    public void onAnimationEnd(Animator a) {
        super.onAnimationEnd(a);
        // The item was already polled off the queue, so this remove normally finds nothing. The
        // view is then removed, and setting the row flag lets the worker thread start the next
        // item in that row.
        itemShower.barrageView.barrages.remove(itemShower.item);
        itemShower.barrageView.removeView(itemShower.item.view);
        itemShower.item.view = null;
        if (itemShower.left) {
            itemShower.barrageView.leftSlotFree = true;
        } else {
            itemShower.barrageView.rightSlotFree = true;
        }
    }
}
