/*
 * Extends the sender view with small numbered circular badges, pinned to the bottom end corner of
 * the total_rl container that the base layout provides. Two badge sizes are offered. Each call
 * adds a new TextView, so earlier badges stay and repeated calls stack badges in the same corner.
 * Inflation and every other behaviour come from GiftSenderView.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ScreenUtils;

public class GiftSenderViewNum extends GiftSenderView {
    public GiftSenderViewNum(Context context) {
        super(context);
        initView();
    }

    /**
     * Empty, so both constructors and onFinishInflate rely only on the base class's own setup.
     */
    private void initView() {
    }

    public GiftSenderViewNum(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The larger badge is a 19.33dp circle with 13.33sp white text on the round blue background.
     */
    public void addBadge(int num) {
        TextView badge = new TextView(getContext());
        badge.setBackgroundResource(R.drawable.shape_29px_round_blue);
        badge.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams badgeLP = new RelativeLayout.LayoutParams(ScreenUtils.dipToPx(19.33f), ScreenUtils.dipToPx(19.33f));
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.33f);
        badge.setTextColor(HSingApplication.getResColor(R.color.pure_white));
        badge.setText(String.valueOf(num));
        badgeLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // On API 17 and up, the end rule mirrors the badge to the left in right-to-left layouts;
        // older versions always use the right edge.
        if (Build.VERSION.SDK_INT >= 17)
            badgeLP.addRule(RelativeLayout.ALIGN_PARENT_END);
        else
            badgeLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        badge.setLayoutParams(badgeLP);
        getTotalRl().addView(badge, badgeLP);
    }

    /**
     * The smaller badge is a 13.33dp square with 9.33sp text on the shape_spy_num3 background,
     * placed in the same bottom end corner.
     */
    public void addSmallBadge(int num) {
        TextView badge = new TextView(getContext());
        badge.setBackgroundResource(R.drawable.shape_spy_num3);
        badge.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams badgeLP = new RelativeLayout.LayoutParams(ScreenUtils.dipToPx(13.33f), ScreenUtils.dipToPx(13.33f));
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.33f);
        badge.setTextColor(HSingApplication.getResColor(R.color.pure_white));
        badge.setText(String.valueOf(num));
        if (Build.VERSION.SDK_INT >= 17)
            badgeLP.addRule(RelativeLayout.ALIGN_PARENT_END);
        else
            badgeLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        badgeLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        badge.setLayoutParams(badgeLP);
        getTotalRl().addView(badge, badgeLP);
    }

    @Override
    protected void onFinishInflate() {
        // The base class performs the inflation here for views created from XML.
        super.onFinishInflate();
        initView();
    }
}
