/*
 * Builds the home recommendation list as one RecyclerView. Its rows are, in order, an optional
 * banner carousel, a rank icon row that is always present, an optional good-voice grid built from
 * the first good-voice module, and one row per recommendation module. getItemCount,
 * getItemViewType and bindModuleHolder all use the same offset arithmetic to map an adapter
 * position to a module index, so they must change together. Module rows use the module's perline
 * value as their view type, and onCreateViewHolder passes it to ModuleHolder through the view tag
 * to pick padding, spacing and the layout manager. Clicks inside a module come back through
 * onItemClick with the module index, and the bound ads and rank holders are kept so callers can
 * control banner scrolling and the good-voice title.
 */
package com.quavovo.hsing.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.ActivityActivity;
import com.quavovo.hsing.activity.ActivityWebActivity;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.GoodVoicePastRankActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.NearbyFriendsActivity;
import com.quavovo.hsing.activity.NewSongRankActivity;
import com.quavovo.hsing.activity.RecomModuleActivity;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.RecomModule;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.views.AutoScrollViewPager;
import com.quavovo.hsing.views.CirclePageIndicator;
import com.quavovo.hsing.views.RankIconLayout;

import java.util.ArrayList;

public class RecomModuleAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecommendAdapter.OnItemClickListener {

    private Context context;
    private LayoutInflater inflater;

    /**
     * Held by reference and read on every count and position lookup, so callers change these lists
     * and then call refreshAll.
     */
    private ArrayList<Banner> banners;
    private ArrayList<RecomModule> modules;
    private ArrayList<RecomModule> goodVoiceModules;
    /**
     * Created once over the shared banner list and set on each bound ads pager.
     */
    private BannerPagerAdapter bannerAdapter;
    /**
     * One grid adapter shared by every bound good-voice row.
     */
    private GoodVoiceAdapter2 kroomAdapter;

    /**
     * Last values passed to updateGoodVoiceState, both 0 until then; the rank row writes
     * goodVoiceState to preferences under a key built from goodVoiceUserId when its item at
     * position 1 is clicked.
     */
    private int goodVoiceUserId;
    private int goodVoiceState;

    /**
     * Last holders bound for the ads and rank rows; they stay null until bound, which
     * pauseBannerScroll, resumeBannerScroll and updateGoodVoiceState check.
     */
    private AdsHolder adsHolder;
    private RankIconHolder rankHolder;

    public RecomModuleAdapter2(Context context, ArrayList<Banner> banners,
                               ArrayList<RecomModule> modules, ArrayList<RecomModule> goodVoiceModules) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.banners = banners;
        this.modules = modules;
        this.goodVoiceModules = goodVoiceModules;
        bannerAdapter = new BannerPagerAdapter(this.banners);
        kroomAdapter = new GoodVoiceAdapter2(this.context, this.goodVoiceModules);
    }

    @Override
    public int getItemCount() {
        // Example: 2 banners, 1 good-voice module and 5 modules give 5 + 1 + 1 + 1 = 8 rows; with
        // no banners and no good voice the count is 6.
        int count = 0;
        count += this.modules.size();
        if (banners.size() > 0) {
            count++;
        }

        if (goodVoiceModules.size() > 0) {
            count++;
        }

        // rank holder
        count++;

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Type -1 only occurs at position 0, and only when banners exist.
        if (position == 0 && banners.size() > 0) {
            return -1; // ads
        }

        // The rank row comes right after the banner row, or takes position 0 when there are no
        // banners.
        if (banners.size() > 0) {
            if (position == 1) {
                return -6; // rank
            }
        } else {
            if (position == 0) {
                return -6; // rank
            }
        }

        if (banners.size() > 0) {
            if (position == 2 && goodVoiceModules.size() > 0) {
                return -5; // good voice
            }
        } else {
            if (position == 1 && goodVoiceModules.size() > 0) {
                return -5; // good voice
            }
        }

        // Strips the optional rows, then position - 1 strips the rank row. Example with banners
        // and good voice: position 3 becomes 2, then 1, then module 0; with neither, position 1
        // maps to module 0.
        if (banners.size() > 0) {
            position--;
        }

        if (goodVoiceModules.size() > 0) {
            position--;
        }

        int i = position - 1;
        // A module's perline becomes its view type, so RecyclerView recycles a holder only among
        // modules with the same perline.
        return modules.get(i).getPerline();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        switch (itemType) {
            case -6: // rank
                bindRankHolder(holder);
                break;

            // onCreateViewHolder can build a clan holder for -4, but binding it only logs the
            // position.
            case -4: // clans
                AppLogger.warn("NewRecomRecyclerAdapter", "CLAN" + position);
                break;

            case -1: // ads
                AdsHolder adsHolder = (AdsHolder) holder;
                if (banners.isEmpty()) {
                    adsHolder.adsBannerLayout.setVisibility(View.GONE);
                } else {
                    adsHolder.adsBannerLayout.setVisibility(View.VISIBLE);
                    // Setting the adapter again on every bind ties this pager to the shared
                    // bannerAdapter and the indicator to this pager.
                    adsHolder.adsPager.setAdapter(bannerAdapter);
                    adsHolder.adsIndicator.setViewPager(adsHolder.adsPager);
                    adsHolder.adsIndicator.requestLayout();
                    // Jumps back to the first page without animation, and only when there is more
                    // than one banner.
                    if (bannerAdapter.getCount() > 1) {
                        adsHolder.adsPager.setCurrentItem(0, false);
                    }
                    // Kept so pauseBannerScroll and resumeBannerScroll reach the carousel that is
                    // currently bound.
                    this.adsHolder = adsHolder;
                }
                break;

            case -5: // good voice
                bindGoodVoiceHolder(holder);
                break;

            default:
                AppLogger.warn("NewRecomRecyclerAdapter", "MODULES" + position);
                bindModuleHolder(holder, position);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case -5: // good voice
                View goodVoiceCell = inflater.inflate(R.layout.include_home_goodvoice, parent, false);
                return new GoodVoiceHolder(goodVoiceCell);

            case -4: // clans
                View clanCell = inflater.inflate(R.layout.include_recom_clan, parent, false);
                return new ClanHolder(clanCell);

            case -1: // ads
                View adsCell = inflater.inflate(R.layout.include_home_ads, parent, false);
                return new AdsHolder(adsCell);

            case -6: // rank
                View rankCell = inflater.inflate(R.layout.icon_grid_layout2, parent, false);
                return new RankIconHolder(rankCell);

            default:
                int perline = viewType;
                View recomCell = inflater.inflate(R.layout.include_recom_module, parent, false);
                // The tag must be set before ModuleHolder is constructed, because its constructor
                // reads perline from the tag.
                recomCell.setTag(Integer.valueOf(perline));
                return new ModuleHolder(recomCell);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int itemType = holder.getItemViewType();
        if (itemType == -1) {
            AdsHolder adsHolder = (AdsHolder) holder;
            // Restarts the 5000 ms auto-scroll each time the banner row comes back on screen;
            // onViewDetachedFromWindow stops it while the row is off screen.
            adsHolder.adsPager.startAutoScroll(5000); //5s
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        int itemType = holder.getItemViewType();
        if (itemType == -1) {
            AdsHolder adsHolder = (AdsHolder) holder;
            adsHolder.adsPager.stopAutoScroll();
        }
    }

    /**
     * Holds one module row: a title, a "more" link and an inner RecyclerView whose padding and
     * item spacing are fixed once, from the perline read from the view tag.
     */
    public class ModuleHolder extends RecyclerView.ViewHolder {
        private TextView moduleNameView;
        private TextView moduleMoreView;
        private RecyclerView moduleRecycler;

        public ModuleHolder(View itemView) {
            super(itemView);
            int perline = (int) itemView.getTag();
            View linear = itemView.findViewById(R.id.linear);
            linear.setPadding(ScreenUtils.dipToPx(14.67f), ScreenUtils.dipToPx(15.00f), ScreenUtils.dipToPx(14.67f), ScreenUtils.dipToPx(9.30f));
            moduleNameView = (TextView) itemView.findViewById(R.id.recom_module_name);

            moduleMoreView = (TextView) itemView.findViewById(R.id.recom_module_more_tv);
            moduleMoreView.setText(ResourceManager.getInstance().getString(R.string.module_more));

            moduleRecycler = (RecyclerView) itemView.findViewById(R.id.recom_module_recycler);
            // Grids with 3 or fewer per line get equal 10dp side padding. Wider horizontal strips
            // get 14.67dp on one side only: the right on the gosing channel, the left otherwise.
            if (perline <= 3) {
                moduleRecycler.setPadding(ScreenUtils.dipToPx(10.00f), 0, ScreenUtils.dipToPx(10.00f), 0);
            } else {
                if (ApiConfig.isGosingChannel()) {
                    moduleRecycler.setPadding(0, 0, ScreenUtils.dipToPx(14.67f), 0);
                } else {
                    moduleRecycler.setPadding(ScreenUtils.dipToPx(14.67f), 0, 0, 0);
                }
            }
            // Added once per holder in the constructor; adding it during bind would stack another
            // decoration on every rebind.
            moduleRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view,
                                           RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    int pos = parent.getChildLayoutPosition(view);
                    // reserve space between items based on grid layout
                    if (perline == 3) {
                        outRect.left = ScreenUtils.dipToPx(4.67f);
                        outRect.right = ScreenUtils.dipToPx(4.67f);
                    } else if (perline == 2) {
                        if (pos % 2 == 0) {
                            outRect.left = ScreenUtils.dipToPx(4.67f);
                            outRect.right = ScreenUtils.dipToPx(4.67f);
                        } else {
                            outRect.left = ScreenUtils.dipToPx(4.67f);
                            outRect.right = ScreenUtils.dipToPx(4.67f);
                        }
                    } else if (perline == 1) {
                        outRect.left = ScreenUtils.dipToPx(4.67f);
                        outRect.right = ScreenUtils.dipToPx(4.67f);
                        if (pos == parent.getAdapter().getItemCount() - 1) {
                            outRect.bottom = ScreenUtils.dipToPx(19.67f);
                        } else {
                            outRect.bottom = ScreenUtils.dipToPx(5.33f);
                        }
                    } else if (perline == 4) {
                        int baseSlotSpace = ScreenUtils.dipToPx(3.67f);
                        if (pos > 0) {
                            outRect.left = baseSlotSpace;
                        }
                        outRect.right = baseSlotSpace;
                    } else {
                        int slotSpace = ScreenUtils.dipToPx(9.33f);
                        if (pos != parent.getAdapter().getItemCount() - 1) {
                            outRect.right = slotSpace;
                        } else {
                            outRect.right = ScreenUtils.dipToPx(14.67f);
                        }
                    }

                    // On the gosing channel the computed left and right offsets are swapped, in
                    // line with the swapped padding above.
                    if (ApiConfig.isGosingChannel()) {
                        int temp = outRect.left;
                        outRect.left = outRect.right;
                        outRect.right = temp;
                    }
                }

                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    super.onDraw(c, parent, state);

                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setColor(context.getResources().getColor(R.color.divider_color));

                    // Only single-column lists get dividers: one under each visible child except
                    // the last, 2.67dp below it, running from 128.67dp to 6.67dp short of the
                    // screen width.
                    if (perline == 1) {
                        int childCount = parent.getChildCount();
                        for (int i = 0; i < childCount - 1; i++) {
                            View childView = parent.getChildAt(i);
                            float top = childView.getBottom() + ScreenUtils.dipToPx(2.67f);
                            float start = ScreenUtils.dipToPx(128.67f);
                            float end = ScreenUtils.getScreenWidth() - ScreenUtils.dipToPx(6.67f);
                            float bottom = top + ScreenUtils.dipToPx(0.33f);
                            c.drawLine(start, top, end, bottom, paint);
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps the adapter position to a module index with the same offsets as getItemViewType, wires
     * the more link, makes sure a fitting layout manager is set and fills the inner adapter.
     */
    private void bindModuleHolder(final RecyclerView.ViewHolder holder, int pos) {
        ModuleHolder moduleHolder = (ModuleHolder) holder;
        if (banners.size() > 0) {
            pos--;
        }
        if (goodVoiceModules.size() > 0) {
            pos--;
        }
        pos--;
        final RecomModule module = modules.get(pos);
        moduleHolder.moduleNameView.setText(module.getModuleName());
        moduleHolder.moduleMoreView.setTag(Integer.valueOf(pos));
        // Song modules, which have no room list, open RecomModuleActivity with the module's name
        // and id; room modules open MainActivity with tab_kroom set.
        moduleHolder.moduleMoreView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (module.getKroomList() == null) {
                    int position = ((Integer) arg0.getTag()).intValue();
                    Intent intent = new Intent(context, RecomModuleActivity.class);
                    intent.putExtra("recom_module_name", module.getModuleName());
                    intent.putExtra("recom_module_id", module.getModuleId());
                    context.startActivity(intent);
                    module.reportUmengMore();
                } else {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("tab_kroom", true);
                    context.startActivity(intent);
                    Analytics.reportTypedEvent("home_recommned_kroom_more", "");
                }
            }
        });

        int perline = module.getPerline();
        // Because the view type is perline, a recycled holder always meets the same perline, so
        // the manager created on its first bind keeps matching. GridLayoutManager is also a
        // LinearLayoutManager, so the check in the else branch accepts a grid too.
        if (perline <= 3) {
            if (moduleHolder.moduleRecycler.getLayoutManager() == null || !(moduleHolder.moduleRecycler.getLayoutManager() instanceof GridLayoutManager)) {
                final GridLayoutManager gridmanager = new GridLayoutManager(context, perline);
                moduleHolder.moduleRecycler.setLayoutManager(gridmanager);
            }
        } else {
            if (moduleHolder.moduleRecycler.getLayoutManager() == null || !(moduleHolder.moduleRecycler.getLayoutManager() instanceof LinearLayoutManager)) {
                final LinearLayoutManager linearmanager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                moduleHolder.moduleRecycler.setLayoutManager(linearmanager);
            }
        }

        // The inner adapter is created once per holder and reused; rebinding only swaps its data.
        // The module index is passed on, and onItemClick reads its type argument as an index into
        // modules.
        if (moduleHolder.moduleRecycler.getAdapter() == null) {
            RecommendAdapter recomAdapter = new RecommendAdapter(context);
            recomAdapter.setOnItemClickListener(RecomModuleAdapter2.this);
            moduleHolder.moduleRecycler.setAdapter(recomAdapter);
            // A module with a room list is shown as rooms; any other module shows its song list.
            if (module.getKroomList() == null) {
                recomAdapter.setSongData(module.getSongList(), pos, perline, false);
            } else {
                recomAdapter.setRoomData(module.getKroomList(), pos, perline, false);
            }

        } else {
            if (module.getKroomList() == null) {
                ((RecommendAdapter) moduleHolder.moduleRecycler.getAdapter()).setSongData(module.getSongList(), pos, perline, false);
            } else {
                ((RecommendAdapter) moduleHolder.moduleRecycler.getAdapter()).setRoomData(module.getKroomList(), pos, perline, false);
            }
        }
    }

    /**
     * Rank icon row; its click handler acts on positions 1, 3, 5 and 7 and ignores every other
     * position.
     */
    public class RankIconHolder extends RecyclerView.ViewHolder {
        private RankIconLayout rankIcons;

        public RankIconHolder(View itemView) {
            super(itemView);
            rankIcons = (RankIconLayout) itemView.findViewById(R.id.rank_layouy);
            rankIcons.populatePages(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View arg1, int position,
                                        long arg3) {
                    Intent intent = null;
                    switch (position) {
                        // Opening the past good-voice rank clears the icon's title and stores the
                        // state for this user, using whatever updateGoodVoiceState last set.
                        case 1:
                            intent = new Intent(context, GoodVoicePastRankActivity.class);
                            rankIcons.updateItemTitle(null);
                            AppPreferences.getInstance().putInt("key_good_voice_state_" + goodVoiceUserId, goodVoiceState);
                            Analytics.reportTypedEvent("home_recommned_goodvoice", "");
                            break;

                        case 3:
                            intent = new Intent(context, NewSongRankActivity.class);
                            Analytics.reportTypedEvent("home_recommned_new_song", "");
                            break;

                        case 5:
                            intent = new Intent(context, ActivityActivity.class);
                            Analytics.reportTypedEvent("home_recommned_activity", "");
                            break;

                        case 7:
                            intent = new Intent(context, NearbyFriendsActivity.class);
                            break;

                        default:
                            break;
                    }
                    if (intent != null) {
                        context.startActivity(intent);
                    }
                }

            });
        }
    }

    /**
     * Banner carousel row. The pager height is a third of the screen width minus 29.34dp, plus
     * 16dp; for example, on a 1080px-wide screen where the padding converts to 88px, (1080 - 88) /
     * 3 = 330, and 16dp is added to that.
     */
    public class AdsHolder extends RecyclerView.ViewHolder {
        private View adsBannerLayout;
        private AutoScrollViewPager adsPager;
        private CirclePageIndicator adsIndicator;

        public AdsHolder(View itemView) {
            super(itemView);
            adsBannerLayout = itemView.findViewById(R.id.new_ads_banner_layout);
            adsPager = (AutoScrollViewPager) itemView.findViewById(R.id.ads_viewpager);
            WindowManager wm = (WindowManager) HSingApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int padding = ScreenUtils.dipToPx(29.34f);
            int itemWidth = (width - padding) / 3;
            ViewGroup.LayoutParams layoutParams = adsPager.getLayoutParams();
            layoutParams.height = itemWidth + ScreenUtils.dipToPx(16.0f);
            adsPager.setLayoutParams(layoutParams);
            adsIndicator = (CirclePageIndicator) itemView.findViewById(R.id.ads_viewpagerindicator);

            adsPager.setOnPageClickListener(new AutoScrollViewPager.OnPageClickListener() {
                @Override
                public void onPageClick(AutoScrollViewPager view, int position) {
                    // position indexes the shared banners list, the same list BannerPagerAdapter
                    // builds its pages from.
                    Banner banner = banners.get(position);
                    // The web page with the banner's name and link opens only when goToAppUrl
                    // returns false.
                    if (!banner.goToAppUrl()) {
                        Intent intent = new Intent(context, ActivityWebActivity.class);
                        intent.putExtra("extra_object", banner);
                        intent.putExtra("actionbar_title", banner.mName);
                        intent.putExtra("base_webview_url", banner.mLink);
                        intent.putExtra("isNoShowBottomTool", true);
                        ActivityNavigator.startActivitySafely(context, intent);
                        Analytics.reportTypedEvent("home_recommned_banner", "");
                    }
                }
            });
            // Also starts paging at creation; the attach and detach callbacks later restart and
            // stop it.
            adsPager.startAutoScroll(5000); //5s
        }
    }

    /**
     * Holder for view type -4; it only sets the text of the more label.
     */
    public static class ClanHolder extends RecyclerView.ViewHolder {
        TextView clanMoreView;

        public ClanHolder(View itemView) {
            super(itemView);
            TextView clanNameView = (TextView) itemView.findViewById(R.id.recom_clan_name);
            clanMoreView = (TextView) itemView.findViewById(R.id.recom_clan_more_tv);
            clanMoreView.setText(ResourceManager.getInstance().getString(R.string.module_more));
            LinearLayout clanLayout = (LinearLayout) itemView.findViewById(R.id.recom_clan_ll);

        }
    }

    public static class GoodVoiceHolder extends RecyclerView.ViewHolder {
        private TextView goodVoiceTitleView;
        private TextView goodVoiceMoreView;
        private RecyclerView goodVoiceGrid;

        public GoodVoiceHolder(View itemView) {
            super(itemView);
            goodVoiceTitleView = (TextView) itemView.findViewById(R.id.recom_goodvoice_name);
            goodVoiceMoreView = (TextView) itemView.findViewById(R.id.recom_goodvoice_tv);
            goodVoiceMoreView.setText(ResourceManager.getInstance().getString(R.string.module_more));
            goodVoiceGrid = (RecyclerView) itemView.findViewById(R.id.recom_goodvoice_grid);
        }
    }

    /**
     * Only keeps the holder so updateGoodVoiceState can change its title later; the icons were
     * already populated when the holder was created.
     */
    private void bindRankHolder(RecyclerView.ViewHolder holder) {
        rankHolder = (RankIconHolder) holder;

    }

    /**
     * Both pause and resume act only on the last bound ads holder, and do nothing before a banner
     * row has been bound.
     */
    public void pauseBannerScroll() {
        if (adsHolder != null) {
            adsHolder.adsPager.stopAutoScroll();
        }
    }

    public void resumeBannerScroll() {
        if (adsHolder != null) {
            adsHolder.adsPager.resumeAutoScroll();
        }
    }

    /**
     * Both calls are needed: the outer list re-reads all its rows, and the banner pager rebuilds
     * its pages from the shared banner list.
     */
    public void refreshAll() {
        this.notifyDataSetChanged();
        bannerAdapter.notifyDataSetChanged();
    }

    /**
     * Binds the good-voice row from the first good-voice module only. On every bind the shared
     * kroomAdapter gets a new click listener and the grid gets a new three-column manager.
     */
    private void bindGoodVoiceHolder(RecyclerView.ViewHolder holder) {
        GoodVoiceHolder goodVoiceHolder = (GoodVoiceHolder) holder;
        goodVoiceHolder.goodVoiceTitleView.setText(goodVoiceModules.get(0).getIssue_name());
        final GridLayoutManager gridManager = new GridLayoutManager(context, 3);
        goodVoiceHolder.goodVoiceGrid.setAdapter(kroomAdapter);
        goodVoiceHolder.goodVoiceGrid.setLayoutManager(gridManager);
        kroomAdapter.setOnSongClickListener(new IndexCallback() {

            @Override
            public void onIndexChanged(int index) {
                // Passes every song id of the first good-voice module plus the tapped index; a
                // null song list gives an empty id list.
                final ArrayList<Integer> ids = new ArrayList<Integer>();
                ArrayList<SongFriendsCircleItem> mlist = goodVoiceModules.get(0).getSongList();
                if (mlist != null) {
                    for (int i = 0; i < mlist.size(); i++) {
                        ids.add(mlist.get(i).mSong.SongId);
                    }
                }
                Intent intent = new Intent(context, FriendsSongActivity.class);
                intent.putExtra("extra_ids", ids);
                intent.putExtra("extra_position", index);
                context.startActivity(intent);
            }
        });

        goodVoiceHolder.goodVoiceMoreView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(context, BaseWebViewActivity.class);
                // The more link opens the first good-voice module's URL in a web view.
                intent.putExtra("base_webview_url", goodVoiceModules.get(0).getUrl());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onItemClick(View view, int index, int type) {
        RecomModule item = modules.get(type);
        if (item.getKroomList() == null) {
            // For song modules, FriendsSongActivity receives every song id in the module together
            // with the tapped position.
            final ArrayList<Integer> ids = new ArrayList<Integer>();
            ArrayList<SongFriendsCircleItem> mlist = item.getSongList();
            if (mlist != null) {
                for (int i = 0; i < mlist.size(); i++) {
                    ids.add(mlist.get(i).mSong.SongId);
                }
            }
            Intent intent = new Intent(context, FriendsSongActivity.class);
            intent.putExtra("extra_ids", ids);
            intent.putExtra("extra_position", index);
            context.startActivity(intent);
            item.reportUmengDetail(index);
        } else {
            // Tapping a room posts event 6601 carrying the room and a bundle holding it, rather
            // than starting an activity here; the analytics tag uses a 1-based index.
            KRoom kroom = item.getKroomList().get(index);
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_kroom_info", kroom);
            EventBus.EventMessage msg = new EventBus.EventMessage(6601);
            msg.payloadH = kroom;
            msg.payloadI = bundle;
            EventBus.getInstance().post(msg);

            Analytics.reportWithParam("home_recommned_kroom", "home_recommned_kroom_" + (index + 1), "");
        }
    }

    /**
     * Stores the values for the rank row's click handler. The title is applied now only if the
     * rank row has already been bound; otherwise it is not applied.
     */
    public void updateGoodVoiceState(String title, int userId, int state) {
        goodVoiceUserId = userId;
        goodVoiceState = state;
        if (rankHolder != null) {
            rankHolder.rankIcons.updateItemTitle(title);
        }
    }

}
