package com.quavovo.hsing.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.TitleLayoutModel;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;

import java.util.ArrayList;

/**
 * Tab strip with a slip line that slides between tabs. All per-tab lists are filled in parallel by
 * setTabs, so index i refers to the same tab in each list. Each tab's views carry its tab id under
 * R.id.title_tab_Id, and public methods take that tab id, not a list index.
 */
public class SegmentedTitleLayout extends FrameLayout implements View.OnClickListener {
    private ArrayList<TextView> titleViews;
    private ArrayList<ViewGroup> groupViews;
    /**
     * 点的下对应显示的线
     */
    private ArrayList<ImageView> lineViews;

    private ArrayList<ImageView> unreadViews;
    /**
     * 点到点之间的滑动线
     */
    private ImageView slipLine;

    private OnTabCheckedListener checkedChangedCallback;

    public interface OnTabCheckedListener {
        void onTabChecked(int titleTabId);
    }

    /**
     * The selected tab is 22dip white and the others are 17.33dip. The 4.67dip gap between them is
     * the range applyTabTextScale animates across.
     */
    private void setSelectedTab(int position) {

        for (TextView tv : titleViews) {
            int tag = (int) tv.getTag(R.id.title_tab_Id);
            if (tag == position) {
                tv.setSelected(true);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                tv.setTextColor(getContext().getResources().getColor(R.color.pure_white));
            } else {
                tv.setSelected(false);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.33f);
                tv.setTextColor(getContext().getResources().getColor(R.color.downloading));
            }
        }

        for (int i = 0; i < lineViews.size(); i++) {
            int tag = (int) lineViews.get(i).getTag(R.id.title_tab_Id);
            if (tag == position) {
                // The slip line x is the group's left plus the line's left inside the group,
                // shifted 10dp when isGosingChannel.
                final int finalLen = groupViews.get(i).getLeft() + lineViews.get(i).getLeft() + (ApiConfig.isGosingChannel() ? ScreenUtils.dipToPx(10) : 0);
                // A left of 0 means layout has not happened yet. The position is recomputed in a
                // post so it uses laid-out values.
                if (lineViews.get(i).getLeft() == 0) {
                    // not laid out yet, position the slip line after layout
                    final int finalI = i;
                    groupViews.get(i).post(new Runnable() {
                        @Override
                        public void run() {
                            int left = groupViews.get(finalI).getLeft() + lineViews.get(finalI).getLeft() + (ApiConfig.isGosingChannel() ? ScreenUtils.dipToPx(10) : 0);
                            slipLine.setX(left);
                        }
                    });
                } else {
                    slipLine.setX(finalLen);
                }
                break;
            }
        }
    }

    public SegmentedTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with any other id are ignored. checkedChangedCallback must be set
        // before the first click, since it is called without a null check.
        if (v.getId() == R.id.segmented_title_layout) {
            showLineForTab((int) v.getTag(R.id.title_tab_Id));
            checkedChangedCallback.onTabChecked((int) v.getTag(R.id.title_tab_Id));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views inflated from XML get their lists here. The single-argument constructor creates
        // them directly.
        initLists();
    }

    public void setCheckedChangedCallback(OnTabCheckedListener callback) {
        this.checkedChangedCallback = callback;
    }

    /**
     * Maps the tab id to an index. nowIndex is the last selected tab, or 0 if none is selected;
     * nextIndex stays 0 if the id is not found.
     */
    public void setTab(int position) {
        int nextIndex = 0;
        int nowIndex = 0;
        for (int i = 0; i < titleViews.size(); i++) {
            if (titleViews.get(i).isSelected()) {
                nowIndex = i;
            }
            if ((int) titleViews.get(i).getTag(R.id.title_tab_Id) == position)
                nextIndex = i;
        }

        AppLogger.error("nextIndex:", nextIndex + "===nowIndex:" + nowIndex);

        // Under isGosingChannel the index order is mirrored, so a forward move is a decreasing
        // index.
        int direction = ApiConfig.isGosingChannel() ? -1 : 1;
        // Only jumps of two or more tabs animate. Adjacent moves and no-ops go straight to
        // setSelectedTab.
        if (direction * (nextIndex - nowIndex) >= 2) {
            // The range stops at 0.01 and 0.99, so the exact-zero case in the slide methods is
            // never hit.
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.01f, 0.99f);
            valueAnimator.setDuration(200);
            valueAnimator.setInterpolator(new LinearInterpolator());
            final int finalNowIndex = nowIndex;
            final int finalNextIndex = nextIndex;
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (float) valueAnimator.getAnimatedValue();
                    applyForwardSlide(finalNowIndex, finalNextIndex, value);
                    // 1 - value runs 0.99 to 0.01, which grows the next tab from about 17.33 to
                    // about 22dip.
                    applyTabTextScale(finalNowIndex, finalNextIndex, 1 - value);
                }
            });
            valueAnimator.start();
        } else if ((nowIndex - nextIndex) * direction >= 2) {
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.99f, 0.01f);
            valueAnimator.setDuration(200);
            valueAnimator.setInterpolator(new LinearInterpolator());
            final int finalNowIndex = nowIndex;
            final int finalNextIndex = nextIndex;
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (float) valueAnimator.getAnimatedValue();
                    applyBackwardSlide(finalNowIndex, finalNextIndex, value);
                    applyTabTextScale(finalNowIndex, finalNextIndex, value);
                }
            });
            valueAnimator.start();
        }

        // Runs at once, before the animation's first frame. The animator's updates then override
        // position and size for 200 ms.
        setSelectedTab(position);
    }

    public void setVisibilitySlipLine(int visibility) {

        slipLine.setVisibility(visibility);
        // Hiding the slip line resets every title to the unselected size but keeps them white.
        if (visibility == INVISIBLE) {
            for (TextView tv : titleViews) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.33f);
                tv.setTextColor(getContext().getResources().getColor(R.color.pure_white));
            }
        }
    }

    public SegmentedTitleLayout(Context context) {
        super(context);
        initLists();
    }

    private void initLists() {
        groupViews = new ArrayList<ViewGroup>();
        titleViews = new ArrayList<TextView>();
        lineViews = new ArrayList<ImageView>();
        unreadViews = new ArrayList<ImageView>();
    }

    public void showLineForTab(int position) {
        // With fewer than two tabs the per-tab lines are left as they are. Otherwise a tab's own
        // line shows only while the slip line is INVISIBLE, so only one indicator is visible.
        if (lineViews.size() > 1) {
            for (ImageView line : lineViews) {
                int tag = (int) line.getTag(R.id.title_tab_Id);
                if (tag == position && slipLine.getVisibility() == INVISIBLE)
                    line.setVisibility(VISIBLE);
                else
                    line.setVisibility(INVISIBLE);
            }
        }
    }

    public void showUnread(int titleTabId) {
        // Only the first tab with a matching id is changed.
        for (ImageView unread : unreadViews) {
            int tag = (int) unread.getTag(R.id.title_tab_Id);
            if (tag == titleTabId) {
                unread.setVisibility(VISIBLE);
                break;
            }
        }
    }

    public void applyForwardSlide(int nowPosition, int nextPosition, float value) {
        // Out-of-range indices leave everything unchanged.
        if (nextPosition + 1 > titleViews.size() || nowPosition + 1 > titleViews.size()
                || nextPosition < 0 || nowPosition < 0) {
            return;
        }
        int left = groupViews.get(nextPosition).getLeft() + lineViews.get(nextPosition).getLeft() + (ApiConfig.isGosingChannel() ? ScreenUtils.dipToPx(10) : 0);
        int len = groupViews.get(nowPosition).getLeft() + lineViews.get(nowPosition).getLeft() + (ApiConfig.isGosingChannel() ? ScreenUtils.dipToPx(10) : 0);

        // Interpolates linearly from the current tab's x to the next tab's x.
        float slideX = len + (left - len) * value;
        // The line widens from 17.33dp to up to three times that at mid-slide, then narrows. At
        // value 0.25 the width is 17.33 × 1.5 ≈ 26dp. At exactly 0.5 neither branch runs and the
        // width is left as it was.
        if (value < 0.5 && value > 0) {
            FrameLayout.LayoutParams layoutParams = (LayoutParams) slipLine.getLayoutParams();
            layoutParams.width = (int) (ScreenUtils.dipToPx(17.33f) * (1 + 2 * value));
        } else if (value > 0.5 && value > 0) {
            titleViews.get(nextPosition).setTextColor(getContext().getResources().getColor(R.color.pure_white));
            titleViews.get(nowPosition).setTextColor(getContext().getResources().getColor(R.color.downloading));
            FrameLayout.LayoutParams layoutParams = (LayoutParams) slipLine.getLayoutParams();
            layoutParams.width = (int) (ScreenUtils.dipToPx(17.33f) * (1 + 2 * (1 - value)));
        }
        slipLine.setX(slideX);
    }

    public void setTabs(ArrayList<TitleLayoutModel> titles, int minWidth, int titleTabId) {

        LinearLayout totalLayout = (LinearLayout) findViewById(R.id.content_layout);

        slipLine = (ImageView) findViewById(R.id.segmented_title_line_iv);
        totalLayout.removeAllViews();

        if (titles != null) {
            for (int i = 0; i < titles.size(); i++) {
                TitleLayoutModel titleLayoutModel = titles.get(i);
                ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.include_seg_title_layout, totalLayout, false);
                LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) viewGroup.getLayoutParams();
                if (i > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // The gap before each tab after the first is 19.33dp - 10dp ≈ 9.33dp. A
                        // start margin is used where the API supports it so the gap follows layout
                        // direction.
                        mLayoutParams.setMarginStart(ScreenUtils.dipToPx(19.33f) - ScreenUtils.dipToPx(10));
                    } else {
                        mLayoutParams.leftMargin = ScreenUtils.dipToPx(19.33f) - ScreenUtils.dipToPx(10);
                    }
                }
                viewGroup.setTag(R.id.title_tab_Id, titleLayoutModel.mTitleTabId);
                viewGroup.setOnClickListener(this);
                // A minWidth of 0 keeps the inflated default width.
                if (minWidth != 0) {
                    viewGroup.setMinimumWidth(minWidth);
                }
                TextView tv = (TextView) viewGroup.findViewById(R.id.segmented_title_tv);
                tv.setText(titleLayoutModel.mTitleText);
                tv.setTag(R.id.title_tab_Id, titleLayoutModel.mTitleTabId);
                titleViews.add(tv);

                ImageView line = (ImageView) viewGroup.findViewById(R.id.segmented_title_line_iv);
                line.setTag(R.id.title_tab_Id, titleLayoutModel.mTitleTabId);
                lineViews.add(line);

                ImageView unread = (ImageView) viewGroup.findViewById(R.id.segmented_title_unread);
                unread.setTag(R.id.title_tab_Id, titleLayoutModel.mTitleTabId);
                unreadViews.add(unread);

                totalLayout.addView(viewGroup);
                groupViews.add(viewGroup);
            }
        }
        // Also runs when titles is null, with empty lists.
        setTab(titleTabId);
    }

    public void applyBackwardSlide(int nowPosition, int nextPosition, float value) {
        if (nowPosition + 1 > titleViews.size() || nextPosition + 1 > titleViews.size()
                || nowPosition < 0 || nextPosition < 0) {
            return;
        }
        int left = groupViews.get(nextPosition).getLeft() + lineViews.get(nextPosition).getLeft() + (ApiConfig.isGosingChannel() ? ScreenUtils.dipToPx(10) : 0);
        int len = groupViews.get(nowPosition).getLeft() + lineViews.get(nowPosition).getLeft() + (ApiConfig.isGosingChannel() ? ScreenUtils.dipToPx(10) : 0);
        // value runs 0.99 to 0.01 here, so x moves from the current tab toward the next one.
        float slideX = left + (len - left) * value;

        slipLine.setX(slideX);
        if (value > 0.5 && value > 0) {
            FrameLayout.LayoutParams layoutParams = (LayoutParams) slipLine.getLayoutParams();
            layoutParams.width = (int) (ScreenUtils.dipToPx(17.33f) * (1 + 2 * (1 - value)));
        } else if (value < 0.5 && value > 0) {
            titleViews.get(nextPosition).setTextColor(getContext().getResources().getColor(R.color.pure_white));
            titleViews.get(nowPosition).setTextColor(getContext().getResources().getColor(R.color.downloading));
            FrameLayout.LayoutParams layoutParams = (LayoutParams) slipLine.getLayoutParams();
            layoutParams.width = (int) (ScreenUtils.dipToPx(17.33f) * (1 + 2 * value));
        }
    }


    public void hideUnread(int title_tab_id) {
        for (ImageView unread : unreadViews) {
            int tag = (int) unread.getTag(R.id.title_tab_Id);
            if (tag == title_tab_id) {
                unread.setVisibility(GONE);
                break;
            }
        }
    }

    public void applyTabTextScale(int nowPosition, int nextPosition, float value) {
        // The next tab's size is 22 - 4.67·value and the current tab's is 17.33 + 4.67·value. For
        // example, value 0.5 gives both about 19.67dip.
        float addOrReduce = 4.67f * value;
        for (int i = 0; i < titleViews.size(); i++) {
            TextView tv = titleViews.get(i);
            tv.setSelected(false);
            if (nextPosition == i) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 4.67f - addOrReduce + 17.33f);
                // Marking the next tab selected lets setTab's isSelected scan find it as nowIndex
                // on the following call.
                tv.setSelected(true);
            } else if (nowPosition == i)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22 - (4.67f - addOrReduce));
            else
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17.33f);
        }
    }
}
