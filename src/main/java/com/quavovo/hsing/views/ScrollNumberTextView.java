/*
 * Shows a number whose digits roll upward toward new values, one column per character. setNumber
 * splits the string, keeps one DigitColumn per digit and gives each column a target. onDraw asks
 * every column to advance one step and draw itself, and keeps posting a redraw every scrollSpeed
 * ms (30 when not positive) until all columns report done. The TextView's own text is made
 * transparent, so only the columns are visible, drawn with a copy of the original paint and
 * colour.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.quavovo.hsing.utils.ScreenUtils;

import java.util.ArrayList;

public class ScrollNumberTextView extends AppCompatTextView {
    private ArrayList<String> digits;
    private ArrayList<DigitColumn> columns;
    private Paint paint;
    /**
     * True once a draw found every column at rest; setNumber reads it to keep animating when a
     * roll is still under way.
     */
    private boolean animationsDone;
    private Runnable redrawTask;
    private long scrollSpeed;

    public ScrollNumberTextView(Context context) {
        super(context);
        initState();
    }

    public ScrollNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initState() {
        paint = new Paint(this.getPaint());
        paint.setColor(this.getTextColors().getDefaultColor());
        // Transparent text lets setText still size the view while hiding TextView's own drawing.
        this.setTextColor(0);
        digits = new ArrayList<>();
        columns = new ArrayList<>();
        redrawTask = new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int doneColumns = 0;
        for (int a = 0; a < columns.size(); a++) {
            boolean animDone = columns.get(a).draw(canvas);
            if (animDone) {
                doneColumns++;
            }
        }
        if (doneColumns == columns.size()) {
            animationsDone = true;
        } else {
            animationsDone = false;
            // Removing first keeps a single redraw pending however often onDraw runs.
            this.removeCallbacks(redrawTask);
            postDelayed(redrawTask, scrollSpeed > 0 ? scrollSpeed : 30);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initState();
    }

    public void setScrollSpeed(int s) {
        this.scrollSpeed = s;
    }

    public void setNumber(String number, int currentHour, boolean useAnimation) {
        this.setText(number);
        // A number that arrives mid-roll always animates, so columns continue from the digits they
        // show.
        if (!digits.isEmpty() && !animationsDone) {
            useAnimation = true;
        }
        digits.clear();
        for (int a = 0; a < number.length(); a++) {
            digits.add(number.substring(a, a + 1));
        }
        // Columns are added or dropped at the front, so existing ones stay aligned from the right;
        // going from 99 to 100 adds one column on the left.
        while (digits.size() > columns.size()) {
            columns.add(0, new DigitColumn());
        }
        while (digits.size() < columns.size()) {
            columns.remove(0);
        }
        StringBuilder prefix = new StringBuilder();
        for (int a = 0, N = columns.size(); a < N; a++) {
            DigitColumn column = columns.get(a);
            // The measured width of the digits to its left becomes the column's x position.
            column.prefixText = prefix.toString();
            column.needsMeasure = true;
            String digitText = digits.get(a);
            prefix.append(digitText);
            // The last currentHour columns are fixed and show their digit at once; for 1234 with
            // currentHour 1 only the 4 is fixed.
            if (a + currentHour >= N) {
                column.digitText = digitText;
                column.fixed = true;
            } else {
                // Without animation the column jumps straight to its digit and sets the digit
                // below it.
                if (!useAnimation) {
                    column.digitText = digitText;
                    column.currentDigit = Integer.valueOf(digitText);
                    column.setNextDigit(column.currentDigit);
                }
                // Each non-fixed character must be a decimal digit, or Integer.valueOf throws
                // NumberFormatException.
                column.targetDigit = Integer.valueOf(digitText);
            }
        }
    }

    private class DigitColumn {
        String prefixText;
        String digitText;
        boolean fixed;
        int currentDigit;
        int targetDigit;
        int nextDigit;
        float lineHeight;
        float scrollOffset;
        int step;
        RectF bounds;
        float textWidth;
        float digitWidth;
        boolean needsMeasure;
        PorterDuffXfermode xfermode;

        public DigitColumn() {
            step = ScreenUtils.dipToPx(1.0F);
            bounds = new RectF();
            xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
            digitText = "0";
            setNextDigit(0);
        }

        /**
         * Wraps 9 to 0.
         */
        public void setNextDigit(int val) {
            nextDigit = val + 1;
            if (nextDigit == 10) {
                nextDigit = 0;
            }
        }

        /**
         * Rolls only forward with wrap, so 7 to 2 passes 8, 9, 0, 1. Each call moves step pixels,
         * and the digit changes when scrollOffset reaches lineHeight, which also sets the offset
         * back to 0.
         */
        private boolean advance() {
            if (fixed || currentDigit == targetDigit) {
                return true;
            }
            currentDigit = Integer.valueOf(digitText);
            scrollOffset += step;
            if (scrollOffset >= lineHeight) {
                scrollOffset = lineHeight;
                scrollOffset = 0;
                currentDigit++;
                if (currentDigit == 10) {
                    currentDigit = 0;
                }
                digitText = String.valueOf(currentDigit);
                setNextDigit(currentDigit);
            }
            return false;
        }

        public boolean draw(Canvas canvas) {
            boolean animationDone = advance();
            if (needsMeasure || lineHeight <= 0) {
                textWidth = paint.measureText(prefixText);
                digitWidth = paint.measureText(digitText);
                // Recomputed only when setNumber marks the column or while the height is not yet
                // positive.
                lineHeight = getHeight() - ((paint.descent() - paint.ascent()) / 2) + paint.descent();
                needsMeasure = false;
            }
            bounds.left = textWidth;
            bounds.right = bounds.left + digitWidth;
            bounds.bottom = getHeight() / 2 + lineHeight / 2;
            bounds.top = bounds.bottom - lineHeight;
            // The layer bounded by bounds limits both digits to the column rectangle, hiding what
            // scrolls outside it.
            int count = canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
            paint.setXfermode(xfermode);
            canvas.drawRect(this.bounds, paint);
            paint.setXfermode(null);
            // With lineHeight 40 and scrollOffset 10 the current digit's baseline is 30 and the
            // next one's 70, so the next digit rises into view as the offset grows.
            canvas.drawText(digitText, textWidth, lineHeight - scrollOffset, paint);
            canvas.drawText(String.valueOf(nextDigit), textWidth, lineHeight - scrollOffset + lineHeight, paint);
            canvas.restoreToCount(count);
            return animationDone;
        }
    }
}
