/*
 * Placeholder that stands in for content in empty, failed and no-search states, showing an image
 * and a line of text inside an inflated root layout. It starts hidden. Each show method makes it
 * visible, picks an image and text, and then either re-attaches the stored click listener (load
 * fail, custom text) or removes it. Click handling and background color are redirected to the
 * inner root layout, and the text for empty states comes from setNoDataText.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

/**
 * 通用空页面, 除了{@link #showLoadFail()}和{@link #showWithText(int)}其他不可再点击
 *
 */
public class NoDataView2 extends RelativeLayout {

    private ImageView imageView;
    private TextView textView;
    private View.OnClickListener clickListener;
    private LinearLayout rootLayout;
    /**
     * Text for empty states. It stays null until setNoDataText is called, and TextView shows null
     * as empty text.
     */
    private String noDataText;

    public NoDataView2(Context context) {
        super(context);
        initViews();
    }

    /**
     * The XML constructor waits for onFinishInflate to bind; the code constructor above binds
     * right away.
     */
    public NoDataView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_no_data_view, this);
        rootLayout = (LinearLayout) findViewById(R.id.no_data_root_layout);
        textView = (TextView) findViewById(R.id.layout_no_data_text);
        textView.setText(ResourceManager.getInstance().getString(R.string.data_load_fail_try_again));
        imageView = (ImageView) findViewById(R.id.layout_no_data_iv);
        // Hidden right after binding, so nothing shows until a show method runs.
        hide();
    }

    /**
     * 展示带文本的提示界面
     *
     * @param textResId
     */
    public void showWithText(int textResId) {
        setVisibility(View.VISIBLE);
        imageView.setBackgroundResource(R.drawable.load_fail_img_km);
        textView.setText(ResourceManager.getInstance().getString(textResId));
        textView.setTextColor(getContext().getResources().getColor(R.color.light_color));
        // Re-attaches the last non-null listener, so a tap can retry even after an earlier show
        // method cleared it.
        setOnClickListener(clickListener);
        rootLayout.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
        setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    public void showAvatarEmpty() {
        setVisibility(View.VISIBLE);
        // Changes to gravity, text size, image visibility or padding made here, in
        // showNoDataCompact or in setLayoutMarginTop are not undone by the other show methods.
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        imageView.setBackgroundResource(R.drawable.avatar_empty);
        textView.setText(noDataText);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33f);
        textView.setTextColor(getResources().getColor(R.color.dark_gray));
        setOnClickListener(null);
    }

    @Deprecated
    public void setImageVisible(boolean visible) {
        imageView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void showNoData() {
        setVisibility(View.VISIBLE);
        imageView.setBackgroundResource(R.drawable.load_no_data);
        textView.setText(noDataText);
        setOnClickListener(null);
    }

    @Deprecated
    public void setBtnText(int resId) {

    }

    /**
     * 没有数据, 文本上下间距为0
     */
    public void showNoDataCompact() {
        setVisibility(View.VISIBLE);
        imageView.setVisibility(GONE);
        textView.setText(noDataText);
        textView.setPadding(0, 0, 0, 0);
        setOnClickListener(null);
    }

    public void showLoadFail() {
        setVisibility(View.VISIBLE);
        imageView.setBackgroundResource(R.drawable.load_fail_img);
        textView.setText(ResourceManager.getInstance().getString(R.string.load_fail));
        setOnClickListener(clickListener);
    }

    public void showNoSearch() {
        setVisibility(View.VISIBLE);
        imageView.setBackgroundResource(R.drawable.load_no_search);
        textView.setText(noDataText);
        setOnClickListener(null);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colors the inner root instead of this view itself, so every caller of setBackgroundColor
        // here paints the root.
        rootLayout.setBackgroundColor(color);
    }

    public void setBackgroundImg(int resId) {
        imageView.setBackgroundResource(resId);
    }

    public void setLayoutMarginTop(float dps) {
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Adds top padding, converted from dp to pixels, rather than a margin.
        rootLayout.setPadding(0, ScreenUtils.dipToPx(getContext(), dps), 0, 0);
    }

    public void setNoDataText(int resId) {
        setNoDataText(ResourceManager.getInstance().getString(resId));
    }

    /**
     * View.setOnClickListener makes a view clickable even when the listener is null, so the null
     * case must clear clickable explicitly. A non-null listener is kept for showLoadFail and
     * showWithText.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        rootLayout.setOnClickListener(l);
        if (l != null) {
            clickListener = l;
        } else {
            rootLayout.setClickable(false);
        }
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
        textView.setText(noDataText);
    }
}
