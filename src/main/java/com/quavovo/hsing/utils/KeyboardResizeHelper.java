/*
 * Shrinks an activity's content view to the visible window area while the soft keyboard covers
 * more than a fifth of the screen, and restores its first measured height otherwise. It listens
 * for global layout changes on the first child of the content frame and sets that child's layout
 * height directly.
 */
package com.quavovo.hsing.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardResizeHelper {
    private View contentView;
    private FrameLayout.LayoutParams contentLayoutParams;
    private int originalHeight;
    private int lastVisibleBottom;
    /**
     * Ensures originalHeight is captured only on the first layout pass, before any keyboard-driven
     * resize.
     */
    private boolean firstLayout = true;

    private KeyboardResizeHelper(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (firstLayout) {
                    originalHeight = contentView.getHeight();
                    firstLayout = false;
                }
                adjustContentHeight();
            }
        });
        contentLayoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void adjustContentHeight() {
        int visibleBottom = getVisibleBottom();
        // Skips work when the visible bottom is unchanged, which also stops the requestLayout
        // below from re-triggering this listener endlessly.
        if (visibleBottom != lastVisibleBottom) {
            int screenHeight = contentView.getRootView().getHeight();
            int keypadHeight = screenHeight - visibleBottom;
            // Example: with a 2000 px root and a visible bottom of 1200, the gap is 800, which
            // exceeds 400, so the height becomes 1200. A bottom of 1900 gives a gap of 100, so the
            // original height is restored.
            if (keypadHeight > screenHeight / 5) {
                contentLayoutParams.height = visibleBottom;
            } else {
                contentLayoutParams.height = originalHeight;
            }
            contentView.requestLayout();
            lastVisibleBottom = visibleBottom;
        }
    }

    private int getVisibleBottom() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom;
    }

    /**
     * Below KitKat nothing is attached. The new instance stays alive only through the layout
     * listener it registers.
     */
    public static void attach(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            new KeyboardResizeHelper(activity);
        }
    }
}
