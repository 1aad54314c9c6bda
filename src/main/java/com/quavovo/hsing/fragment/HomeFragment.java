/*
 * Shows a scrolling feed of song items under a banner header, with pull-to-refresh, paging and a
 * guide popup. A refresh calls refreshData, which asks the shared SongFriendsLoader for the first
 * page. Results come back through onCacheLoaded and onSongsLoaded, which change the circleItems
 * list in place; the adapter holds that same list. Event bus messages replace the banners, trigger
 * a delayed refresh, remove deleted songs or start a watermark save. onActivityCreated must run
 * before any other callback, because it creates the lists, the loader link, the handler and the
 * views that those callbacks use.
 */
package com.quavovo.hsing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.PersonWithChorusActivity;
import com.quavovo.hsing.adapter.DiscoverBannerAdapter;
import com.quavovo.hsing.adapter.SongFriendsAdapter;
import com.quavovo.hsing.dialog.GuidePopupWindow;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.DeleteSongTask;
import com.quavovo.hsing.ui.recorded.KMusicActivity;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.ui.songfriends.SongFriendsLoader;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.BannerLoader;
import com.quavovo.hsing.utils.PopupDialogManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ShareManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.HSingSwipeRefreshLayout;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.UploadLayout;
import com.syderia.WatermarkProgressDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements four callback interfaces, so refresh gestures, adapter paging, loader results and bus
 * events all arrive on this one object and all work on the same circleItems list.
 */
@SuppressWarnings("deprecation")
public class HomeFragment extends ReportingFragment implements
        SwipeRefreshLayout.OnRefreshListener, LoadMoreListener, SongFriendsLoader.LoadListener, EventBus.EventSubscriber {

    /**
     * Built with circleItems and banners. Those lists are cleared and refilled in place, followed
     * by a notify call, and never swapped for new lists.
     */
    private DiscoverBannerAdapter adapter;
    private RecyclerView recyclerView;
    private LoadingDialogView loadingView;
    private NoDataView2 noDataView;
    /**
     * The position in this list is the adapter position. The song id of the last element is the
     * paging cursor used by onLoadMore.
     */
    private ArrayList<SongFriendsCircleItem> circleItems;
    private HSingSwipeRefreshLayout refreshLayout;
    private ArrayList<Banner> banners;
    private ShareManager shareUtil;
    private UploadLayout uploadLayout;
    /**
     * Blocks duplicate page requests while one is in flight. onSongsLoaded clears it for every
     * result type except 1.
     */
    private boolean loadingMore = false;
    private Handler handler;
    /**
     * Debounces chorus joins. A click sets it false, and the handler's delayed message sets it
     * true again one second later.
     */
    private boolean clickEnabled = true;
    private WatermarkProgressDialog saveDialog;
    private GuidePopupWindow guidePopup;
    /**
     * Set when a guide message should appear while the fragment is hidden. showGuideText clears it
     * once the message is shown.
     */
    private boolean pendingGuide;
    private SongFriendsLoader presenter;
    /**
     * Copy of the last value passed to onVisibleChanged. Callbacks read it to choose between
     * showing the guide now and deferring it.
     */
    private boolean visible;

    private void initSaveDialog(){
        // Used only by the event with code -133, which shows the dialog and starts saving a
        // watermarked copy.
        saveDialog = new WatermarkProgressDialog(getActivity(), R.style.myProgressDialog, ResourceManager.getInstance().getString(R.string.saving_to_file));
        saveDialog.setCanceledOnTouchOutside(false);
        // The back key can dismiss the dialog, but a touch outside it cannot.
        saveDialog.setCancelable(true);
    }

    private void dismissGuide(){
        if(guidePopup != null){
            guidePopup.dismiss();
        }
    }

    private void showGuide() {
        // The popup is created once per initViews. Its text is replaced later by showGuideText, so
        // the same popup shows both the new-content message and the load-failed message.
        guidePopup = PopupDialogManager.getInstance().createDialog(getActivity(), 4,
                ResourceManager.getInstance().getString(R.string.guide_circle_new));
        guidePopup.setFocusable(false);
        guidePopup.setContentClickListener(null);
        guidePopup.setTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissGuide();
                // setRefreshing(true) only draws the spinner and does not call onRefresh, so
                // refreshData is called directly afterwards.
                refreshLayout.setRefreshing(true);
                refreshData();
            }
        });
        Drawable dropdownDrawable = getResources().getDrawable(R.drawable.arrow_upper);
        // setCompoundDrawables uses the drawable's bounds as they are, so a 10dp square is set
        // before the drawable is attached.
        dropdownDrawable.setBounds(0, 0, ScreenUtils.dipToPx(10.0f), ScreenUtils.dipToPx(10.0f));

        // From API 17 the relative variant puts the arrow at the end of the text, which flips
        // sides in right-to-left layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            guidePopup.getTextView().setCompoundDrawablesRelative(null, null, dropdownDrawable, null);
        } else {
            guidePopup.getTextView().setCompoundDrawables(null, null, dropdownDrawable, null);
        }
        guidePopup.getTextView().setCompoundDrawablePadding(ScreenUtils.dipToPx(4.0f));
        guidePopup.getTextView().setBackgroundResource(R.drawable.bg_round_blue);
        guidePopup.getTextView().setPadding(ScreenUtils.dipToPx(13.33f), 0, ScreenUtils.dipToPx(13.33f), 0);
        guidePopup.getTextView().getLayoutParams().height = ScreenUtils.dipToPx(26.67f);
        guidePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        guidePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        guidePopup.setAnimationStyle(R.style.AnimationCharts);
    }

    private void initViews() {
        // Runs before any view lookup because it needs only the activity, not this fragment's
        // view.
        showGuide();
        loadingView = (LoadingDialogView)getView().findViewById(R.id.loading);
        noDataView = (NoDataView2)getView().findViewById(R.id.nodata_view);
        noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_friends));
        refreshLayout = (HSingSwipeRefreshLayout) getView().findViewById(R.id.fragment_discover2_refresh);
        refreshLayout.setOnRefreshListener(this);
        // The lists must already exist here; onActivityCreated assigns them before it calls
        // initViews.
        adapter = new DiscoverBannerAdapter(circleItems, 3, false);
        adapter.setBanners(banners);
        adapter.setLoadMoreListener(this);
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int resId, int position) {
                // Stored for every click type, so that the delete dialog created later removes the
                // item the user last touched.
                clickedPosition = position;
                switch (resId) {
                    case R.id.song_friends_item_gift:
                        // The second argument becomes extra_type in the detail screen: 1 for gift,
                        // 2 for comment, 0 for the whole row.
                        openSongDetail(position, 1);
                        break;
                    case R.id.song_friends_item_comment:
                        openSongDetail(position, 2);
                        break;
                    case R.id.song_friends_layout:
                        openSongDetail(position, 0);
                        break;
                    case R.id.song_friends_item_join_chorus:
                        SongFriendsCircleItem item = circleItems.get(position);
                        int selfUid = HSingApplication.getInstance().getUid();
                        // On the user's own item this opens the chorus list for that item; on
                        // anyone else's item it starts recording a chorus.
                        if (item.mUid == selfUid) {
                            Intent intent = new Intent(getContext(), PersonWithChorusActivity.class);
                            intent.putExtra("chorus_list_sign", item);
                            startActivity(intent);
                        } else {
                            if (clickEnabled) {
                                clickEnabled = false;
                                // May return null. In that case the copied song keeps whatever
                                // singer clone gave it.
                                UserInfo userInfo = UserInfoManager.getInstance().getUserInfo(item.mUid, null, null);
                                // The lyric and singer edits below go to the object returned by
                                // clone, not to item.mSong itself.
                                Song song = (Song) item.mSong.clone();
                                song.lyricUrl = item.mChorusLyric;
                                if (userInfo != null) {
                                    song.setSinger(userInfo.nick);
                                }
                                Intent recorded = new Intent(getContext(), KMusicActivity.class);
                                recorded.putExtra("song", song);
                                recorded.putExtra("extra_mode", 1);
                                recorded.putExtra("extra_type", item.mType);
                                ActivityNavigator.startIfNotBlocked(recorded, item.mUid);
                                // Message 0 re-enables clicks after 1000 ms. onDestroy removes it
                                // if it is still pending.
                                handler.sendEmptyMessageDelayed(0, 1000);
                            }
                        }
                        break;
                    case R.id.song_friends_delete://点击删除动态
                        showDeleteDialog();
                        break;
                }
            }
        });
        recyclerView = (RecyclerView) getView().findViewById(R.id.fragment_discover2_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        uploadLayout = (UploadLayout) getView().findViewById(R.id.chorus_upload_rl);
        uploadLayout.setShareUtil(shareUtil);
    }

    private void reportRefresh() {
        // The banner results are handled in onEvent under code 516, the same number passed as the
        // last argument here.
        BannerLoader.loadBannersAsync(5, 2, 516);
    }

    private void refreshData() {
        // The full-screen loading view appears only when the list is empty. With items already
        // showing, only the refresh spinner indicates progress.
        if (circleItems == null || circleItems.size() == 0) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.show();
        }
        // A sid of 0 requests the first page. The count of 10 matches the size check in
        // onSongsLoaded, where fewer than 10 results means there is no next page.
        requestCircleItems(0, 10);
        reportRefresh();
    }

    private ConfirmDialog deleteDialog;
    private int clickedPosition;
    private void showDeleteDialog() {
        // Created lazily on the first delete and reused afterwards; the isShowing check stops a
        // double show.
        if (deleteDialog == null) {
            deleteDialog = createDeleteDialog(getActivity());
        }
        if (!deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each code listed here has a case in onEvent's switch. Any other code would not be
        // delivered to this fragment.
        int[] events = {516, 10101, 201, 211, -133};
        EventBus.getInstance().register(this, events);
        banners = new ArrayList<>();
        circleItems = new ArrayList<>();
        // The loader is a shared instance. The listener added here must be removed in onDestroy,
        // or the loader keeps calling into a destroyed fragment.
        presenter = SongFriendsLoader.getInstance(getContext());
        presenter.addListener(this);
        shareUtil = new ShareManager(getActivity(), null);
        initViews();
        // The no-argument Handler binds to the current thread's looper, which here is the main
        // thread. Its only job is to set clickEnabled back to true.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                clickEnabled = true;
            }
        };
        initSaveDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,data);
        SongFriendsAdapter adapter2 = adapter;
        if(adapter2 != null) {
            // Every activity result is forwarded to the adapter unchanged, after the superclass
            // has seen it.
            adapter2.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return LayoutInflater.from(getContext()).inflate(R.layout.fragment_discover2, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches from the loader and the event bus first, so that no later result or event
        // reaches views that are being torn down.
        presenter.removeListener(this);
        EventBus.getInstance().unregister(this);
        if (shareUtil != null) {
            shareUtil.release();
        }
        if (handler != null) {
            // Drops a pending click-enable message; setting the field to null also stops the
            // null-checked cleanup from running twice.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if(saveDialog != null) {
            saveDialog.cancel();
            saveDialog = null;
        }
        adapter.unregister();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(adapter != null){
            // Banner paging pauses on stop. onVisibleChanged resumes it when the fragment becomes
            // visible again.
            adapter.pauseBanner();
        }
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        super.onVisibleChanged(visible);
        this.visible = visible;
        if(visible){
            // The global first-run flag allows only one automatic load, on the first time any
            // instance becomes visible. Later visibility changes only restore a deferred guide
            // message.
            if(HSingApplication.isFirstRun){
                refreshData();
                HSingApplication.isFirstRun = false;
            }else{
                if(pendingGuide){
                    showGuideText(ResourceManager.getInstance().getString(R.string.guide_circle_new));
                }
            }
            if(adapter != null) {
                adapter.resumeBanner();
            }
        }else{
            // A guide that is showing when the fragment is hidden is dismissed and marked pending,
            // so it reappears on the next visible transition.
            if(guidePopup != null && guidePopup.isShowing()){
                dismissGuide();
                pendingGuide = true;
            }
            if(adapter != null){
                adapter.pauseBanner();
            }
        }
    }

    @Override
    protected void reportPageIn() {
        Analytics.reportTypedEvent("home_circle_access", "");
        // The event id reported depends on whether the upload bar is currently visible.
        if (uploadLayout != null && uploadLayout.getVisibility() == View.VISIBLE) {
            Analytics.reportEvent(100117);
        } else {
            Analytics.reportEvent(100033);
        }
    }

    @Override
    protected void reportPageOut() {
        Analytics.reportTypedEvent("home_circle_out", "");
        if (uploadLayout != null && uploadLayout.getVisibility() == View.VISIBLE) {
            Analytics.reportEvent(100118);
        } else {
            Analytics.reportEvent(100034);
        }
    }

    private void requestCircleItems(int sid, int count) {
        presenter.loadSongs(sid, count);
    }

    @Override
    public void onCacheLoaded(ArrayList<SongFriendsCircleItem> results) {
        loadingView.setVisibility(View.GONE);
        loadingView.hide();
        // Only a non-null empty list shows the no-data view; a null result hides it.
        if(results!=null && results.isEmpty()) {//无数据
            noDataView.showNoData();
        } else {
            noDataView.hide();
        }
        // Cached data fills the list only while it is empty, so it never overwrites items that
        // already came from the server.
        if (circleItems == null || circleItems.size() == 0) {//使用缓存的数据
            if (adapter != null) {
                circleItems.clear();
                circleItems.addAll(results);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSongsLoaded(boolean succeed, ArrayList<SongFriendsCircleItem> results, int sid, int type, int count) {
        loadingView.setVisibility(View.GONE);
        loadingView.hide();
        refreshLayout.setRefreshing(false);
        // For type 1 the loading indicators are cleared, but the list and the loadingMore flag are
        // left unchanged.
        if (type == 1) {
            return;
        }
        loadingMore = false;
        if (!succeed) {
            // Only a failed first page triggers the load-failed guide. A failed later page just
            // resets the adapter's paging footer.
            if (sid == 0) {
                if(visible) {
                    showGuideText(ResourceManager.getInstance().getString(R.string.guide_circle_load_failed));
                }else{
                    pendingGuide = true;
                }
            }
            // Resetting lets the footer fire onLoadMore again, so a failed page can be retried.
            adapter.resetLoadMore();
            adapter.notifyDataSetChanged();
            return;
        }
        if (sid == 0) {
            // A successful first page makes the cache stale, so it is cleared and the list scrolls
            // back to the top.
            presenter.clearCache();
            recyclerView.smoothScrollToPosition(0);
        }
        if (sid == 0 && results.size() == 0) { //无数据
            circleItems.clear();
            adapter.notifyDataSetChanged();
            noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_friends));
            noDataView.showNoData();
            // Tells the loader's other listeners that the feed is empty.
            presenter.notifyListenersEmpty();
        } else {
            noDataView.hide();
            // A short page marks the end of the feed. For example, a request for 10 that returns 7
            // sets hasMore to false, and the footer stops asking for more.
            if (results.size() < 10) {
                adapter.setHasMore(false);
            } else {
                adapter.setHasMore(true);
            }
            if (adapter != null) {
                // A sid of 0 replaces the whole list; any other sid appends the new page after the
                // existing items.
                if (sid == 0) {
                    circleItems.clear();
                }
                circleItems.addAll(results);
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onLoadMore() {
        if (loadingMore) {
            return;
        }
        loadingMore = true;
        int len = circleItems.size();
        if (len == 0) {
            return;
        }
        // The cursor is the song id of the last item shown. If the list ends with song id 900, the
        // request is loadSongs(900, 10).
        requestCircleItems(circleItems.get(len - 1).mSong.getSongId(), 10);
    }

    public void openSongDetail(int position,int type) {
        // A negative position, such as the value RecyclerView uses for no position, opens nothing.
        if (position < 0){
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        if (circleItems != null) {
            // Sends the ids of every loaded item, so the detail screen can page through the feed
            // starting at position.
            for (int i = 0; i < circleItems.size(); i++) {
                Song song = circleItems.get(i).mSong;
                int id = song.SongId;
                ids.add(id);
            }
        }
        Intent intent = new Intent(getContext(), FriendsSongActivity.class);
        intent.putExtra("extra_ids", ids);
        intent.putExtra("extra_position", position);
        intent.putExtra("extra_type",type);
        ActivityNavigator.startActivitySafely(getContext(), intent);
        Analytics.reportTypedEvent("home_circle_detail", "");
        Analytics.reportEvent(100035);
    }

    public interface ChorusListener {
    }

    private void showGuideText(String text){
        // Does nothing until showGuide has created the popup. When it does show the text, the
        // pending flag is cleared so the same message is not shown again on the next visible
        // transition.
        if (guidePopup != null) {
            pendingGuide = false;
            guidePopup.setText(text);
            // Anchored to the activity's content view, centred horizontally and 80dp below its top
            // edge.
            guidePopup.showAtLocationDirect(getActivity().findViewById(android.R.id.content),
                    Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, ScreenUtils.dipToPx(80.0f));
        }
    }

    public void onUploadResult(Bundle data){
        if(uploadLayout != null){
            // Passes the upload bundle on to the upload bar for sharing; it is ignored if the
            // views are not yet created.
            uploadLayout.setShareData(data);
        }
    }

    @Override
    public void onNewSongUser(UserInfo userInfo) {
        // A non-null user shows the new-content guide now, or defers it while the fragment is
        // hidden. A null user removes both the shown guide and the deferred one.
        if (userInfo != null){
            if(visible) {
                showGuideText(ResourceManager.getInstance().getString(R.string.guide_circle_new));
            }else{
                pendingGuide = true;
            }
        } else {
            dismissGuide();
            pendingGuide = false;
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        // Events that arrive after the activity is gone or finishing, or after the fragment is
        // detached, are dropped before any view is touched.
        if(getActivity() == null || getActivity().isFinishing() || isDetached()){
            return;
        }
        switch (event.code) {
            case 516:
                if (event.success) {
                    banners.clear();
                    // Unchecked cast: for code 516, event.data must be an ArrayList of Banner. The
                    // list is refilled in place because the adapter holds this same instance.
                    banners.addAll((ArrayList<Banner>) event.data);
                    adapter.refreshBanners();
                } else {
                    if (event.netInvalid){
                        ToastUtils.showText(getActivity(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    }
                }
                break;
            case 10101:
                // Waits 2000 ms before calling refreshData.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshData();
                    }
                }, 2000);
                break;
            case 201:
            case 211://从列表中移除已删除的歌曲
                if (event.success) {
                    // For codes 201 and 211, event.obj carries the deleted song's id. Only the
                    // first item with that id is removed, and the adapter is notified only when a
                    // match was found.
                    int id = (int)event.obj;
                    int removePos = -1;
                    for(int i = 0; i < circleItems.size(); i++) {
                        if(circleItems.get(i).mSong.getSongId() == id) {
                            removePos = i;
                            break;
                        }
                    }
                    if(removePos != -1) {
                        circleItems.remove(removePos);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case -133:
                Song song = (Song) event.obj;
                saveDialog.show();
                saveDialog.setProgress(0);
                // The cached file is named by song id, so song 42 is looked for at cacheDir +
                // "42.mv". When it exists, progress jumps to 50 and watermarking starts with the
                // current user's uid.
                if(new File(ApiConfig.cacheDir + song.getSongId() + ".mv").exists()){
                    saveDialog.setProgress(50);
                    saveDialog.startWatermark(HSingApplication.getInstance().getUid(),song);
                }
                break;
        }
    }

    private ConfirmDialog createDeleteDialog(Activity activity) {
      // Built once by showDeleteDialog and reused for every later delete.
      final ConfirmDialog deleteDialog_ = new ConfirmDialog(activity);
        deleteDialog_.setGravity(Gravity.CENTER);
        deleteDialog_.setTitle(ResourceManager.getInstance().getString(R.string.confirm_delete));
        deleteDialog_.setMessage(ResourceManager.getInstance().getString(R.string.you_will_lost_praise_and_comment));
        deleteDialog_.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int id) {
                // The negative button only closes the dialog.
                dialog.cancel();
            }
        });
        deleteDialog_.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int id) {
                // The confirm path closes the dialog, shows a deleting indicator and starts the
                // delete for the item at clickedPosition. The item is not removed here; songs
                // leave the list only through onEvent under codes 201 and 211.
                deleteDialog.cancel();
                LoadingDialog2.show(getContext(), ResourceManager.getInstance().getString(R.string.deleting), false);

                SongFriendsCircleItem item = circleItems.get(clickedPosition);
                // The task needs both the song id and the item's mode.
                DeleteSongTask task = new DeleteSongTask(item.mSong.SongId, item.mMode);
                task.deleteSong();
            }
        });

        return deleteDialog_;
    }
}
