/*
 * Shows a song list whose source is picked by the extra_from_type argument, loads it from the
 * index API 20 rows at a time, and caches the first response on disk per type so it can be shown
 * before the network answers. loadSongs draws the cache, sends the request and advances offset
 * before the answer comes, so in the callback an offset of 20 marks the first page. renderSongs
 * parses the response, carries over local download states and updates the adapter. Loading starts
 * when the page becomes visible or, if it already was, once the views exist in onActivityCreated.
 * Event 10102 cancels a song's download, and onResume copies download state and progress back from
 * the local song store.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.RecomChorusSong;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.ui.recorded.SongListAdapter;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.SongDownloadManager;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingSongListFragment extends ReportingFragment
        implements View.OnClickListener, LoadMoreListener, EventBus.EventSubscriber {

    private NoDataView2 noDataView;
    private SongListAdapter adapter;
    private RecyclerView listView;
    private ArrayList<Song> songs;
    /**
     * Chooses the cache file, API action, parser and analytics events; set in setArguments.
     */
    private int fromType;
    /**
     * Start row of the next request; it has already moved forward while a request is in flight.
     */
    private int offset = 0;
    /**
     * Last error text from the response status; both parsers treat an empty string as success.
     */
    private String errorMessage = "";
    private LoadingDialogView loadingView;
    /**
     * Set once the first page has been drawn from cache, so a failed first request can keep that
     * list.
     */
    private boolean loadedFromCache = false;
    /**
     * Last visibility from onVisibleChanged, which onActivityCreated uses to start the first load.
     */
    private boolean pageVisible;

    /**
     * Types other than 1, 2, 3 and 5 get an empty path.
     */
    private String buildCachePath() {
        String cachePath = "";
        switch (fromType) {
            case 1:
                cachePath = FileUtils.getBasePath() + "/sing_hot_song";
                break;
            case 2:
                cachePath = FileUtils.getBasePath() + "/sing_chorus_hot_song";
                break;
            case 3:
                cachePath = FileUtils.getBasePath() + "/sing_new_song";
                break;
            case 5:
                cachePath = FileUtils.getBasePath() + "/sing_buyed";
                break;
            default:
                break;
        }
        return cachePath;
    }

    /**
     * Returns early until onActivityCreated has built the views, since listView is null before
     * then.
     */
    private void loadSongs() {
        if (listView == null) {
            return;
        }
        String url = ApiConfig.indexUrl;
        // Only the first page tries the cache: cached data is drawn at once, and otherwise the
        // loading view shows while the request runs.
        if (offset == 0) {
            File cacheFile = new File(buildCachePath());
            String data = FileUtils.readFile(cacheFile, false);
            if (data.isEmpty()) {
                loadingView.setVisibility(View.VISIBLE);
                loadingView.show();
            } else {
                loadedFromCache = true;
                renderSongs(data);
            }
        }
        String action = "";
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The request uses the old offset and offset moves on at once: a first request sends start
        // 0 and leaves offset at 20.
        params.put("start", offset);
        offset = offset + 20;
        switch (fromType) {
            case 1:
                params.put("length", 20);
                action = "HotMusic";
                break;
            case 2:
                // This action names its page size qty instead of length.
                params.put("qty", 20);
                action = "GetChorusRecommend";
                break;
            case 3:
                params.put("length", 20);
                action = "NewAccompany";
                break;
            case 5:
                // Type 5 fetches the whole list in one call, with no start and no length.
                params.remove("start");
                action = "MyMusic.getMyMusic";
                break;
            default:
                break;
        }
        params.put("action", action);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(url, action, ApiClient.HttpMethod.POST, params, new ApiClient.Callback() {

            @Override
            public void onResult(int status, String resp, int requestId, Object tag) {
                // Drops the answer if the fragment lost its activity while the request ran.
                if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
                    return;
                }
                if (status == 200) {
                    String text = new String(resp);
                    // An offset of 20 here means this answered the first page, so only that
                    // response is written to the cache file.
                    if (offset == 20 && !TextUtils.isEmpty(text)) {
                        File cacheFile = new File(buildCachePath());
                        FileUtils.writeFile(cacheFile, text, false);
                    }
                    renderSongs(text);
                } else {
                    loadingView.hide();
                    loadingView.setVisibility(View.GONE);
                    ToastUtils.showTextRes(getActivity(), R.string.net_is_invalid_tip);
                    // Later pages step offset back by 20 so the next load-more asks for the same
                    // rows again, e.g. 60 goes back to 40; a first page already shown from cache
                    // is kept.
                    if (offset > 20 || (loadedFromCache && songs.size() > 0)) {
                        if (offset > 20) {
                            offset = offset - 20;
                        }
                        adapter.resetLoadMore();
                        adapter.notifyDataSetChanged();
                    } else if (offset == 20) {
                        offset = 0;
                        songs.clear();
                        noDataView.showLoadFail();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }, 0, null);
    }

    /**
     * Resets offset and the list; needs getView(), so it runs after onCreateView.
     */
    private void initViews() {
        offset = 0;
        songs = new ArrayList<Song>();
        adapter = new SongListAdapter(getActivity(), songs, fromType);
        adapter.setLoadMoreListener(this);
        listView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        listView.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);
        noDataView = (NoDataView2) getView().findViewById(R.id.no_data_view);
        noDataView.setOnClickListener(this);
        noDataView.showNoData();
        loadingView = (LoadingDialogView) getView().findViewById(R.id.loading_view);
    }

    /**
     * Type 5 is parsed as a top-level array and the others as an array inside response_data. A
     * null result, from a parse failure or a non-empty error, only clears the loading view.
     */
    private void renderSongs(String text) {
        ArrayList<Song> localSongs = SongDao.getInstance(getActivity()).getSongsByBgm(false);
        ArrayList<Song> parsedSongs = null;
        if (fromType == 5) {
            parsedSongs = parseRecommendSongs(text);
        } else {
            parsedSongs = parseSongList(text);
        }
        if (parsedSongs == null) {
            loadingView.hide();
            loadingView.setVisibility(View.GONE);
            return;
        }
        int parsedCount = parsedSongs.size();
        int localCount = localSongs.size();
        // 已下载完成的歌曲沿用本地下载状态
        for (int i = 0; i < parsedCount; i++) {
            for (int j = 0; j < localCount; j++) {
                if (parsedSongs.get(i).getSongId() == localSongs.get(j).getSongId()
                        && localSongs.get(j).getDownloadState() == 1) {
                    parsedSongs.get(i).setDownloadState(1);
                    break;
                }
            }
        }
        // Fewer than 20 rows ends paging. For example, 13 rows means no more pages. Type 5 is
        // never paged.
        if (parsedCount < 20 || fromType == 5) {
            adapter.setHasMore(false);
        }
        // An offset of 20 means the first page, so fresh rows replace everything shown so far,
        // including rows drawn from cache.
        if (offset == 20) {
            songs.clear();
        }
        songs.addAll(parsedSongs);
        adapter.notifyDataSetChanged();
        loadingView.hide();
        loadingView.setVisibility(View.GONE);
        // Empty lists get a type-specific message only for types 5 and 2; other types hide the
        // no-data view even when empty.
        if (fromType == 5 && adapter.getItemCount() <= 0) {
            noDataView.setNoDataText(R.string.nobuiedsong);
            noDataView.showNoData();
        } else if (fromType == 2 && adapter.getItemCount() <= 0) {
            noDataView.setNoDataText(R.string.recom_chorus_empty);
            noDataView.showNoData();
        } else {
            noDataView.hide();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getInstance().register(this, new int[]{10102});
        initViews();
        // If the page became visible before the views existed, its first load starts here.
        if (pageVisible) {
            loadSongs();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.no_data_root_layout) {
            // Retry restarts from the first page and reads the cache again.
            offset = 0;
            loadSongs();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sing_stand, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Matches listed songs to the local store by song id and copies the first match's download
        // state and progress.
        ArrayList<Song> localSongs = SongDao.getInstance(getActivity()).getSongsByBgm(false);
        int songCount = songs.size();
        int localCount = localSongs.size();
        for (int i = 0; i < songCount; i++) {
            for (int j = 0; j < localCount; j++) {
                if (songs.get(i).getSongId() == localSongs.get(j).getSongId()) {
                    songs.get(i).setDownloadState(localSongs.get(j).getDownloadState());
                    songs.get(i).setDownloadProgress(localSongs.get(j).getDownloadProgress());
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void reportPageIn() {
        switch (fromType) {
            case 1:
                Analytics.reportTypedEvent("singsong_hot_access", "");
                Analytics.reportEvent(100061);
                break;
            case 2:
                Analytics.reportTypedEvent("singsong_chorus_access", "");
                Analytics.reportEvent(100065);
                break;
            case 3:
                Analytics.reportTypedEvent("singsong_new_access", "");
                Analytics.reportEvent(100069);
                break;
            default:
                break;
        }
    }

    @Override
    protected void reportPageOut() {
        switch (fromType) {
            case 1:
                Analytics.reportEvent(100062);
                break;
            case 2:
                Analytics.reportEvent(100066);
                break;
            case 3:
                Analytics.reportEvent(100070);
                break;
            default:
                break;
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Runs whenever arguments are set, so args must be non-null; a missing extra_from_type
        // yields 0.
        fromType = args.getInt("extra_from_type");
    }

    /**
     * Reads response_data directly as an array. Each song starts with download state 0, and
     * renderSongs later marks the ones already downloaded.
     */
    private ArrayList<Song> parseRecommendSongs(String response) {
        ArrayList<Song> songs = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject status = jsonObject.getJSONObject("response_status");
            errorMessage = status.getString("error");
            if (errorMessage.equals("")) {
                songs = new ArrayList<Song>();
                JSONArray array = jsonObject.getJSONArray("response_data");
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    Song song = null;
                    JSONObject jsonSong = (JSONObject) array.get(i);
                    if (fromType == 2) {
                        song = RecomChorusSong.parseChorusSong(jsonSong);
                    } else {
                        song = Song.parseToSong(jsonSong);
                    }
                    song.setDownloadState(0);
                    songs.add(song);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return songs;
    }

    @Override
    public void onLoadMore() {
        loadSongs();
    }

    /**
     * Reads response_data.list, or response_data.song for type 2, whose rows are parsed as
     * RecomChorusSong. On a JSON error it returns null if the list was never created, or else the
     * rows parsed so far.
     */
    private ArrayList<Song> parseSongList(String response) {
        ArrayList<Song> songs = null;
        String arrayKey = "list";
        if (fromType == 2) {
            arrayKey = "song";
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject status = jsonObject.getJSONObject("response_status");
            errorMessage = status.getString("error");
            if (errorMessage.equals("")) {
                songs = new ArrayList<Song>();
                JSONObject data = jsonObject.getJSONObject("response_data");
                JSONArray array = data.getJSONArray(arrayKey);
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    Song song = null;
                    JSONObject jsonSong = (JSONObject) array.get(i);
                    if (fromType == 2) {
                        song = RecomChorusSong.parseChorusSong(jsonSong);
                    } else {
                        song = Song.parseToSong(jsonSong);
                    }
                    song.setDownloadState(0);
                    songs.add(song);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return songs;
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return;
        }
        switch (event.code) {
            case 10102:
                int len = songs.size();
                // The payload is a song id, and only the first listed song with that id is
                // cancelled and reset to state 0 and progress 0.
                int songId = (Integer) event.payload;
                for (int i = 0; i < len; i++) {
                    Song song = songs.get(i);
                    if (songId == song.getSongId()) {
                        SongDownloadManager.getInstance().cancelDownload(song);
                        song.setDownloadState(0);
                        song.setDownloadProgress(0);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onVisibleChanged(boolean visible) {
        super.onVisibleChanged(visible);
        pageVisible = visible;
        // Loads on becoming visible only while the list is empty or not yet built; loadSongs
        // itself waits for the views.
        if (visible && (songs == null || songs.isEmpty())) {
            loadSongs();
        }
    }

    /**
     * Types 7 through 12 count as special; no other value does.
     */
    public static boolean isSpecialType(int type) {
        switch (type) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return true;
            default:
                break;
        }
        return false;
    }

}
