/*
 * Movement method for TextViews that fires a ClickableSpan when it is tapped, and otherwise
 * reports the touch as unhandled. It maps the touch point to a character offset through the view's
 * layout and looks up spans at that offset. On a hit it claims both down and up, but clicks only
 * on up.
 */
package com.quavovo.hsing.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class SpanLinkMovementMethod extends LinkMovementMethod {
    private static SpanLinkMovementMethod instance;

    /**
     * Creates the shared instance on first call while holding the class lock.
     */
    public static MovementMethod getInstance() {
        synchronized (SpanLinkMovementMethod.class) {
            if (instance == null) {
                synchronized (SpanLinkMovementMethod.class) {
                    instance = new SpanLinkMovementMethod();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        CharSequence text = widget.getText();
        // spans are looked up in a copy of the view's text, not in the given buffer
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);

        // Move and cancel events skip the span lookup and return false.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates. A touch at x 50 with left padding
            // 10 and scrollX 0 gives x 40.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            try {
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                // A zero-length range at off returns the spans covering that character. If several
                // overlap, the first one returned is clicked.
                ClickableSpan[] link = spannable.getSpans(off, off, ClickableSpan.class);
                if (link.length != 0) {
                    // Claiming the down event keeps the gesture with this view, so the later up
                    // can trigger the click.
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

}
