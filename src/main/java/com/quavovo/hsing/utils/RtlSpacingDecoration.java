/*
 * Provides mirrorOffsets, which swaps a rect's left and right spacing when
 * ApiConfig.isGosingChannel() is true.
 */
package com.quavovo.hsing.utils;

import android.graphics.Rect;

import androidx.recyclerview.widget.RecyclerView;

public class RtlSpacingDecoration extends RecyclerView.ItemDecoration {
    public void mirrorOffsets(Rect outRect) {
        if (ApiConfig.isGosingChannel()) {
            // Swap the horizontal offsets
            int buff = outRect.left;
            // For example, left 8 and right 0 become left 0 and right 8; other channels keep the
            // offsets unchanged.
            outRect.left = outRect.right;
            outRect.right = buff;
        }
    }
}
