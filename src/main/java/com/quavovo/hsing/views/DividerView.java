/*
 * Holds two divider lines found by id, and callers can hide either line on its own.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cwj.hsing.R;

public class DividerView extends LinearLayout {
    private View topLine;
    private View bottomLine;
    public DividerView(Context context) {
        super(context);
        findLines();
    }

    /**
     * Both lookups always run together, so either hide method fills both fields.
     */
    private void findLines() {
        topLine = findViewById(R.id.divider_top_line);
        bottomLine = findViewById(R.id.divider_bottom_line);
    }

    /**
     * Finds the lines first if they have not been found yet. For an XML-inflated view that
     * happens in onFinishInflate.
     */
    public void hideBottomLine() {
        if (bottomLine == null) findLines();
        bottomLine.setVisibility(View.GONE);
    }

    public void hideTopLine() {
        if (topLine == null) findLines();
        topLine.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findLines();
    }

    /**
     * This constructor leaves the lines unset; onFinishInflate finds them once the children exist.
     */
    public DividerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
