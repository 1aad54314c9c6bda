/*
 * On each animation frame, moves the barrage item's view horizontally to the animator's current
 * integer value.
 */
package com.quavovo.hsing.views;

import android.animation.ValueAnimator;

class MoveListener implements ValueAnimator.AnimatorUpdateListener {
    final ItemShower itemShower;

    MoveListener(ItemShower itemShower) {
        this.itemShower = itemShower;
    }

    public void onAnimationUpdate(ValueAnimator v) {
        int val = ((Integer) v.getAnimatedValue()).intValue();
        // Only X changes, so the item keeps the top set by its earlier layout call.
        itemShower.item.view.setX((float)val);
    }
}
