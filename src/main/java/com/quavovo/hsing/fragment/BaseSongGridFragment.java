/*
 * Base for two-column song grids that load a first list and then page through a ranking feed. When
 * the fragment first becomes visible, loadRecommendData runs a SongListLoadTask under
 * refreshEventId. Its EventBus reply fills songs and always calls requestPage(0), which starts a
 * RankingLoader under loadMoreEventId. Replies to that loader replace or append to songs, advance
 * nextOffset and toggle the adapter's load-more footer. The songs list is shared by the adapter,
 * the span lookup and onChildClick. Subclasses must call setEventIds and register with EventBus
 * before results arrive, and initViews runs from onActivityCreated.
 */
package com.quavovo.hsing.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.RecommendGridAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.utils.RecyclerScrollListener;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.request.RankingLoader;
import com.quavovo.hsing.request.SongListLoadTask;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.RtlSpacingDecoration;
import com.quavovo.hsing.views.HSingSwipeRefreshLayout;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

public abstract class BaseSongGridFragment extends ReportingFragment implements EventBus.EventSubscriber,
        ViewTreeObserver.OnGlobalLayoutListener, RecommendGridAdapter.OnItemChildClickListener,
        RecommendGridAdapter.OnItemClickListener, RecyclerScrollListener.OnScrollStateListener,
        SwipeRefreshLayout.OnRefreshListener, LoadMoreListener{

    protected RecommendGridAdapter adapter;
    protected NoDataView2 noDataView;
    protected RecyclerView recyclerView;
    protected ArrayList<SongFriendsCircleItem> songs;
    private HSingSwipeRefreshLayout refreshLayout;
    private LoadingDialogView loadingView;
    /**
     * Makes sure the initial load runs only once, the first time the fragment is reported visible.
     */
    private boolean firstLoad = true;
    /**
     * Both ids stay 0 until a subclass calls setEventIds, and onEvent compares message codes
     * against them.
     */
    private int refreshEventId;
    private int loadMoreEventId;
    /**
     * Passed through to RankingLoader; load-more is only enabled when it is 1 and a full page of
     * 20 arrives.
     */
    protected int pageIndex;
    /**
     * Holds the offset of the pending page. A value of 0 marks a reply that replaces the list
     * rather than appending to it.
     */
    protected int nextOffset;

    protected GridSpacingDecoration createItemDecoration(){
        return new GridSpacingDecoration(getActivity());
    }

    protected RecommendGridAdapter createAdapter(){
        return new RecommendGridAdapter(getActivity(), songs);
    }

    protected GridLayoutManager.SpanSizeLookup createSpanSizeLookup(){
        return new GridSpanSizeLookup();
    }

    protected void initViews(){
        // The list is created before createAdapter because the adapter, including subclass
        // adapters, is handed this same list reference.
        songs = new ArrayList<SongFriendsCircleItem>();
        adapter = createAdapter();
        adapter.setChildClickListener(this);
        adapter.setItemClickListener(this);
        adapter.setLoadMoreListener(this);
        // Two columns; the span lookup widens the row after the last song to both columns.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        GridLayoutManager.SpanSizeLookup spanSizeLookup = createSpanSizeLookup();
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        layoutManager.setSpanSizeLookup(spanSizeLookup);

        recyclerView = getView().findViewById(R.id.fragment_recommend_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(createItemDecoration());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(new RecyclerScrollListener(this));
        // Removes itself in onGlobalLayout once the list has a real width.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        noDataView = getView().findViewById(R.id.list_no_data);
        noDataView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The no-data view is clicked only after initViews finishes, so loadingView is
                // assigned by then. A tap shows the spinner and re-requests the first page.
                loadingView.setVisibility(View.VISIBLE);
                loadingView.show();
                requestPage(0);
            }
        });
        loadingView = getView().findViewById(R.id.list_loading);

        refreshLayout = getView().findViewById(R.id.swipe_layout);
        refreshLayout.setOnRefreshListener(this);
    }

    protected void loadRecommendData(){
        // The task's result comes back through onEvent under refreshEventId, which then chains the
        // first ranking page.
        SongListLoadTask task = new SongListLoadTask(refreshEventId);
        ThreadPoolManager.getInstance().executeShort(task);
    }

    protected void stopRefreshing(){
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(View v){
    }

    @Override
    public void onChildClick(View v, int position){
        // Collects the id of every song in list order, so the detail screen gets the whole list
        // plus the tapped position.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        if(songs != null){
            for(int i = 0; i < songs.size(); i++){
                ids.add(songs.get(i).mSong.SongId);
            }
        }

        Intent intent = new Intent(getActivity(), FriendsSongActivity.class);
        intent.putExtra("extra_ids", ids);
        intent.putExtra("extra_position", position);
        startActivity(intent);
    }

    @Override
    @TargetApi (Build.VERSION_CODES.JELLY_BEAN)
    public void onGlobalLayout(){
        int horizontalSpacing = HSingApplication.getInstance().getResources().getDimensionPixelSize(R.dimen._8px);
        int verticalSpacing = HSingApplication.getInstance().getResources().getDimensionPixelSize(R.dimen._7px);
        int cellWidth = (recyclerView.getWidth() - horizontalSpacing - 2 * verticalSpacing) / 2;
        // Removal waits for a positive width, so the listener keeps firing through any zero-width
        // layout passes. The older removal method covers versions before API 16.
        if(recyclerView.getWidth() > 0){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }else{
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    }

    @Override
    protected void onVisibleChanged(boolean visible){
        super.onVisibleChanged(visible);
        // Loads only on the first visible transition; later visibility changes do not reload.
        if(visible && firstLoad){
            loadRecommendData();
            firstLoad = false;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState){
        // Image loading is paused during any drag or fling and resumed when scrolling settles.
        if(newState != RecyclerView.SCROLL_STATE_IDLE){
            ImageLoader.getInstance().pause();
        }else{
            ImageLoader.getInstance().resume();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy){
        // While a refresh is running the enabled state is left alone. Otherwise pull-to-refresh is
        // allowed only when item 0 is fully visible, meaning the list is at its top.
        if(!refreshLayout.isRefreshing()){
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            refreshLayout.setEnabled(firstVisibleItem == 0);
        }
    }

    /**
     * Changing the ids redirects later loads and replies; any result still in flight under the old
     * ids no longer matches in onEvent.
     */
    protected void setEventIds(int refreshId, int loadMoreId){
        refreshEventId = refreshId;
        loadMoreEventId = loadMoreId;
    }

    @Override
    public void onLoadMore(){
        // nextOffset equals songs.size() after every successful page, so each request continues
        // from the end of the list.
        requestPage(nextOffset);
    }

    protected void requestPage(int offset){
        // Stored before loading so the reply can tell a first page (offset 0, replace) from a
        // further page (append).
        nextOffset = offset;
        if(noDataView != null){
            noDataView.hide();
        }
        new RankingLoader(loadMoreEventId, pageIndex, offset).load();
    }

    @Override
    public void onRefresh(){
        requestPage(0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy(){
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onEvent(EventBus.EventMessage msg){
        // Replies that arrive after the fragment lost its activity are dropped, because the views
        // and intents below need it.
        if(getActivity() == null)
            return;

        // On success the first list replaces songs with the footer off. On failure the spinner is
        // shown. In both cases the ranking feed is then requested from offset 0.
        if(msg.code == refreshEventId){
            if(msg.success){
                songs.clear();
                songs.addAll((ArrayList<SongFriendsCircleItem>) msg.data);
                adapter.setHasMore(false);
                adapter.notifyDataSetChanged();
            }else{
                loadingView.setVisibility(View.VISIBLE);
                loadingView.show();
            }
            requestPage(0);
        }else if(msg.code == loadMoreEventId){
            stopRefreshing();

            if(loadingView != null){
                loadingView.setVisibility(View.GONE);
                loadingView.hide();
            }
            // Branch order matters: a failure or empty reply only shows the full-screen state when
            // nothing is listed yet. With songs already shown, an empty reply just removes the
            // footer.
            if(songs.size() == 0 && msg.handleError()){
                noDataView.showLoadFail();
            }else if(songs.size() == 0 && msg.empty){
                songs.clear();
                noDataView.setNoDataText(R.string.list_empty);
                noDataView.showNoData();
                adapter.notifyDataSetChanged();
            }else if(msg.success){
                ArrayList<SongFriendsCircleItem> songList = (ArrayList<SongFriendsCircleItem>) msg.data;
                noDataView.hide();
                // Example: pageIndex 1 with nextOffset 0 and 20 items clears the list, adds 20,
                // turns the footer on and sets nextOffset to 20. A later reply of 15 appends,
                // turns the footer off and sets nextOffset to 35.
                if(nextOffset == 0){
                    songs.clear();
                }
                adapter.setHasMore(false);
                if(pageIndex == 1 && songList.size() == 20){
                    adapter.setHasMore(true);
                }
                songs.addAll(songList);
                adapter.notifyDataSetChanged();
                nextOffset = songs.size();
            }else if(msg.empty){    //没有数据
                adapter.setHasMore(false);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * No page analytics by default; RankFragment overrides both hooks.
     */
    @Override
    protected void reportPageIn(){

    }

    @Override
    protected void reportPageOut(){

    }

    /**
     * grid space decoration
     */
    public class GridSpacingDecoration extends RtlSpacingDecoration{
        /**
         * Each dp value is converted to pixels once, when the decoration is built, using the
         * application's display metrics.
         */
        protected int smallSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.33f,
                HSingApplication.getInstance().getResources().getDisplayMetrics());
        protected int largeSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.67f,
                HSingApplication.getInstance().getResources().getDisplayMetrics());
        protected int topSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11.33f,
                HSingApplication.getInstance().getResources().getDisplayMetrics());
        protected int bottomSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.67f,
                HSingApplication.getInstance().getResources().getDisplayMetrics());

        /**
         * The context argument is not used.
         */
        public GridSpacingDecoration(Context context){

        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
            super.getItemOffsets(outRect, view, parent, state);
            int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            // Span index 0 is the left column and 1 the right. The outer edge gets the large
            // spacing and the inner edge the small one, so the gap between columns is twice
            // smallSpacing.
            int column = layoutParams.getSpanIndex();
            int left, right, top, bottom;
            top = topSpacing;
            bottom = bottomSpacing;
            if(column % 2 != 0){
                //right column
                left = smallSpacing;
                right = largeSpacing;
            }else{
                //left column
                left = largeSpacing;
                right = smallSpacing;
            }

            setOffsets(pos, outRect, left, top, right, bottom);
        }

        /**
         * Subclass hook that receives the adapter position and can adjust an offset before it is
         * applied and passed to mirrorOffsets.
         */
        protected void setOffsets(int pos, Rect outRect, int left, int top, int right, int bottom){
            outRect.set(left, top, right, bottom);
            mirrorOffsets(outRect);
        }
    }

    public class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup{
        @Override
        public int getSpanSize(int position){
            int spanCount;
            // The position just past the last song is the load-more footer, which spans both
            // columns; every song takes one span.
            if(songs != null && position == songs.size()){
                spanCount = 2;
            }else{
                spanCount = 1;
            }
            return spanCount;
        }
    }
}
