/*
 * Two-option switch over an inflated layout: clicking either label highlights it with the selected
 * color and a round white background, clears the other, and then passes the clicked view on to the
 * listener set through setOnSwitchListener. Neither label is highlighted until the first click,
 * and both take their text from ResourceManager.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ResourceManager;

public class SwitchTextView extends RelativeLayout implements View.OnClickListener {

    private TextView beautyText, originText;

    private int selectedColor, normalColor;
    private Drawable selectedBackground;

    public SwitchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflated with the application object rather than the view's own context, so the inflater
        // works with the application's theme.
        View view = LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.switch_text_view, this);
        beautyText = (TextView) view.findViewById(R.id.beauty_tv);
        beautyText.setText(ResourceManager.getInstance().getString(R.string.skin_white));
        originText = (TextView) view.findViewById(R.id.origin_tv);
        originText.setText(ResourceManager.getInstance().getString(R.string.orig_video));
        beautyText.setOnClickListener(this);
        originText.setOnClickListener(this);


        selectedColor = HSingApplication.getInstance().getResources().getColor(R.color.orange);
        normalColor = HSingApplication.getInstance().getResources().getColor(R.color.pure_white);
        // A single drawable instance is moved between the two labels and is never set on both at
        // once.
        selectedBackground = HSingApplication.getInstance().getResources().getDrawable(R.drawable.shape_circle_white);

    }

    private OnClickListener switchListener;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.beauty_tv:
                beautyText.setTextColor(selectedColor);
                originText.setTextColor(normalColor);
                beautyText.setBackground(selectedBackground);
                originText.setBackground(null);
                break;
            case R.id.origin_tv:
                beautyText.setTextColor(normalColor);
                originText.setTextColor(selectedColor);
                beautyText.setBackground(null);
                originText.setBackground(selectedBackground);
                break;
        }
        switchListener.onClick(v);
    }

    public void setOnSwitchListener(OnClickListener onClickListener) {
        this.switchListener = onClickListener;
    }
}
