/*
 * Shows a ranking list for one song; setArguments supplies rankType and targetSong. With rankType
 * 1, the works ranking is fetched on a background thread and comes back as an EventBus message
 * with code 3001, which onEvent turns into list items. With rankType 2, the chorus ranking is
 * requested through ApiClient with this fragment as the callback, and onResult parses it. Loading
 * starts when the page becomes visible after its views exist, or when the no-data view is tapped.
 * DownloadManager completion callbacks mark chorus items whose file now exists as downloaded.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.SongRankAdapter;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.DownloadManager;
import com.quavovo.hsing.utils.http.FileDownloader;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongRankFragment extends ReportingFragment implements EventBus.EventSubscriber, View.OnClickListener, FileDownloader.DownloadListener, ApiClient.Callback {

    private SongRankAdapter songAdapter;
    /**
     * This list object is handed to the adapter's constructor, so both load paths refill it in
     * place and never replace it.
     */
    private ArrayList<SongFriendsCircleItem> songItems;
    private LoadingDialogView loadingView;
    private NoDataView2 noDataView;
    private int rankType = 0;  // 1: 作品排行，2: 男女合唱排行
    private RecyclerView recyclerView;
    private Song targetSong;
    /**
     * Kept so onActivityCreated can start a load if the page became visible before its views were
     * built.
     */
    private boolean isVisibleToUser = false;

    private void initViews() {
        songItems = new ArrayList<>();
        songAdapter = new SongRankAdapter(songItems, rankType, getActivity());
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(songAdapter);

        noDataView = (NoDataView2) getView().findViewById(R.id.no_data_view);
        noDataView.setOnClickListener(this);
        noDataView.setLayoutMarginTop(100f);

        loadingView = (LoadingDialogView) getView().findViewById(R.id.loading_view);
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        // Only the works ranking handles 3001 replies; the chorus ranking's result arrives through
        // onResult.
        if (rankType != 1) {
            return;
        }

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        switch (msg.code) {
            case 3001:
                // Another song's page, alive below or above this one, gets its ranking too.
                if (msg.intArg != targetSong.getSongId()) {
                    return;
                }
                loadingView.hide();

                // Error flags are checked before isEmpty and isSuccess.
                if (msg.handleError()) {
                    noDataView.showLoadFail();
                } else {
                    if (msg.isEmpty) {
                        noDataView.setNoDataText(R.string.works_rank_empty_tip);
                        noDataView.showNoData();
                        return;
                    }

                    // If isSuccess is still false here, the reply had no "song" key or no entry in
                    // it parsed, so a load failure is shown.
                    if (msg.isSuccess) {
                        noDataView.hide();
                        ArrayList<SongFriendsCircleItem> items = (ArrayList<SongFriendsCircleItem>)msg.data;
                        // Refilled in place instead of reassigned, because the adapter was built
                        // with this list object.
                        songItems.clear();
                        songItems.addAll(items);
                        songAdapter.notifyDataSetChanged();
                    } else {
                        noDataView.showLoadFail();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void reportPageIn() {
        // rankType 1 reports the single-song access event, and every other value reports the
        // chorus event.
        if (rankType == 1) {
            Analytics.reportTypedEvent("singsong_acc_detail_single_access", "");
        } else {
            Analytics.reportTypedEvent("singsong_acc_detail_chorus_access", "");
        }
    }

    @Override
    protected void reportPageOut() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

        // The subscription is made before loadRankData, so a 3001 reply to the first request
        // cannot arrive unheard.
        EventBus.getInstance().register(this, new int[]{3001});
        DownloadManager.getInstance().registerListener(this);

        if (isVisibleToUser) {
            loadRankData();
        }
    }

    @Override
    protected void onVisibleChanged(boolean isVisibleToUser) {
        super.onVisibleChanged(isVisibleToUser);

        this.isVisibleToUser = isVisibleToUser;

        // A non-null recyclerView means initViews has run; a page that already has items is not
        // reloaded when shown again.
        if (isVisibleToUser && recyclerView != null) {
            if (songItems == null || songItems.isEmpty()) {
                loadRankData();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_song_rank, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs after super.onDestroy, so songAdapter must exist, which means
        // onActivityCreated must have run.
        songAdapter.releaseHandler();

        EventBus.getInstance().unregister(this);
        DownloadManager.getInstance().unregisterListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Tapping the no-data area acts as a retry.
        if (viewId == R.id.no_data_root_layout) {
            loadRankData();
        }
    }

    /**
     * 获取传入的参数
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Values are read as soon as arguments are attached, so they are ready before any
        // lifecycle callback; a missing rankType reads as 0.
        rankType = args.getInt("extra_from_type");
        targetSong = (Song) args.getSerializable("extra_music");
    }

    private void requestChorusList() {
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("uid", HSingApplication.getInstance().getUid());
        param.put("token", HSingApplication.getInstance().getToken());
        param.put("action", "SearchChorus");
        param.put("musicId",targetSong.getMusicId());
        // Request id 1 is what onResult checks before it parses, so other ids from this callback
        // are treated as failures.
        ApiClient.request(ApiConfig.indexUrl, "SearchChorus", ApiClient.HttpMethod.GET,param,this, 1, null);
    }

    private void loadRankData() {
        // Called before initViews has run, this does nothing; onActivityCreated calls it again
        // once the page is visible.
        if (recyclerView == null) {
            return;
        }

        // For song id 52794, either ranking shows its own empty text and sends no request.
        if (rankType == 1 && targetSong.getSongId() == 52794) {
            noDataView.setNoDataText(R.string.works_rank_empty_tip);
            noDataView.showNoData();
            return;
        } else if (rankType == 2 && targetSong.getSongId() == 52794) {
            noDataView.setNoDataText(R.string.item_song_chorus_rank_nodata);
            noDataView.showNoData();
            return;
        }

        noDataView.hide();
        // Both reply paths hide the loading view again, onEvent for rankType 1 and onResult for
        // rankType 2.
        loadingView.show();

        if (rankType == 1) {
            SongRankLoader.loadSongRank(targetSong.getSongId());
        } else if (rankType == 2){
            // 男女合唱排行榜
            requestChorusList();
        }
    }

    @Override
    public void onResult(int status, String result, int id, Object userData) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // The empty text is shown first and hidden only if at least one item survives parsing, so
        // a non-zero response code, an empty array or a JSON error all leave it visible.
        loadingView.hide();
        noDataView.setNoDataText(R.string.item_song_chorus_rank_nodata);
        noDataView.showNoData();

        if (HttpURLConnection.HTTP_OK == status && 1 == id) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int responseCode = ResponseParser.getResponseCode(jsonObject);
                if (responseCode == 0) {
                    JSONObject dataObject = jsonObject.getJSONObject("response_data");
                    JSONArray songListArray = dataObject.getJSONArray("song");
                    JSONArray userListArray = dataObject.getJSONArray("user");

                    int songCount = songListArray.length();
                    int userCount = userListArray.length();

                    // Users are saved before songs are parsed, so the cached lookup below can find
                    // each song's author.
                    for (int i = 0; i < userCount; i++) {
                        UserInfo userInfo = UserInfo.parseFromJson(userListArray.getJSONObject(i));
                        UserInfoManager.getInstance().saveUserInfo(userInfo);
                    }

                    songItems.clear();
                    // Local songs are read once per response and matched by song id; for example,
                    // an item with song id 100 is marked downloaded if any local song also has id
                    // 100.
                    ArrayList<Song> downSongsList = SongDao.getInstance(HSingApplication.getInstance()).getSongsByBgm(false);

                    for (int j = 0; j < songCount; j++) {
                        SongFriendsCircleItem item = SongFriendsCircleItem.parseSongFriendsItemFromJson(songListArray.getJSONObject(j));
                        if (item == null) {
                            continue;
                        }

                        // Items whose author is not in the user cache are dropped, so the chorus
                        // list never holds an item without a user.
                        UserInfo userInfo = UserInfoManager.getInstance().getCachedUserInfo(item.mUid);
                        if (userInfo == null) {
                            continue;
                        }

                        item.mUserInfo = userInfo;
                        item.mSong.tag = targetSong.tag;
                        item.mSong.copyright = targetSong.copyright;
                        item.mSong.showTag = targetSong.showTag;
                        songItems.add(item);

                        for (Song s : downSongsList) {
                            if (s.getSongId() == item.mSong.getSongId()) {
                                item.mIsDownloaded = true;
                                break;
                            }
                        }
                    }

                    if (songItems != null && songItems.size() > 0) {
                        noDataView.hide();
                    }
                    songAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A non-200 status or a request id other than 1 replaces the empty text with the
            // load-failure view.
            noDataView.showLoadFail();
        }
    }

    @Override
    public void onFinished(long id, int errorCode, long bytesFinished, String filePath) {
        boolean isSuccess = errorCode == 0;

        // Only the chorus ranking updates download state here. An item is marked only when
        // errorCode is 0 and <id>.hsing exists under ApiConfig.rootPath.
        if (rankType==2) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (songItems == null) {
                return;
            }

            if (isSuccess) {
                for (SongFriendsCircleItem item : songItems) {
                    // The long download id is compared with the int song id, so a download of song
                    // 100 matches an item whose song id is 100.
                    if (item.mSong.getSongId() == id) {
                        if (new File(ApiConfig.rootPath, id + ".hsing").exists()) {
                            item.mIsDownloaded = true;
                            // The adapter is refreshed once for each matching item whose file
                            // exists.
                            songAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onProgress(long id, long bytesReceived, long totalBytes, String filePath) {
    }

    // 歌曲排行加载
    private static class SongRankLoader {

        /**
         * The fetch runs on the pool's long-task queue, and its result comes back only as the
         * posted EventBus message.
         */
        public static void loadSongRank(final int songId) {
            ThreadPoolManager.getInstance().executeLong(new Runnable() {
                @Override
                public void run() {
                    fetchSongRank(songId);
                }
            });
        }

        private static void fetchSongRank(int songId) {
            // Exactly one message with code 3001 is posted per request, whatever the outcome. The
            // flags tell onEvent what happened, and intArg for which song.
            final EventBus.EventMessage msg = new EventBus.EventMessage(3001);
            // The message starts as a failure for songId, and later branches only add flags.
            msg.isSuccess = false;
            msg.intArg = songId;

            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("action", "SearchSong");
            // The works query sends the song id as musicId, whereas the chorus query sends
            // targetSong.getMusicId().
            param.put("musicId", "" + songId);
            param.put("uid", "" + HSingApplication.getInstance().getUid());
            param.put("token", HSingApplication.getInstance().getToken());

            ApiClient.request(ApiConfig.indexUrl, "SearchSong", ApiClient.HttpMethod.POST, param, new ApiClient.Callback() {
                @Override
                public void onResult(int status, String result, int h, Object userData) {
                    // Any status other than 200 sets only netInvalid.
                    if (status == HttpURLConnection.HTTP_OK) {
                        String response = new String(result);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject dataObject = jsonObject.getJSONObject("response_data");

                            /** 解析用户数据 **/
                            SparseArray<UserInfo> userCache = new SparseArray<>();
                            // Users are keyed by uid and cached in one batch; an empty or absent
                            // list caches nothing.
                            if (dataObject.has("user")) {
                                JSONArray userList = dataObject.getJSONArray("user");
                                if (userList.length() > 0) {
                                    for (int i = 0; i < userList.length(); i++) {
                                        JSONObject userObject = userList.getJSONObject(i);
                                        UserInfo userInfo = UserInfo.parseFromJson(userObject);
                                        userCache.put(userInfo.uid, userInfo);
                                    }

                                    // 将更新的用户存入缓存
                                    UserInfoManager.getInstance().cacheUserInfos(userCache);
                                }
                            }

                            // Without a "song" key, no flag changes, so onEvent receives isSuccess
                            // and isEmpty both false.
                            if (dataObject.has("song")) {
                                JSONArray songList = dataObject.getJSONArray("song");
                                if (songList.length() > 0) {
                                    ArrayList<SongFriendsCircleItem> items = new ArrayList<SongFriendsCircleItem>();

                                    for (int i = 0; i < songList.length(); i++) {
                                        JSONObject songObject = songList.getJSONObject(i);
                                        SongFriendsCircleItem item = SongFriendsCircleItem.parseSongFriendsItemFromJson(songObject);
                                        if (item == null) {
                                            continue;
                                        }
                                        // An author missing from this reply leaves mUserInfo null;
                                        // such items are kept, unlike in the chorus path.
                                        item.mUserInfo = userCache.get(item.mUid);
                                        items.add(item);
                                    }

                                    // If every entry fails to parse, isSuccess stays false even
                                    // though the array was not empty.
                                    if (items.size() > 0) {
                                        msg.isSuccess = true;
                                        msg.data = items;
                                    }
                                } else {
                                    msg.isEmpty = true;
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            msg.parseError = true;
                        }
                    } else {
                        msg.netInvalid = true;
                    }

                    // Posted after every branch, including a parse error or a bad status, so the
                    // loading view is always hidden by onEvent.
                    EventBus.getInstance().post(msg);
                }
            }, 0, null);
        }
    }
}
