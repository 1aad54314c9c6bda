/*
 * Two-line empty-state view inflated from layout_no_data_view4 in both constructors. It has
 * setters for the title and content text, plus a compact variant that keeps only the title, pushed
 * 54dp down.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ScreenUtils;

public class NoDataView4 extends LinearLayout {
    private TextView titleTextView;
    private TextView contentTextView;

    public NoDataView4(Context context) {
        super(context);
        initView(context);
    }

    public NoDataView4(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_no_data_view4, this);
        titleTextView = (TextView) findViewById(R.id.text_tip_1);
        contentTextView = (TextView) findViewById(R.id.text_tip_2);
    }

    public void setContentText(String text) {
        contentTextView.setText(text);
    }

    public void setTitleText(String text) {
        titleTextView.setText(text);
    }

    /**
     * 隐藏内容文本, 标题上边距设为54dp
     */
    public void adjustLayout() {
        contentTextView.setVisibility(GONE);
        // The existing params are changed in place; the cast requires the title's parent to be a
        // LinearLayout. The layout request triggered by hiding the content view lets the next
        // layout pass pick up the new margin.
        LinearLayout.LayoutParams l = (LayoutParams) titleTextView.getLayoutParams();
        l.topMargin = ScreenUtils.dipToPx(getContext(), 54);
    }
}
