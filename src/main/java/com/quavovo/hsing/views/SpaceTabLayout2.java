/*
 * Builds a horizontally scrolling row of tabs from a TabAdapter, with a white strip beneath it,
 * and keeps one tab marked as selected. The style, text size and padding setters only store
 * values; setAdapter then calls refreshTabs, which rebuilds every tab through getTabView and
 * applies the layout for the current style, so those setters must run before setAdapter or be
 * followed by another refreshTabs. A tab click goes through tabClickHandler to setCurrentItem and
 * then to the OnTabClickListener. When ApiConfig.isGosingChannel() is true, indices exchanged with
 * the outside are mirrored with count - 1 - index against the order of tabs in the container.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.TabAdapter;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;

public class SpaceTabLayout2 extends RelativeLayout {
    private TabAdapter adapter;
    private int tabOutPadding;
    private int tabInPadding;
    private int textSize;
    private final LinearLayout tabContainer;
    private final HorizontalScrollView scrollView;
    private final View lineView;
    /**
     * Selects both the TabView subclass in getTabView and the branch in refreshTabs: 0 default, 1
     * SizedTabView, 2 TextTabView, 3 ShortRoundTabView; any other value gets the base TabView and
     * no style changes.
     */
    private int style = 0;
    /**
     * Index of the selected tab in container order, the same numbering as TabView.index; in the
     * mirrored channel it differs from the index the listener receives.
     */
    private int selectedIndex;
    private OnTabClickListener onTabClickListener;

    public SpaceTabLayout2(final Context context) {
        this(context, null);
    }

    public SpaceTabLayout2(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Fixed height of the tab row, applied to tabContainer below; styles 1 and 2 later replace
        // it with WRAP_CONTENT.
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.tab_height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Forced left-to-right so the tab order and the getLeft() offsets used for scrolling
            // don't flip under a right-to-left locale.
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }
        scrollView = new HorizontalScrollView(context);
        scrollView.setId(R.id.tab_layout_id);
        // Fill viewport stretches the container to the scroll view's width when the tabs are
        // narrower, so the weighted tab params can share out the extra space.
        scrollView.setFillViewport(true);
        scrollView.setHorizontalScrollBarEnabled(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LayoutParams layoutParams2 = new LayoutParams(-1, -2);
        layoutParams2.addRule(ALIGN_PARENT_TOP);
        addView(scrollView, layoutParams2);
        tabContainer = new LinearLayout(context);
        tabContainer.setBackgroundResource(R.color.pure_white);
        scrollView.addView(tabContainer, new ViewGroup.LayoutParams(-2, dimensionPixelSize));
        lineView = new View(context);
        lineView.setBackgroundResource(R.color.pure_white);
        lineView.setId(R.id.tab_layout_line_id);
        // 8dp strip placed under the scroll view through the BELOW rule on its id; styles 1, 2 and
        // 3 hide it and removeLineView detaches it.
        LayoutParams layoutParams = new LayoutParams(-1, ScreenUtils.dipToPx(8.0F));
        layoutParams.addRule(BELOW, R.id.tab_layout_id);
        addView(lineView, layoutParams);
    }

    /**
     * Each tab keeps its position so tabClickHandler can report it; weight 1 with WRAP_CONTENT
     * width makes the tabs share any leftover container width equally.
     */
    private void addTab(int index, CharSequence text) {
        TabView tabView = getTabView();
        tabView.index = index;
        tabView.setFocusable(true);
        tabView.setOnClickListener(tabClickHandler);
        tabView.setText(text);
        tabContainer.addView(tabView, new LinearLayout.LayoutParams(-2, -1, 1.0F));
    }

    /**
     * Discards every existing tab view and rebuilds from the adapter, so the adapter must be set
     * first. selectedIndex is clamped to the last tab when the new count is smaller, e.g.
     * selectedIndex 5 with 3 tabs becomes 2.
     */
    public void refreshTabs() {
        tabContainer.removeAllViews();
        TabAdapter tabAdapter = adapter;
        final int count = tabAdapter.getCount();

        for (int i = 0; i < count; i++) {
            CharSequence pageTitle = tabAdapter.getPageTitle(i);

            if (pageTitle == null) {
                // A null title becomes an empty label instead of skipping the tab, so tab
                // positions keep matching adapter positions.
                pageTitle = EMPTY_TEXT;
            }

            addTab(i, pageTitle);
        }

        if (selectedIndex >= count) {
            selectedIndex = count - 1;
        }

        switch (style) {
            case 3:
                scrollView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                // Starts at 1 so only the gaps between tabs get the 14dp leading margin and the
                // first tab stays flush with the start.
                for (int i = 1; i < tabContainer.getChildCount(); ++i) {
                    View child = tabContainer.getChildAt(i);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                    if (Build.VERSION.SDK_INT >= 17) {
                        params.setMarginStart(ScreenUtils.dipToPx(14.0F));
                    } else {
                        params.leftMargin = ScreenUtils.dipToPx(14.0F);
                    }
                }
                lineView.setVisibility(View.GONE);
                setBackgroundColor(Color.TRANSPARENT);
                break;
            case 2:
                // The container wraps its tabs' height, with 2dp padding around the rounded white
                // background.
                tabContainer.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                tabContainer.setPadding(ScreenUtils.dipToPx(2.0F), ScreenUtils.dipToPx(2.0F), ScreenUtils.dipToPx(2.0F), ScreenUtils.dipToPx(2.0F));
                tabContainer.setBackgroundResource(R.drawable.shape_round_white3);
                lineView.setVisibility(View.GONE);
                break;
            case 1: {
                LayoutParams params = (LayoutParams) scrollView.getLayoutParams();
                if (Build.VERSION.SDK_INT >= 17) {
                    params.setMarginStart(ScreenUtils.dipToPx(14.67f));
                    params.setMarginEnd(ScreenUtils.dipToPx(14.67f));
                } else {
                    params.leftMargin = params.rightMargin = ScreenUtils.dipToPx(14.67f);
                }
                // Passing 0 clears ALIGN_PARENT_TOP so CENTER_VERTICAL can center the scroll view
                // inside this layout.
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                // A zero outer or inner padding from the setters counts as unset and falls back to
                // 8dp and 2dp respectively.
                int padding = tabOutPadding == 0 ? ScreenUtils.dipToPx(8.0F) : tabOutPadding;
                scrollView.setPadding(0, padding, 0, padding);
                tabContainer.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                padding = tabInPadding == 0 ? ScreenUtils.dipToPx(2.0F) : tabInPadding;
                tabContainer.setPadding(padding, padding, padding, padding);
                tabContainer.setBackgroundResource(R.drawable.shape_bg_light_gray_round);
                lineView.setVisibility(View.GONE);
                setBackgroundColor(getResources().getColor(R.color.pure_white));
                break;
            }
            case 0: {
                scrollView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;

                // 当所有控件宽度的总和小于屏幕宽度时, 让所有控件平分屏幕宽度
                final TabView lastTab = (TabView) tabContainer.getChildAt(count - 1);
                // The last tab is watched because a non-zero width on it shows the whole row has
                // been measured.
                lastTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (lastTab.getWidth() != 0) {
                            // Removing the listener on the first pass with a measured width makes
                            // the equal split run once per refresh.
                            lastTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int sum = 0;
                            for (int i = 0; i < count; ++i) {
                                sum += tabContainer.getChildAt(i).getWidth();
                            }

                            // Example: a 1080px screen and three 200px tabs give sum 600 and
                            // leftWidth 480, so each tab is set to 1080 / 3 = 360px; integer
                            // division can leave a few pixels unused.
                            int leftWidth = ScreenUtils.getScreenWidth() - sum;

                            if (leftWidth > 0) {
                                for (int i = 0; i < count; ++i) {
                                    tabContainer.getChildAt(i).getLayoutParams().width = ScreenUtils.getScreenWidth() / count;
                                }
                                // Width changes made directly on layout params take effect only
                                // after this layout request.
                                tabContainer.requestLayout();
                            }
                        }
                    }
                });
                break;
            }
        }

        requestLayout();
        // Posted so the selection runs on a later pass of the message loop, after the layout
        // requested above, which gives the new tabs positions for scrollTo.
        post(new Runnable() {
            public void run() {
                int position = selectedIndex;
                // setCurrentItem mirrors its argument in this channel, so mirroring here first
                // makes the two cancel: with 4 tabs and selectedIndex 1, position becomes 2 and
                // setCurrentItem turns it back into 1.
                if (ApiConfig.isGosingChannel()) {
                    position = adapter.getCount() - 1 - position;
                }
                setCurrentItem(position);
            }
        });
    }

    public void setAdapter(TabAdapter adapter) {
        this.adapter = adapter;
        refreshTabs();
    }

    /**
     * Takes an index in the numbering the listener reports, converts it to container order when
     * mirrored, marks exactly that child selected and the others unselected, and scrolls so the
     * selected tab's left edge sits at the start of the view. An index outside 0 to count-1
     * deselects every tab and leaves the scroll position alone.
     */
    public void setCurrentItem(int index) {
        // 该渠道下标签顺序反转
        if (ApiConfig.isGosingChannel()) {
            // With 5 tabs, index 0 maps to child 4 and index 4 to child 0.
            index = adapter.getCount() - 1 - index;
        }
        // Stored before any range check, so an out-of-range index is kept as selectedIndex as
        // well.
        selectedIndex = index;

        int tabCount = tabContainer.getChildCount();
        View targetView = null;
        for (int i = 0; i < tabCount; ++i) {
            View child = tabContainer.getChildAt(i);
            boolean isSelected = i == index;
            // The text view duplicates the tab's state, so selectors in its text style react to
            // this too.
            child.setSelected(isSelected);
            if (isSelected) {
                ((TabView) child).setLineVisible(true);
                targetView = child;
            } else {
                ((TabView) child).setLineVisible(false);
            }

        }
        if (targetView != null) {
            scrollView.scrollTo(targetView.getLeft(), 0);
        }
    }

    public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
    }

    /**
     * One tab view per style; subclasses can override it. Only style 1 uses textSize, and it
     * passes a tab height of 0 so SizedTabView falls back to 26dp.
     */
    protected TabView getTabView() {
        switch (style) {
            case 1:
                return new SizedTabView(getContext(), 0, textSize);
            case 2:
                return new TextTabView(getContext());
            case 3:
                return new ShortRoundTabView(getContext());
        }
        return new TabView(getContext());
    }

    public void setTabTextSize(int textSize) {
        this.textSize = textSize;
    }


    /**
     * Detaches the strip by its id; the lineView field still refers to it, so later setVisibility
     * calls in refreshTabs have no visible effect.
     */
    public void removeLineView() {
        removeView(findViewById(R.id.tab_layout_line_id));
    }

    /**
     * Read only at the next refreshTabs.
     */
    public void setStyle(int style) {
        this.style = style;
    }

    public void setTabOutPadding(int padding) {
        tabOutPadding = padding;
    }

    public void setTabInPadding(int padding) {
        tabInPadding = padding;
    }

    private static final CharSequence EMPTY_TEXT = "";

    /**
     * Receives the clicked tab's index in the same numbering that setCurrentItem accepts.
     */
    public interface OnTabClickListener {
        void onTabSelected(int index);
    }

    /**
     * Fixed 58.67dp by 26dp centered label whose rounded background switches between blue when
     * selected and light gray otherwise, taking the place of the underline indicator.
     */
    public static class ShortRoundTabView extends TabView {
        public ShortRoundTabView(Context context) {
            super(context);
        }

        @Override
        protected void setupViews() {
            textView = new TextView(getContext());
            LayoutParams params = new LayoutParams(ScreenUtils.dipToPx(58.67f), ScreenUtils.dipToPx(26.0F));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            textView.setDuplicateParentStateEnabled(true);
            textView.setTextAppearance(getContext(), R.style.TabTextStyleRoundShort);
            textView.setGravity(Gravity.CENTER);
            textView.setIncludeFontPadding(false);
            addView(textView, params);
        }

        @Override
        public void setLineVisible(boolean selected) {
            if (selected) {
                textView.setBackgroundResource(R.drawable.shape_40px_round_blue);
            } else {
                textView.setBackgroundResource(R.drawable.shape_40px_round_light_gray);
            }
        }
    }

    /**
     * The label fills the tab's width at the given height, or 26dp when that height is 0; a
     * non-zero textSize is applied in pixels over the style's size. Selection shows a white
     * rounded background and otherwise the background is transparent.
     */
    public static class SizedTabView extends TabView {
        public SizedTabView(Context context, int tabHeight, int textSize) {
            super(context, tabHeight, textSize);
        }

        @Override
        protected void setupViews() {
            textView = new TextView(getContext());
            LayoutParams params = new LayoutParams(-1, tabHeight == 0 ? ScreenUtils.dipToPx(26.0F) : tabHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            textView.setDuplicateParentStateEnabled(true);
            textView.setTextAppearance(getContext(), R.style.TabTextStyle3);
            if (textSize != 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            textView.setGravity(Gravity.CENTER);
            textView.setIncludeFontPadding(false);
            addView(textView, params);
        }

        @Override
        public void setLineVisible(boolean selected) {
            if (selected) {
                textView.setBackgroundResource(R.drawable.shape_bg_white_tab_round);
            } else {
                textView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Full-width 22.67dp label; selected gets a rounded white background, unselected the bg_color
     * resource.
     */
    private static class TextTabView extends TabView {
        public TextTabView(Context context) {
            super(context);
        }

        @Override
        protected void setupViews() {
            textView = new TextView(getContext());
            LayoutParams params = new LayoutParams(-1, ScreenUtils.dipToPx(22.67f));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            textView.setDuplicateParentStateEnabled(true);
            textView.setTextAppearance(getContext(), R.style.TabTextStyle2);
            textView.setGravity(Gravity.CENTER);
            textView.setIncludeFontPadding(false);
            addView(textView, params);
        }

        @Override
        public void setLineVisible(boolean selected) {
            if (selected) {
                textView.setBackgroundResource(R.drawable.shape_round8_white);
            } else {
                textView.setBackgroundColor(getResources().getColor(R.color.bg_color));
            }
        }
    }

    /**
     * Base tab: a wrapped, centered label with an underline image near the bottom. Subclasses
     * replace setupViews and, since they never create indicatorImage, must also replace
     * setLineVisible.
     */
    public static class TabView extends RelativeLayout {
        protected int tabHeight;
        protected int textSize;
        protected TextView textView;
        private ImageView indicatorImage;
        /**
         * Position in the container, set by addTab and read back on click.
         */
        private int index;

        public TabView(Context context) {
            super(context);
            setupViews();
        }

        /**
         * The fields are assigned before setupViews because the subclasses' setupViews read
         * tabHeight and textSize; the one-argument constructor leaves both at 0.
         */
        public TabView(Context context, int tabHeight, int textSize) {
            super(context);
            this.tabHeight = tabHeight;
            this.textSize = textSize;
            setupViews();
        }

        public int getIndex() {
            return index;
        }

        public CharSequence getText() {
            return textView.getText();
        }

        public void setLineVisible(boolean selected) {
            if (selected) {
                indicatorImage.setVisibility(View.VISIBLE);
            } else {
                indicatorImage.setVisibility(View.GONE);
            }
        }

        public void setText(CharSequence text) {
            textView.setText(text);
        }

        protected void setupViews() {
            textView = new TextView(getContext());
            LayoutParams params = new LayoutParams(-2, -2);
            params.addRule(CENTER_IN_PARENT);
            // Lets the label share the tab's selected and pressed state so state-list colors in
            // the text style apply.
            textView.setDuplicateParentStateEnabled(true);
            textView.setTextAppearance(getContext(), R.style.TabTextStyle2);
            int padding = getResources().getDimensionPixelSize(R.dimen._14px);
            textView.setCompoundDrawablePadding(padding);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setIncludeFontPadding(false);
            textView.setPadding(ScreenUtils.dipToPx(6.0F), 0, ScreenUtils.dipToPx(6.0F), 0);
            addView(textView, params);

            indicatorImage = new ImageView(getContext());
            indicatorImage.setBackgroundResource(R.drawable.shape_bg_theme_round);

            // 30dp by 2.67dp bar centered horizontally, 6.67dp above the tab's bottom;
            // setLineVisible toggles it between VISIBLE and GONE.
            params = new LayoutParams(ScreenUtils.dipToPx(30.0F), ScreenUtils.dipToPx(2.67f));
            params.addRule(CENTER_HORIZONTAL);
            params.addRule(ALIGN_PARENT_BOTTOM);
            params.bottomMargin = ScreenUtils.dipToPx(6.67f);
            addView(indicatorImage, params);
        }
    }

    /**
     * Clicks on the tab that is already selected are ignored. Otherwise the container index is
     * converted to the outside numbering, applied through setCurrentItem, which mirrors it back,
     * and then reported; the listener has to be set before the first click that changes the
     * selection, as it is called without a null check.
     */
    private final View.OnClickListener tabClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TabView tabView = (TabView) view;
            final int oldSelected = selectedIndex;
            final int newSelected = tabView.getIndex();
            if (oldSelected != newSelected) {
                // With 4 tabs in the mirrored channel, clicking child 3 selects child 3 and
                // reports 0.
                int tagSelected = newSelected;
                if (ApiConfig.isGosingChannel()) {
                    tagSelected = adapter.getCount() - 1 - newSelected;
                }
                setCurrentItem(tagSelected);
                onTabClickListener.onTabSelected(tagSelected);
            }
        }
    };
}
