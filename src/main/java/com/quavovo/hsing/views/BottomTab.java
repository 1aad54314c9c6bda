package com.quavovo.hsing.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;

/**
 * A row of tabs built from a TabAdapter. The selected tab is marked through each child's selected
 * state, so drawable and text selectors follow it.
 */
public class BottomTab extends RelativeLayout {
    private static final CharSequence EMPTY_TEXT = "";
    private static final int sTabWidth = ScreenUtils.getScreenWidth(HSingApplication.getInstance()) / 5;
    private final LinearLayout tabContainer;
    private int selectedIndex;
    private TabAdapter adapter;
    private OnTabSelectedListener tabClickListener;
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast holds because addTab is the only place this listener is attached, and it
            // only goes on TabItemView instances.
            TabItemView tab = (TabItemView) v;
            int oldSelected = selectedIndex;
            int newSelected = tab.getIndex();
            // Tapping the already-selected tab still reapplies the selection and plays the bounce.
            // The listener is told only when the index actually changes, and it must be set before
            // the first change.
            setCurrentItem(newSelected);
            scaleUp(tab.iconContainer);

            if (oldSelected != newSelected) {
                tabClickListener.onTabSelected(newSelected);
            }
        }
    };

    public BottomTab(Context context) {
        this(context, null);
    }

    public void setAdapter(TabAdapter adp) {
        this.adapter = adp;
        this.refresh();
    }

    /**
     * The adapter must be set first. The id is not range-checked: if no child matches, nothing
     * shows as selected, but the id is still stored.
     */
    public void setCurrentItem(int id) {
        if (this.adapter.hasItems()) {
            this.selectedIndex = id;
            int limit = this.tabContainer.getChildCount();

            for (int i = 0; i < limit; ++i) {
                this.tabContainer.getChildAt(i).setSelected(i == id);
            }
        } else {
            // With no items, -1 marks "nothing selected".
            this.selectedIndex = -1;
        }

    }

    public void setOnTabClickListener(OnTabSelectedListener listener) {
        this.tabClickListener = listener;
    }

    public BottomTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        int tabHeight = res.getDimensionPixelSize(R.dimen.height_140px);
        this.tabContainer = new LinearLayout(context);
        this.tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        this.tabContainer.setId(R.id.tab_layout_id);
        this.addView(this.tabContainer, new LayoutParams(-1, tabHeight));
    }

    // Enlarges the view briefly, then shrinks it back via scaleDown.
    private void scaleUp(final View view) {
        // Pivot type 1 is relative to self and 0.5/0.5 is the centre, so the view grows evenly to
        // 120% over 200 ms.
        ScaleAnimation animationSet = new ScaleAnimation(1.0F, 1.2F, 1.0F, 1.2F, 1, 0.5F, 1, 0.5F);
        animationSet.setDuration(200L);
        animationSet.setInterpolator(new LinearInterpolator());
        // fillAfter keeps the 1.2 scale until scaleDown starts, so the view does not snap back to
        // 1.0 between the two halves.
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // This clears the finished animation before starting the shrink from 1.2, making
                // the whole bounce 400 ms.
                view.clearAnimation();
                animation.cancel();
                scaleDown(view);
            }
        });
        view.startAnimation(animationSet);
    }

    private void scaleDown(View view) {
        ScaleAnimation animationSet = new ScaleAnimation(1.2F, 1.0F, 1.2F, 1.0F, 1, 0.5F, 1, 0.5F);
        animationSet.setDuration(200L);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                animation.cancel();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(animationSet);
    }

    public void disableAll(int id) {
        int limit = this.tabContainer.getChildCount();

        for (int i = 0; i < limit; ++i) {
            this.tabContainer.getChildAt(i).setEnabled(false);
        }

    }

    public void enableAll(int id) {
        int limit = this.tabContainer.getChildCount();

        for (int i = 0; i < limit; ++i) {
            this.tabContainer.getChildAt(i).setEnabled(true);
        }

    }

    private void addTab(int index, CharSequence text, int icon) {
        TabItemView tv = new TabItemView(this.getContext());
        tv.index = index;
        tv.setFocusable(true);
        tv.setOnClickListener(this.itemClickListener);
        tv.setLabel(text);
        // An icon id of 0 means no icon, since 0 is never a valid resource id.
        if (icon != 0) {
            tv.setIcon(icon);
        }

        // Zero width with weight 1 splits the row evenly among the tabs; -1 is MATCH_PARENT
        // height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1);
        lp.weight = 1.0F;
        // The tab at index 2 gets an extra start margin of a fifth of the screen, leaving a gap
        // before it. For example, a 1080 px screen gives a 216 px gap.
        if(index==2) {
            // setMarginStart exists from API 17; older versions fall back to leftMargin.
            if (Build.VERSION.SDK_INT >= 17){
                lp.setMarginStart(ScreenUtils.getScreenWidth() / 5);
            }else{
                lp.leftMargin = ScreenUtils.getScreenWidth() / 5;
            }
        } else {
            if (Build.VERSION.SDK_INT >= 17){
                lp.setMarginStart(0);
            }else{
                lp.leftMargin = 0;
            }
        }
        this.tabContainer.addView(tv, lp);
    }

    /**
     * index must be an existing tab position.
     */
    public void setBadgeVisible(boolean show, int index) {
        TabItemView item = (BottomTab.TabItemView) this.tabContainer.getChildAt(index);
        item.setBadgeVisible(show);
    }

    /**
     * Rebuilds every tab from the adapter, which must be non-null. Null titles become empty
     * labels.
     */
    public void refresh() {
        this.tabContainer.removeAllViews();
        TabAdapter adp = this.adapter;
        int count = adp.getCount();

        for (int i = 0; i < count; ++i) {
            CharSequence title = adp.getTitle(i);
            if (title == null) {
                title = EMPTY_TEXT;
            }

            this.addTab(i, title, adp.getIconRes(i));
        }

        // Pulls a stale selection back inside the new tab count; for example, count 4 with a
        // stored index of 6 becomes 3.
        if (this.selectedIndex > count) {
            this.selectedIndex = count - 1;
        }

        this.requestLayout();
        // The selection is reapplied in a posted runnable, after this call returns and the layout
        // request is queued.
        this.post(new Runnable() {
            @Override
            public void run() {
                BottomTab.this.setCurrentItem(BottomTab.this.selectedIndex);
            }
        });
    }

    /**
     * Swaps the label text and the activated state of the tab at detailGoodIndex, which must be an
     * existing tab.
     */
    public void setLiked(boolean isLiked, int detailGoodIndex) {
        TabItemView item = (BottomTab.TabItemView)this.tabContainer.getChildAt(detailGoodIndex);
        if (isLiked) {
            item.setLabel(ResourceManager.getInstance().getString(R.string.friends_song_menu_has_good));
            item.setActivated(true);
        } else {
            item.setLabel(ResourceManager.getInstance().getString(R.string.friends_song_menu_good));
            item.setActivated(false);
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    public interface TabAdapter {
        int getCount();

        CharSequence getTitle(int position);

        int getIconRes(int position);

        /**
         * setCurrentItem gates on this, not on getCount.
         */
        boolean hasItems();
    }

    private class TabItemView extends RelativeLayout {
        private TextView label;
        private ImageView icon;
        private ImageView badge;
        private RelativeLayout iconContainer;
        private int index;

        public TabItemView(Context context) {
            super(context);
            this.label = new TextView(this.getContext());
            this.label.setId(R.id.tab_layout_text_id);
            LayoutParams lp = new LayoutParams(-1, -2);
            // Rules 14 and 12 centre the label horizontally and pin it to the bottom of the tab.
            lp.addRule(14);
            lp.addRule(12);
            lp.setMargins(0, ScreenUtils.dipToPx(1.66F), 0, getResources().getDimensionPixelSize(R.dimen._6px));
            // The label mirrors the tab's selected and activated state, so its text style can
            // change with it.
            this.label.setDuplicateParentStateEnabled(true);
            this.label.setTextAppearance(this.getContext(), R.style.BottomTabTextStyle);
            this.label.setGravity(Gravity.CENTER_HORIZONTAL);
            this.addView(this.label, lp);

            iconContainer = new RelativeLayout(getContext());
            iconContainer.setId(R.id.tab_layout_icon_rl_id);
            LayoutParams layparam = new LayoutParams(-1, -2);
            layparam.addRule(14);
            // Rule 2 (ABOVE) stacks the icon container on top of the label.
            layparam.addRule(2,R.id.tab_layout_text_id);

            icon = new ImageView(getContext());
            icon.setId(R.id.tab_layout_icon_id);
            LayoutParams layparam1 = new LayoutParams(-2, -2);
            layparam1.addRule(10);
            layparam1.addRule(14);
            layparam1.addRule(2,R.id.tab_layout_text_id);

            iconContainer.addView(icon, layparam1);

            badge = new ImageView(getContext());
            // The badge is a square pinned to the icon's top-end corner; the negative 1 dp end
            // margin pushes it slightly past the icon edge.
            LayoutParams layparam2 = new LayoutParams(getResources().getDimensionPixelSize(R.dimen._20px), getResources().getDimensionPixelSize(R.dimen._20px));
            if (Build.VERSION.SDK_INT >= 17) {
                layparam2.addRule(RelativeLayout.ALIGN_END, R.id.tab_layout_icon_id);
            } else {
                layparam2.addRule(RelativeLayout.ALIGN_RIGHT, R.id.tab_layout_icon_id);
            }
            layparam2.addRule(RelativeLayout.ALIGN_TOP, R.id.tab_layout_icon_id);
            badge.setBackgroundResource(R.drawable.unread2);
            // INVISIBLE rather than GONE, so toggling the badge never changes the layout.
            badge.setVisibility(View.INVISIBLE);
            if (Build.VERSION.SDK_INT >= 17){
                layparam2.setMarginEnd(-ScreenUtils.dipToPx(1.0F));
            }else{
                layparam2.rightMargin = -ScreenUtils.dipToPx(1.0F);
            }

            iconContainer.addView(badge, layparam2);

            this.addView(this.iconContainer, layparam);
        }

        public void setLabel(CharSequence text) {
            this.label.setText(text);
        }

        public void setIcon(int res) {
            this.icon.setImageResource(res);
        }

        public int getIndex() {
            return this.index;
        }

        public void setBadgeVisible(boolean visble) {
            if (visble) {
                this.badge.setVisibility(View.VISIBLE);
            } else {
                this.badge.setVisibility(View.INVISIBLE);
            }
        }
    }
}
