/*
 * Shows a paged list of songs for one source type, taken from the fragment arguments. Requests go
 * through KRoomManager (background music when the type is 3, hot music otherwise). Results come
 * back asynchronously through onSongsLoaded, which replaces or appends to the shared songs list
 * and merges in-progress downloads from SongDownloadManager. The adapter's load-more callback asks
 * for the next page using the current list size. EventBus code 6102 resets one song's download
 * fields, and the listeners registered in onActivityCreated are removed in onDestroy.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.BaseLoadMoreAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.ui.recorded.SongListAdapter;
import com.quavovo.hsing.utils.KRoomManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.SongDownloadManager;
import com.quavovo.hsing.views.LoadingTextView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class AccompanyFragment extends KRoomCallbackFragment  implements View.OnClickListener, EventBus.EventSubscriber, KRoomManager.RoomListener, LoadMoreListener {

    private RecyclerView recyclerView;
    private BaseLoadMoreAdapter adapter;
    private NoDataView2 noDataView;
    private LoadingTextView loadingTextView;
    private ArrayList<Song> songs;
    /**
     * Read from the "extra_from_type" argument, default 0; it picks the adapter mode and the
     * request kind, and filters incoming onSongsLoaded results.
     */
    private int fromType;
    /**
     * Recomputed from the page size on every successful load and pushed to the adapter.
     */
    private Boolean hasMore = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the application's LayoutInflater rather than the one supplied; container
        // only provides layout params and the view is not attached to it.
        return LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.fragment_accompany, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are registered before initViews, because initViews already calls loadData(0)
        // and that result arrives through this listener.
        KRoomManager.getInstance().addListener(this);
        EventBus.getInstance().register(this,
                new int[]{6102});

        // fromType must be read before initViews, which uses it to choose the adapter mode and the
        // first request.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromType = bundle.getInt("extra_from_type", 0);
        }

        initViews();
        initData();
    }

    private void initViews() {

        noDataView = (NoDataView2) getView().findViewById(R.id.noDataView);
        noDataView.setOnClickListener(this);
        loadingTextView = (LoadingTextView) getView().findViewById(R.id.loading_text);
        loadingTextView.setImageSrc(R.drawable.loading);


        songs = new ArrayList<>();
        recyclerView = (RecyclerView) getView().findViewById(R.id.accompany_rv);
        // Type 0 gets adapter mode 7 and every other type gets mode 10; the songs list passed here
        // is the same instance that onSongsLoaded later fills.
        if (fromType == 0) {
            adapter = new SongListAdapter(getActivity(), songs, 7);
        } else {
            adapter = new SongListAdapter(getActivity(), songs, 10);
        }
        adapter.setLoadMoreListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        // With item animations off, notifyItemChanged and notifyDataSetChanged redraw rows without
        // animating them.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        // The first page starts at offset 0, which also tells onSongsLoaded to clear the list.
        loadData(0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the no-data view's root id triggers a retry from the first page; the failure
            // view is hidden first so the loading indicator shows alone.
            case R.id.no_data_root_layout:
                noDataView.setVisibility(View.GONE);
                loadData(0);
                break;
            default:
                break;
        }
    }


    private void initData() {
    }


    /**
     * start is the offset of the first song wanted; it is forwarded unchanged together with
     * fromType so the reply can be matched.
     */
    private void loadData(int start) {


        if (loadingTextView != null) {
            loadingTextView.show();
        }

        // When offline no request is made: the loading indicator is hidden again and the failure
        // view is shown, even for a load-more call with a non-zero start.
        if (!NetworkMonitor.isNetworkConnected()) {
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);

            if (loadingTextView != null) {
                loadingTextView.hide();
            }

            if (noDataView != null) {
                noDataView.setVisibility(View.VISIBLE);
                noDataView.setNoDataText(R.string.load_fail);
                noDataView.showLoadFail();
            }
            return;
        }

        // Type 3 asks for background music; every other type, including the default 0, asks for
        // hot music.
        if (fromType == 3) {
            KRoomManager.getInstance().requestBgMusic(start, fromType);
        } else {
            KRoomManager.getInstance().requestHotMusic(start, fromType);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter and undoes both registrations from onActivityCreated so the
        // singletons stop calling back into a destroyed fragment.
        adapter.clear();
        KRoomManager.getInstance().removeListener(this);
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        // Events can arrive after the host activity is finishing or the fragment is detached;
        // those are dropped.
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return;
        }
        switch (msg.code) {
            case 6102: {
                // payloadH carries the song id, narrowed to int before comparing; only the first
                // matching song is reset.
                int songId = (int) msg.payloadH;
                int listSize = songs.size();
                for (int i = 0; i < listSize; i++) {
                    Song song = songs.get(i);
                    if (song.getSongId() == songId) {
                        song.setDownloadState(0);
                        song.setDownloadProgress(0);
                        adapter.notifyItemChanged(i+1); // adapter position is offset by one
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }


    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {}

    @Override
    public void onLoadMore() {
        // Uses the current list size as the next offset, e.g. after two full pages of 20 songs the
        // request starts at 40.
        loadData(songs.size());
    }


    @Override
    public void onSongsLoaded(boolean state, ArrayList<Song> songList, int start, int from) {
        // Replies for another fromType are ignored, so only requests of this fragment's kind
        // update it.
        if (from != fromType) {
            return;
        }
        if (loadingTextView != null) {
            loadingTextView.hide();
        }
        if (state) {
            // A start of 0 means a fresh first page, so old rows are dropped; any other start
            // appends.
            if (start == 0) {
                songs.clear();
            }

            songs.addAll(songList);

            if (noDataView != null) {
                noDataView.setVisibility(View.GONE);
            }


            // A page shorter than 20 ends paging: 20 songs returned keeps hasMore true, while 13
            // or 0 sets it false.
            if (songList.size() == 0 || songList.size() < 20) {
                hasMore = false;
            } else {
                hasMore = true;
            }

            adapter.setHasMore(hasMore);

            // Songs that match a pending download by id get state 2 and the pending song's
            // progress; each pending song marks at most one row.
            ArrayList<Song> pendingSongs = SongDownloadManager.getInstance().getPendingSongs();
            int localSize = songs.size();
            int pendingSize = pendingSongs.size();
            for (int i = 0; i < pendingSize; i++) {
                Song pendingSong = pendingSongs.get(i);
                for (int j = 0; j < localSize; j++) {
                    Song song = songs.get(j);
                    if (song.getSongId() == pendingSong.getSongId()) {
                        song.setDownloadState(2);
                        song.setDownloadProgress(pendingSong.getDownloadProgress());
                        break;
                    }
                }
            }
            // One full refresh after the merge covers both the new rows and the updated download
            // fields.
            adapter.notifyDataSetChanged();
        } else if (start == 0) {
            if (noDataView != null) {
                noDataView.setVisibility(View.VISIBLE);
                noDataView.setNoDataText(R.string.load_fail);
                noDataView.showLoadFail();
            }
        }
    }

}
