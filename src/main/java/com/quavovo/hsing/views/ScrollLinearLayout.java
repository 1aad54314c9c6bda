/*
 * Shows a rotating ranking card that cycles through a list of KTVCharmItem entries using
 * animations; the card has a title row with a list name and three avatar views. setData supplies
 * the list, refresh fills the views from the current entry, and startAnimations starts one
 * animation set on each of the four views. When the first child animation of each set ends, that
 * view's content is swapped; the title's end also advances the shared currentIndex. When the first
 * rank view's whole set ends, a Handler message restarts the cycle 3800 ms later, and stop sets
 * the shared stopped flag, drops that message and clears the animations.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.CharmActivity;
import com.quavovo.hsing.activity.RadioLiveCharmActivity;
import com.quavovo.hsing.model.KTVCharmItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.ArrayList;

public class ScrollLinearLayout extends LinearLayout implements View.OnClickListener{
    private ArrayList<KTVCharmItem> items;
    private RelativeLayout titleLayout;
    private TextView titleView;
    private TextView nameView;
    private GiftSenderView firstRankView;
    private GiftSenderView secondRankView;
    private GiftSenderView thirdRankView;

    /**
     * Set by stop and cleared by startAnimations; the set-end listener and the handler both check
     * it, so a cycle already in flight after stop neither schedules nor starts another.
     */
    private boolean stopped;
    /**
     * Index into items of the entry on show; only the title animation's end listener moves it, and
     * getKtvCharmItem treats an index past the list's end as no entry.
     */
    private int currentIndex;
    /**
     * Only this set's own end drives the repeat, so one cycle lasts this set's duration plus 3800
     * ms.
     */
    private AnimationSet firstAnimSet;
    private Animation firstAnim;
    private AnimationSet secondAnimSet;
    private Animation secondAnim;
    private AnimationSet thirdAnimSet;
    private Animation thirdAnim;
    private AnimationSet titleAnimSet;
    private Animation titleAnim;

    private Handler handler;

    public ScrollLinearLayout(Context context) {
        super(context);
        initViews();
    }

    /**
     * Views inflated from XML bind their children in onFinishInflate, because findViewById finds
     * no children before inflation has finished.
     */
    public ScrollLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns null when there is no list, the list is empty or the index is past its end, for
     * example index 4 after setData with a 3-entry list; every updater and the click handler stop
     * on null.
     */
    private KTVCharmItem getKtvCharmItem() {
        if (items == null || items.isEmpty() || currentIndex >= items.size()) {
            return null;
        }
        return items.get(currentIndex);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Keeps the list by reference without resetting currentIndex or redrawing; call refresh
     * afterwards to show the current entry.
     */
    public void setData(ArrayList<KTVCharmItem> items) {
        this.items = items;
    }

    private void clearAnimations() {
        if (titleLayout != null) {
            titleLayout.clearAnimation();
        }
        if (firstRankView != null) {
            firstRankView.clearAnimation();
        }
        if (secondRankView != null) {
            secondRankView.clearAnimation();
        }
        if (thirdRankView != null) {
            thirdRankView.clearAnimation();
        }
    }

    /**
     * Needs the layout's children to exist, and must run before startAnimations because it creates
     * the four sets that method starts.
     */
    private void initViews() {
        titleLayout = (RelativeLayout) findViewById(R.id.charm_title_rl);
        titleView = (TextView) findViewById(R.id.charm_title);
        nameView = (TextView) findViewById(R.id.charm_name);
        firstRankView = (GiftSenderView) findViewById(R.id.rank_first);
        secondRankView = (GiftSenderView) findViewById(R.id.rank_second);
        thirdRankView = (GiftSenderView) findViewById(R.id.rank_third);

        firstRankView.setAvatarBorder(2.0F, Color.WHITE);
        secondRankView.setAvatarBorder(2.0F, Color.WHITE);
        thirdRankView.setAvatarBorder(2.0F, Color.WHITE);

        // The listener is on the whole layout and reads the entry at click time, so it follows the
        // rotation.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                KTVCharmItem item = getKtvCharmItem();
                if (item == null) {
                    return;
                }
                Intent intent = null;
                // The three room list types open CharmActivity; every other type, including the
                // empty type that updateTitle labels as a talk ranking, opens
                // RadioLiveCharmActivity.
                if (item.type.equals("charm")
                        || item.type.equals("popular")
                        || item.type.equals("gift")) {
                    intent = new Intent(getContext(), CharmActivity.class);

                    intent.putExtra("extra_select_tab", item.sub_type);
                    intent.putExtra("extra_type", item.type);
                } else {
                    intent = new Intent(getContext(), RadioLiveCharmActivity.class);
                    // This branch uses the key select_tab for the tab extra, unlike
                    // extra_select_tab above.
                    intent.putExtra("select_tab", item.sub_type);
                    intent.putExtra("extra_type", item.type);
                }
                ActivityNavigator.startActivitySafely(getContext(), intent);
            }
        });

        // Only the rank-first set gets a listener on the set itself, so that its full end can
        // schedule the next cycle; the other three listen only on their first child.
        firstAnimSet = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.charm_rank_first);
        firstAnimSet.setAnimationListener(new AnimationEndListener());
        // The swap is tied to the end of the resource's first child, not to the end of the whole
        // set.
        firstAnim = firstAnimSet.getAnimations().get(0);
        firstAnim.setAnimationListener(new AnimationEndListener());

        secondAnimSet = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.charm_rank_second);
        secondAnim = secondAnimSet.getAnimations().get(0);
        secondAnim.setAnimationListener(new AnimationEndListener());

        thirdAnimSet = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.charm_rank_third);
        thirdAnim = thirdAnimSet.getAnimations().get(0);
        thirdAnim.setAnimationListener(new AnimationEndListener());

        titleAnimSet = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.charm_rank_title);
        titleAnim = titleAnimSet.getAnimations().get(0);
        titleAnim.setAnimationListener(new AnimationEndListener());

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A second guard besides removeMessages in stop.
                if (msg.what == 1 && !stopped) {
                    startAnimations();
                }
            }
        };
    }

    /**
     * Each avatar updater reads the entry when its child animation ends, so it shows whichever
     * entry currentIndex names by then, possibly one the title listener just moved to.
     */
    private void updateFirstAvatar() {
        KTVCharmItem item = getKtvCharmItem();
        if (item == null) {
            return;
        }
        if (firstRankView != null) {
            firstRankView.setAvatarUrl(item.firstImgUrl);
        }
    }

    private void updateSecondAvatar() {
        KTVCharmItem item = getKtvCharmItem();
        if (item == null) {
            return;
        }
        if (secondRankView != null) {
            secondRankView.setAvatarUrl(item.secondImgUrl);
        }
    }

    private void updateThirdAvatar() {
        KTVCharmItem item = getKtvCharmItem();
        if (item == null) {
            return;
        }
        if (thirdRankView != null) {
            thirdRankView.setAvatarUrl(item.thirdImgUrl);
        }
    }

    /**
     * For a type other than the four handled here the title text stays as it was, while the name
     * line always takes charmName.
     */
    private void updateTitle() {
        KTVCharmItem item = getKtvCharmItem();
        if (item == null) {
            return;
        }
        if (titleView != null) {
            if ("charm".equals(item.type)) {
                titleView.setText(ResourceManager.getInstance().getString(R.string.kroom_charm_list));
            } else if ("popular".equals(item.type)) {
                titleView.setText(ResourceManager.getInstance().getString(R.string.kroom_buzz_list));
            } else if ("gift".equals(item.type)) {
                titleView.setText(ResourceManager.getInstance().getString(R.string.kroom_gift_list));
            } else if ("".equals(item.type)) {
                titleView.setText(ResourceManager.getInstance().getString(R.string.talk_charm_rank));
            }
        }
        if (nameView != null) {
            nameView.setText(item.charmName);
        }
    }

    /**
     * Also the handler's restart path, so every cycle begins here with all four sets started
     * together.
     */
    public void startAnimations() {
        stopped = false;
        if (titleLayout != null) {
            titleLayout.startAnimation(titleAnimSet);
        }
        if (firstRankView != null) {
            firstRankView.startAnimation(firstAnimSet);
        }
        if (secondRankView != null) {
            secondRankView.startAnimation(secondAnimSet);
        }
        if (thirdRankView != null) {
            thirdRankView.startAnimation(thirdAnimSet);
        }
    }

    /**
     * Sets stopped first so any end listener running afterwards neither posts a restart nor lets a
     * queued one start.
     */
    public void stop() {
        stopped = true;
        if (handler != null) {
            handler.removeMessages(1);
        }
        clearAnimations();
    }

    /**
     * Fills title, name and the three avatars at once without animation; does nothing when there
     * is no current entry.
     */
    public void refresh() {
        updateTitle();
        updateFirstAvatar();
        updateSecondAvatar();
        updateThirdAvatar();
    }

    /**
     * onAnimationEnd tells animations apart by identity against the fields, so the fields must
     * hold the same objects that were started.
     */
    public class AnimationEndListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == firstAnimSet) {
                if (handler != null && !stopped) {
                    handler.sendEmptyMessageDelayed(1, 3800);
                }
            } else if (animation == firstAnim) {
                updateFirstAvatar();
            } else if (animation == secondAnim) {
                updateSecondAvatar();
            } else if (animation == thirdAnim) {
                updateThirdAvatar();
            } else if (animation == titleAnim) {
                // Wraps around: with 3 entries the index goes 0, 1, 2, 0, and with 1 entry it
                // stays 0; items must have been set by then.
                if (currentIndex >= items.size() - 1) {
                    currentIndex = 0;
                } else {
                    currentIndex++;
                }
                updateTitle();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}
