/*
 * Ranking grid with an area title row at position 0 above the songs. By default it loads under
 * event ids 501/502 with pageIndex 1. Picking an area in SelectZoneActivity stores the name in
 * AppPreferences, switches to ids 505/506 and sets pageIndex 0. onEvent forwards only replies
 * whose zone matches the stored area, or the resolved zone when no area is stored. The decoration
 * and span lookup shift every song position by one to make room for the title row.
 */
package com.quavovo.hsing.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.SelectZoneActivity;
import com.quavovo.hsing.adapter.AreaTitleAdapter;
import com.quavovo.hsing.adapter.RecommendGridAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.BannerLoader;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ZoneResolver;

import java.util.Locale;

/**
 * 排行版 Fragment
 */
public class RankFragment extends BaseSongGridFragment{
    private String areaName;

    private AreaTitleAdapter areaAdapter;

    /**
     * Drops a trailing 市 or 縣 before formatting the title. For the four names in the checks, a
     * city or town suffix is appended because the shortened names would collide; for example, both
     * 新竹市 and 新竹縣 shorten to 新竹.
     */
    private String formatRankTitle(String area){
        String formatArea = area.endsWith("市") || area.endsWith("縣") ? area.substring(0, area.length() - 1) : area;
        String text = String.format(Locale.US, ResourceManager.getInstance().getString(R.string.rank_list), formatArea);
        if(area.equals("新竹市") || area.equals("嘉義市")){
            text += ResourceManager.getInstance().getString(R.string.city);
        }else if(area.equals("新竹縣") || area.equals("嘉義縣")){
            text += ResourceManager.getInstance().getString(R.string.town);
        }
        return text;
    }

    @Override
    protected GridSpacingDecoration createItemDecoration(){
        return new RankItemDecoration(getActivity());
    }

    @Override
    protected RecommendGridAdapter createAdapter(){
        // The reference is kept so applyAreaResult can change the title; the adapter shares the
        // base songs list.
        areaAdapter = new AreaTitleAdapter(getActivity(), songs);
        return areaAdapter;
    }

    @Override
    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(){
        return new RankSpanSizeLookup();
    }

    @Override
    public void onItemClick(View v){
        int id = v.getId();
        switch(id){
            // Tapping the title opens the zone picker with request code 1, and the choice comes
            // back through onActivityResult.
            case R.id.color_tv:
                stopRefreshing();
                Intent intent = new Intent(getActivity(), SelectZoneActivity.class);
                intent.putExtra("extra_type", 2);
                intent.putExtra("extra_name", areaName);
                startActivityForResult(intent, 1);

                Analytics.reportTypedEvent("home_rank_total_city", "");
                Analytics.reportEvent(100038);
                break;
            default:
                super.onItemClick(v);
                break;
        }
    }

    @Override
    public void onChildClick(View v, int position){
        super.onChildClick(v, position);
        // 统计总部排行版点击事件
        Analytics.reportTypedEvent("home_rank_totall_detail", "");
        Analytics.reportEvent(100039);
    }

    @Override
    public void onRefresh(){
        super.onRefresh();
        // Besides reloading the ranking from offset 0, a refresh also reloads banners
        // asynchronously.
        BannerLoader.loadBannersAsync(5, 4, 517);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Runs after the base initViews, so noDataView exists; the margin keeps the no-data view
        // below the title area. pageIndex 1 selects the default ranking.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) noDataView.getLayoutParams();
        layoutParams.topMargin = ScreenUtils.dipToPx(115.0F);
        noDataView.requestLayout();
        pageIndex = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // Ids are set before registering. All four codes are registered, so switching between
        // default and area ranking needs no re-registration.
        setEventIds(501, 502);
        EventBus.getInstance().register(this, new int[]{501, 502, 505, 506});
        return inflater.inflate(R.layout.fragment_recommend, container, false);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Unregistered when the view goes, since the handlers touch views; the base unregisters
        // again in onDestroy.
        EventBus.getInstance().unregister(this);
    }

    /**
     * 统计总部排行榜进入
     */
    @Override
    protected void reportPageIn(){
        Analytics.reportTypedEvent("home_rank_total_access", "");
        Analytics.reportEvent(100036);
    }

    /**
     * 统计总部排行榜退出
     */
    @Override
    protected void reportPageOut(){
        Analytics.reportEvent(100037);
    }

    /**
     * Null data, for example a cancelled picker, leaves everything unchanged. With pageIndex 0 the
     * base never turns load-more on, so an area ranking shows a single page. loadRecommendData
     * then starts under the newly set refresh id.
     */
    public void applyAreaResult(Intent data){
        if(data != null){
            areaName = data.getStringExtra("extra_name");
            if(areaName != null){
                AppPreferences.getInstance().putString("key_rank_area_name", areaName);
                setEventIds(505, 506);
                areaAdapter.setAreaName(formatRankTitle(areaName));
                pageIndex = 0;
            }else{
                AppPreferences.getInstance().putString("key_rank_area_name", "");
                setEventIds(501, 502);
                areaAdapter.setAreaName(null);
                pageIndex = 1;
            }
            loadRecommendData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1){
            applyAreaResult(data);
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage msg){
        if(getActivity() == null)
            return;
        int id = msg.code;
        // An empty stored name means no area was picked and the default zone applies.
        String area = AppPreferences.getInstance().getString("key_rank_area_name", "");
        String zone = (String) msg.payloadH;
        // only handle events without a zone or for the selected (or default) zone
        if(zone == null || area.equals(zone) || (area.equals("") && ZoneResolver.getZone().equals(zone))){
            super.onEvent(msg);
        }
    }

    public class RankItemDecoration extends GridSpacingDecoration{
        public RankItemDecoration(Context context){
            super(context);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
            int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            // The title row gets no spacing at all.
            if(pos == 0){   //area title
                return;
            }
            super.getItemOffsets(outRect, view, parent, state);
        }

        @Override
        protected void setOffsets(int pos, Rect outRect, int left, int top, int right, int bottom){
            // Positions 1 and 2 are the first row of songs and get no top spacing, so they sit
            // directly under the title.
            super.setOffsets(pos, outRect, left, pos == 1 || pos == 2 ? 0 : top, right, bottom);
        }
    }

    public class RankSpanSizeLookup extends GridSpanSizeLookup{
        @Override
        public int getSpanSize(int position){
            int spanCount = 1;
            // The title at 0 and the footer at songs.size() + 1 span both columns, because the
            // title shifts every song down by one.
            if(position == 0){
                //area title
                spanCount = 2;
            }else if(songs != null && (position == songs.size() + 1)){
                spanCount = 2;
            }
            return spanCount;
        }
    }
}
