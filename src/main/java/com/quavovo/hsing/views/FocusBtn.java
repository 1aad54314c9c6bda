/*
 * Follow button with three looks: orange "focus", gray "each focus" and gray "has focused". Each
 * look sets the background, the label text from ResourceManager, the text color and a leading
 * icon. Both constructors inflate layout_focus_btn into this view and apply the orange look, and
 * onFinishInflate inflates again only if the container was never found. Taps on the container are
 * passed to the listener given to setOnFocusClick.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

public class FocusBtn extends RelativeLayout implements View.OnClickListener {
    private RelativeLayout  container;
    private TextView        label;
    private View.OnClickListener focusClickListener;
    /**
     * Kept because the style methods size their icons with ScreenUtils.dipToPx(context, …).
     */
    private Context         context;

    public FocusBtn(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public FocusBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_focus_btn, this);
        container = (RelativeLayout) view.findViewById(R.id.focus_total_rl);
        label = (TextView) view.findViewById(R.id.focus_text);
        container.setOnClickListener(this);
        applyFocusStyle();
    }

    public void applyFocusStyle() {
        container.setBackgroundResource(R.drawable.shape_68px_round_orange);
        label.setText(ResourceManager.getInstance().getString(R.string.focus));
        label.setTextColor(getResources().getColor(R.color.pure_white));
        Drawable drawable = getResources().getDrawable(R.drawable.add_focus_big);
        // setCompoundDrawables and setCompoundDrawablesRelative use the drawable's current bounds
        // rather than its intrinsic size, so the bounds are set here to a 16 dp square.
        drawable.setBounds(0, 0, ScreenUtils.dipToPx(context, 16), ScreenUtils.dipToPx(context, 16));
        // The relative variant on API 17 and later puts the icon on the start side, following
        // layout direction.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            label.setCompoundDrawablesRelative(drawable, null, null, null);
        } else {
            label.setCompoundDrawables(drawable, null, null, null);
        }
    }

    public void applyEachFocusStyle() {
        container.setBackgroundResource(R.drawable.shape_68px_round_gray);
        label.setText(ResourceManager.getInstance().getString(R.string.each_focus));
        label.setTextColor(getResources().getColor(R.color.gray));
        Drawable drawable = getResources().getDrawable(R.drawable.each_focus_big);
        drawable.setBounds(0, 0, ScreenUtils.dipToPx(context, 16), ScreenUtils.dipToPx(context, 16));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            label.setCompoundDrawablesRelative(drawable, null, null, null);
        } else {
            label.setCompoundDrawables(drawable, null, null, null);
        }
    }

    public void applyFocusedStyle() {
        container.setBackgroundResource(R.drawable.shape_68px_round_gray);
        label.setText(ResourceManager.getInstance().getString(R.string.has_focused));
        label.setTextColor(getResources().getColor(R.color.gray));
        Drawable drawable = getResources().getDrawable(R.drawable.has_focus_big);
        // This icon is 18 by 12 dp, not square like the other two.
        drawable.setBounds(0, 0, ScreenUtils.dipToPx(context, 18), ScreenUtils.dipToPx(context, 12));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            label.setCompoundDrawablesRelative(drawable, null, null, null);
        } else {
            label.setCompoundDrawables(drawable, null, null, null);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the container registers this view as its click listener; a listener must be set
        // through setOnFocusClick before a tap arrives.
        if (v.getId() == R.id.focus_total_rl) {
            focusClickListener.onClick(v);
        }
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The constructors already set container, so this normally skips; it keeps the layout from
        // being inflated twice.
        if (container == null) {
            initView();
        }
    }

    public void setOnFocusClick(OnClickListener listener) {
        focusClickListener = listener;
    }
}
