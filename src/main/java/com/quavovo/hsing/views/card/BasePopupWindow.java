/*
 * Wraps PopupWindow as a full-width, content-height, focusable popup that slides in with the
 * showFromBottom style and can dim the host activity. Each show override first checks that an
 * Activity was supplied and is not finishing. It then calls the platform method inside a try block
 * that logs a failure instead of throwing it. Only showAtLocation lowers the activity window alpha
 * to 0.5. onDismiss, registered as the popup's own dismiss listener, restores it to 1.0, and both
 * steps are skipped when dimBackground is false.
 */
package com.quavovo.hsing.views.card;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.AppLogger;

public class BasePopupWindow extends PopupWindow implements PopupWindow.OnDismissListener, View.OnTouchListener {
    private boolean dimBackground = true;
    protected Activity activity;
    protected View anchorView;

    public BasePopupWindow(Context context) {
        super(context);

        // Only an Activity context enables the popup; with any other context, activity stays null
        // and every show and dismiss call returns early.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        setFocusable(true);
        setAnimationStyle(R.style.showFromBottom);
        // Colour int 0 is fully transparent, so only the content view is visible.
        setBackgroundDrawable(new ColorDrawable(0));
        setOnDismissListener(this);
    }

    public void setDimBackground(boolean dimBackground) {
        this.dimBackground = dimBackground;
    }

    @Override
    public void dismiss() {
        // Without an Activity the show methods never display the popup, so there is nothing to
        // close; exceptions from the platform dismiss are logged and swallowed.
        if (activity == null) {
            return;
        }

        try {
            super.dismiss();
        } catch (Exception e) {
            AppLogger.error("TEST", "BasePopupWindow dismiss error " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss() {
        // Set dimBackground before showing; it is read again here to decide whether to restore
        // full alpha.
        if (dimBackground) {
            setWindowAlpha(1.0f);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without an anchor view the touch is left unhandled by returning false.
        if (anchorView == null) {
            return false;
        }

        int height = anchorView.getTop();
        int y = (int) event.getY();
        // A release whose y lies above the anchor's top edge closes the popup. For example, with
        // the anchor top at 300, a release at y 120 dismisses and one at 450 does not.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (y < height) {
                dismiss();
            }
        }

        // Once an anchor is set, every event is consumed, including those that do not dismiss.
        return true;
    }

    @Override
    public void showAsDropDown(View anchor) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        try {
            super.showAsDropDown(anchor);
        } catch (Exception e) {
            AppLogger.error("TEST", "BasePopupWindow showAsDropDown error " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        try {
            super.showAtLocation(parent, gravity, x, y);
            // Dimming runs only after the platform show returns, so a show that throws leaves the
            // activity undimmed.
            if (dimBackground) {
                setWindowAlpha(0.5f);
            }
        } catch (Exception e) {
            AppLogger.error("TEST", "BasePopupWindow showAtLocation error " + e.getMessage());
            e.printStackTrace();
        }
    }

    protected void setWindowAlpha(float alpha) {
        if (activity == null) {
            return;
        }

        // Alpha applies to the whole activity window: 0.5 fades everything behind the popup, and
        // 1.0 makes it fully opaque again.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        try {
            super.showAsDropDown(anchor, xoff, yoff);
        } catch (Exception e) {
            AppLogger.error("TEST", "BasePopupWindow showAsDropDown error " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        try {
            super.showAsDropDown(anchor, xoff, yoff, gravity);
        } catch (Exception e) {
            AppLogger.error("TEST", "BasePopupWindow showAsDropDown error " + e.getMessage());
            e.printStackTrace();
        }
    }
}
