/*
 * Banner carousel for a room. It subscribes to event 523 on the EventBus, filters the delivered
 * banners by the current room id and feeds them to an auto-scrolling pager with a dot indicator.
 * The adapter is built over the same banners list that setBannerList clears and refills, so
 * notifyDataSetChanged is enough to show a new set. A page click either goes to an in-app target
 * or opens a web activity. destroy sets a flag that makes later events ignored, and it unregisters
 * from the bus.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.ActivityWebActivity;
import com.quavovo.hsing.adapter.BannerPagerAdapter2;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.KRoomHandler;

import java.util.ArrayList;

public class KRoomBannerLayout extends FrameLayout implements EventBus.EventSubscriber {

    private AutoScrollViewPager bannerPager;
    private CirclePageIndicator indicator;

    private ArrayList<Banner> banners;
    private boolean isDestroyed;

    private BannerPagerAdapter2 bannerAdapter;

    public KRoomBannerLayout(Context context) {
        super(context);
        // Instances built in code inflate their own content here; instances inflated from XML
        // reach initViews through onFinishInflate instead.
        LayoutInflater.from(context).inflate(R.layout.layout_kroom_banner, this);
        initViews();
    }

    private void initViews() {
        // Registration comes first; results then arrive through onEvent.
        EventBus.getInstance().register(this, new int[]{523});
        bannerPager = (AutoScrollViewPager) findViewById(R.id.viewpager);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        banners = new ArrayList<>();
        bannerAdapter = new BannerPagerAdapter2(banners);
        bannerPager.setAdapter(bannerAdapter);
        indicator.setViewPager(bannerPager);

        bannerPager.setOnPageClickListener(new AutoScrollViewPager.OnPageClickListener() {
            @Override
            public void onPageClick(AutoScrollViewPager autoScrollViewPager, int position) {
                KRoom room = KRoomHandler.getInstance().getRoom();
                // The analytics event is sent only for rooms that are not radio rooms.
                if (room != null && !room.isRadio()) {
                    Analytics.reportEvent(100132);
                }
                Banner banner = banners.get(position);
                // goToAppUrl gets the first chance. Only when it returns false is the web page
                // opened, with the banner, its name as the title and its link as the URL.
                if (!banner.goToAppUrl()) {
                    Intent intent = new Intent(getContext(), ActivityWebActivity.class);
                    intent.putExtra("extra_object", banner);
                    intent.putExtra("actionbar_title", banner.mName);
                    intent.putExtra("base_webview_url", banner.mLink);
                    ActivityNavigator.startActivitySafely(getContext(), intent);
                }
            }
        });
    }
   

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On reattach, auto-scroll resumes every 3000 ms, but only when the pager already has
        // pages.
        if (bannerPager != null && bannerPager.getWrapperAdapter() != null
                && bannerPager.getWrapperAdapter().getCount() > 0) {
            bannerPager.startAutoScroll(3000);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    public KRoomBannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        if (isDestroyed) {
            return;
        }
        switch (msg.code) {
            case 523:
                if (msg.success) {
                    // On success the payload is cast to a banner list. On a network failure only a
                    // toast is shown, and the current banners stay.
                    ArrayList<Banner> list = (ArrayList<Banner>) msg.payload;
                    setBannerList(list);
                } else if (msg.netInvalid) {
                    ToastUtils.showTextRes(getContext().getApplicationContext(), R.string.net_is_invalid_tip);
                }
                break;
        }
    }

    public void setBannerList(ArrayList<Banner> bannerList) {
        KRoom room = KRoomHandler.getInstance().getRoom();
        // Without a current room nothing changes, not even the old list.
        if (room == null) {
            return;
        }
        int rid = room.getRid();
        banners.clear();
        if (bannerList != null) {
            for (Banner banner : bannerList) {
                // Exclusion wins: in room 5, a banner whose mExcludes holds 5 is skipped even if
                // mExtens holds 0. Otherwise a 0 in mExtens shows the banner in every room, and
                // the room's own id shows it there.
                if (banner.mExcludes.contains(rid)) {
                    continue;
                } else if (banner.mExtens.contains(0)) {
                    banners.add(banner);
                } else if (banner.mExtens.contains(rid)) {
                    banners.add(banner);
                }
            }
        }

        if (banners.isEmpty()) {
            // INVISIBLE keeps the banner's space; scrolling stops and the pager is refreshed with
            // the empty list.
            setVisibility(View.INVISIBLE);
            if (bannerPager != null && bannerPager.getWrapperAdapter() != null) {
                bannerPager.stopAutoScroll();
                bannerPager.getWrapperAdapter().notifyDataSetChanged();
            }
        } else {
            setVisibility(View.VISIBLE);
            if (bannerPager != null && bannerPager.getWrapperAdapter() != null) {
                bannerPager.getWrapperAdapter().notifyDataSetChanged();
                bannerPager.startAutoScroll(3000);
            }
        }
        // One banner hides the dots. An empty list leaves the indicator's visibility as it was.
        if (banners.size() == 1) {
            indicator.setVisibility(View.GONE);
        } else if (banners.size() > 1) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setBackgroundColor(Color.TRANSPARENT);
        }
    }


    public void destroy() {
        isDestroyed = true;
        EventBus.getInstance().unregister(this);
        if (banners != null) {
            banners.clear();
        }
        if (bannerPager != null) {
            // Stops scrolling and refreshes the pager so it shows the cleared list.
            bannerPager.stopAutoScroll();
            bannerPager.getWrapperAdapter().notifyDataSetChanged();
        }
    }
}
