/*
 * Shows the discover feed with a banner carousel added as the first row whenever a non-empty
 * banner list is set. The feed rows themselves come from the inherited SongFriendsAdapter.
 * setBanners stores the list and builds the pager adapter, which reports one header and gives
 * position 0 view type 1. The create and bind hooks then inflate that row, attach the pager
 * adapter and dot indicator, and keep the bound holder in headHolder. pauseBanner and resumeBanner
 * act on that holder, and the attach and detach callbacks start and pause auto scrolling as the
 * row enters or leaves the window.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.ActivityWebActivity;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.AutoScrollViewPager;
import com.quavovo.hsing.views.CirclePageIndicator;

import java.util.ArrayList;

/**
 * 发现页列表适配器，带轮播图头部
 *
 */
public class DiscoverBannerAdapter extends SongFriendsAdapter implements View.OnClickListener {

    /**
     * The banner holder bound most recently. It stays null until the banner row has been bound
     * once, so pauseBanner and resumeBanner do nothing before then.
     */
    private BannerHolder headHolder;

    private ArrayList<Banner> banners;

    private BannerPagerAdapter bannerAdapter;

    public DiscoverBannerAdapter(ArrayList<SongFriendsCircleItem> itemList, int screenDiameter, boolean hasRegistered) {
        super(itemList, screenDiameter, hasRegistered);
    }

    /**
     * A new pager adapter is built on every call. Call this before refreshBanners, which calls
     * notifyDataSetChanged on bannerAdapter without a null check.
     */
    public void setBanners(ArrayList<Banner> banners) {
        this.banners = banners;
        bannerAdapter = new BannerPagerAdapter(this.banners);
    }

    @Override
    public int getHeaderCount() {
        // A null or empty list gives 0, so the feed has no banner row at all.
        if(banners != null && banners.size() > 0)
            return 1;
        else
            return 0;
    }
    public void pauseBanner(){
        if(headHolder != null){
            headHolder.bannerPager.pauseAutoScroll();
        }
    }

    public void resumeBanner(){
        if(headHolder != null){
            headHolder.bannerPager.resumeAutoScroll();
        }
    }

    public void refreshBanners(){
        notifyDataSetChanged();
        bannerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // View type 1 marks the banner row, so only banner holders reach this cast.
        if(holder.getItemViewType() == 1){
            BannerHolder bannerHolder = (BannerHolder) holder;
            bannerHolder.bannerPager.startAutoScroll(5000);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if(holder.getItemViewType() == 1){
            BannerHolder bannerHolder = (BannerHolder) holder;
            bannerHolder.bannerPager.pauseAutoScroll();
        }
    }

    @Override
    protected int getItemType(int position) {
        // Example: with 3 banners, position 0 returns 1. With an empty list, position 0 falls
        // through to the superclass type.
        if(position == 0 && banners != null && banners.size() > 0){
            return 1;
        } else {
            return super.getItemType(position);
        }
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            // context is inherited from the superclass.
            View view = LayoutInflater.from(context).inflate(R.layout.item_fragment_discover2_head, parent, false);
            return new BannerHolder(view);
        } else
            return super.createItemViewHolder(parent, viewType);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int type = getItemViewType(position);
        if (type == 1) {
            BannerHolder bannerHolder = (BannerHolder) holder;
            if (banners.isEmpty()) {
                bannerHolder.headerLayout.setVisibility(View.GONE);
            } else {
                bannerHolder.headerLayout.setVisibility(View.VISIBLE);
            }
            // The indicator is bound after the adapter so it counts the new pages, and
            // requestLayout redraws its dots for that count.
            bannerHolder.bannerPager.setAdapter(bannerAdapter);
            bannerHolder.pageIndicator.setViewPager(bannerHolder.bannerPager);
            bannerHolder.pageIndicator.requestLayout();
            if (bannerAdapter.getCount() > 1) {
                // Jumps back to the first page without animation, but only when there is more than
                // one page to move between.
                bannerHolder.bannerPager.setCurrentItem(0,false);
            }
            headHolder = bannerHolder;
        } else {
            super.bindItemViewHolder(holder, position);
        }
    }



    public class BannerHolder extends RecyclerView.ViewHolder {

        private View headerLayout;
        private AutoScrollViewPager bannerPager;
        private CirclePageIndicator pageIndicator;

        public BannerHolder(View itemView) {
            super(itemView);

            headerLayout = itemView.findViewById(R.id.new_ads_banner_layout);
            bannerPager = (AutoScrollViewPager) itemView.findViewById(R.id.ads_viewpager);
            pageIndicator = (CirclePageIndicator) itemView.findViewById(R.id.ads_viewpagerindicator);

            //设置ViewPager的高度
            WindowManager wm = (WindowManager) HSingApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            // The pager height is one third of the screen width less 29.34dp, plus 16dp. Example:
            // at 1080px width, if dipToPx gives 88 and 48, (1080 - 88) / 3 = 330 with integer
            // division, and the height becomes 378.
            int pageWidth = (screenWidth - ScreenUtils.dipToPx(29.34f)) / 3;
            ViewGroup.LayoutParams layoutParams = bannerPager.getLayoutParams();
            layoutParams.height = pageWidth + ScreenUtils.dipToPx(16f);
            bannerPager.setLayoutParams(layoutParams);

            bannerPager.setOnPageClickListener(new AutoScrollViewPager.OnPageClickListener() {
                @Override
                public void onPageClick(AutoScrollViewPager view, int position) {
                    // position indexes banners directly. Only when goToAppUrl returns false is the
                    // banner opened in ActivityWebActivity, with its name as the title and its
                    // link as the URL.
                    final Banner ads = banners.get(position);
                    boolean goTo = ads.goToAppUrl();
                    if (!goTo) {
                        Intent intent = new Intent(context, ActivityWebActivity.class);
                        intent.putExtra("extra_object", ads);
                        intent.putExtra("actionbar_title", ads.mName);
                        intent.putExtra("base_webview_url", ads.mLink);
                        intent.putExtra("isNoShowBottomTool", true);
                        ActivityNavigator.startActivitySafely(context, intent);
                    }
                }
            });
            // Scrolling starts here already, and onViewAttachedToWindow starts it again with the
            // same argument.
            bannerPager.startAutoScroll(5000);
        }
    }
}
