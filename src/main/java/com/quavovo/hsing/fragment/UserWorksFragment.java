/*
 * Shows one user's song works in a paged RecyclerView inside UserSpaceActivity and offers delete,
 * stick and unstick actions on them. Loading runs on two paths: ApiClient callbacks in onResult
 * bring two song counts for the adapter's launch-chorus header, while list pages arrive as
 * EventBus messages handled in onEvent, keyed by numeric codes, with the list events filtered by
 * uid. A broadcast receiver lets other screens push a new count or force a reload of the first
 * page. Taps come back through onItemClick, which records selectedPosition; the dialogs act on
 * that position when confirmed, and their results again arrive through onEvent. The adapter shares
 * songFriendsItems, so each change to it is followed by a notify call.
 */
package com.quavovo.hsing.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.LaunchChorusActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.adapter.SongFriendsAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.DeleteSongTask;
import com.quavovo.hsing.request.FriendsCircleLoadTask;
import com.quavovo.hsing.request.MySongLoader;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.StickSongManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.LoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to EventBus, receives ApiClient results and serves as the adapter's item-click and
 * load-more listener; all of these rely on the views built by initViews, which onActivityCreated
 * runs before any request is sent.
 */
public class UserWorksFragment extends Fragment implements EventBus.EventSubscriber, ApiClient.Callback, ItemClickListener, LoadMoreListener {
    private SongFriendsAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * The user whose works are listed, taken from UserSpaceActivity; its uid filters the list
     * events. onItemClick may replace it with the signed-in user.
     */
    private UserInfo userInfo;
    /**
     * Passed to the adapter when it is built and to FriendsSongActivity as extra_myself.
     */
    private boolean isSelf = false;

    /**
     * Backing list shared with the adapter, so it is changed in place and never reassigned after
     * initViews.
     */
    private ArrayList<SongFriendsCircleItem> songFriendsItems;
    /**
     * True when the last page held 20 or more items, so another may exist; also handed to
     * StickSongManager when reordering.
     */
    private boolean hasMore = false;
    /**
     * Set while a 205 page request is in flight so onLoadMore does not send a second one.
     */
    private boolean isLoadingMore = false;

    /**
     * Tab index from the arguments; only index 0 loads in onActivityCreated, other tabs wait for
     * setUserVisibleHint.
     */
    private int currentIndex;

    private ConfirmDialog deleteDialog;
    private ConfirmDialog beTopDialog;
    private ConfirmDialog cancelTopDialog;
    private ConfirmDialog vipDialog;
    /**
     * Position of the last tapped item; the delete and stick dialogs and the 201 handler all act
     * on it, so it must not change between confirm and result.
     */
    private int selectedPosition;

    private LoadingDialogView loadingView;
    private NoDataView2 noDataView;

    /**
     * Filled from the user_data 1 answer (the type 2 request) and passed first to
     * updateLaunchChorus.
     */
    private int songCount;
    /**
     * Filled from the user_data 2 answer (the type 3 request) and passed second to
     * updateLaunchChorus.
     */
    private int chorusCount;

    // shows the "no works" view once three requests report nothing
    private int finishedRequests;

    /**
     * Broadcast actions are prefixed with the app name, so senders must build them from the same
     * ApiConfig.appName.
     */
    public static final String ACTION_ACCOMPANY_COUNT = ApiConfig.appName + "_get_accompany_count";
    public static final String ACTION_UPDATE_DATA_LIST = ApiConfig.appName + "_updata_data_list";

    /**
     * Counts zero results: a zero from either count request and an empty first page. Example:
     * songCount 0, chorusCount 0 and a 203 event with msg.empty reach 3 and show the 'no works'
     * view; fewer leave the view as it is. Callers reset the counter to 0 before each new round of
     * requests.
     */
    private void onRequestFinished() {
        finishedRequests++;
        if (finishedRequests == 3) {
            noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_works));
            noDataView.showNoData();
            // Removes the retry click set in initViews, so this empty state does not trigger a
            // reload.
            noDataView.setOnClickListener(null);
        }
    }

    /**
     * Sends type 2 tagged user_data 1; onResult stores the answer in songCount.
     */
    private void requestChorusCount() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", userInfo.uid);
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "GetSongCount");
        params.put("type", 2);
        ApiClient.request(ApiConfig.indexUrl, "GetSongCount", ApiClient.HttpMethod.GET, params, this, 1, null);
    }

    /**
     * Sends type 3 tagged user_data 2; onResult stores the answer in chorusCount.
     */
    private void requestCoverCount() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", userInfo.uid);
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "GetSongCount");
        params.put("type", 3);
        ApiClient.request(ApiConfig.indexUrl, "GetSongCount", ApiClient.HttpMethod.GET, params, this, 2, null);
    }

    @Override
    public void onResult(int resultCode, String response, int user_data, Object obj) {
        // Callbacks can arrive after the host is gone; they are dropped rather than touching the
        // adapter of a dead screen.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        switch (user_data) {
            case 1:
                // Non-200 results are ignored and never count toward onRequestFinished, so the
                // empty view will not show from them.
                if (resultCode != 200)
                    return;
                try {
                    JSONObject jo = new JSONObject(response);
                    int code = ResponseParser.getResponseCode(jo);
                    // Only response code 0 updates the count; the header is refreshed with both
                    // values, the other one at its last value, 0 if none has arrived yet.
                    if (code == 0) {
                        songCount = jo.getInt("response_data");
                        adapter.updateLaunchChorus(songCount, chorusCount);
                        if (songCount == 0) {
                            onRequestFinished();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 2:
                if (resultCode != 200)
                    return;
                try {
                    JSONObject jo = new JSONObject(response);
                    int code = ResponseParser.getResponseCode(jo);
                    if (code == 0) {
                        chorusCount = jo.getInt("response_data");
                        adapter.updateLaunchChorus(songCount, chorusCount);
                        if (chorusCount == 0) {
                            onRequestFinished();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Registered on the host activity in onActivityCreated and removed in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_ACCOMPANY_COUNT.equals(intent.getAction())) {
                // The extra is read as a string and parsed with Integer.valueOf, then passed in
                // the songCount slot while the stored chorusCount fills the other; the songCount
                // field is left unchanged.
                String count = intent.getStringExtra("chorusCount");
                adapter.updateLaunchChorus(Integer.valueOf(count), chorusCount);
            }

            if (ACTION_UPDATE_DATA_LIST.equals(intent.getAction())) {
                if (adapter != null) {
                    // Reloads from offset 0; the answer comes back as event 203 and replaces the
                    // list.
                    new MySongLoader(userInfo.uid, 0, 203, 0).load();
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be UserSpaceActivity; the cast fails for any other activity.
        userInfo = ((UserSpaceActivity) getActivity()).userInfo;
        isSelf = ((UserSpaceActivity) getActivity()).isSelf;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ACCOMPANY_COUNT);
        intentFilter.addAction(ACTION_UPDATE_DATA_LIST);
        getActivity().registerReceiver(receiver, intentFilter);

        // Must run before the requests below, since their callbacks use adapter, noDataView and
        // songFriendsItems.
        initViews();

        // Codes 221 and 223 are registered but reach only the default branch in onEvent.
        EventBus.getInstance().register(this,
                new int[]{203, 201, 211, 202, 205, 220, 221, 222, 223, 10105, 10106});

        // Only the tab at index 0 loads here; resetting finishedRequests starts a fresh count of
        // empty results for this round.
        if (userInfo != null && currentIndex == 0) {
            finishedRequests = 0;
            requestCoverCount();
            requestChorusCount();
            ThreadPoolManager.getInstance().executeShort(new FriendsCircleLoadTask(userInfo.uid, 0));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the adapter can react to screens it launched.
        adapter.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_works, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases what onActivityCreated registered, then dismisses any dialog still open so none
        // outlives the fragment.
        getActivity().unregisterReceiver(receiver);
        EventBus.getInstance().unregister(this);

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (beTopDialog != null) {
            beTopDialog.dismiss();
            beTopDialog = null;
        }
        if (cancelTopDialog != null) {
            cancelTopDialog.dismiss();
            cancelTopDialog = null;
        }
        if (vipDialog != null) {
            vipDialog.dismiss();
            vipDialog = null;
        }
        adapter.unregister();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // args must be non-null here; a missing key gives index 0, which loads in
        // onActivityCreated.
        currentIndex = args.getInt("current_index", 0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // May run before onActivityCreated, while userInfo is still null; the check skips loading
        // then. Each time the tab becomes visible, both counts and the first list are requested
        // again.
        if (isVisibleToUser && userInfo != null) {
            finishedRequests = 0;
            requestCoverCount();
            requestChorusCount();
            ThreadPoolManager.getInstance().executeShort(new FriendsCircleLoadTask(userInfo.uid, 0));
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        // Events may arrive after detach; with no host activity nothing is shown.
        if (getActivity() == null)
            return;

        switch (msg.code) {
            // First page. Loading and empty views are hidden before the uid check, so even another
            // user's answer clears them.
            case 203: {
                loadingView.hide();
                noDataView.hide();
                // msg.arg holds the uid the page was loaded for; pages for any other user are
                // ignored.
                if (((Integer) msg.arg) != userInfo.uid)
                    return;
                if (msg.netInvalid) {
                    ToastUtils.show(getActivity(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    // Only an empty list switches to the failed state, whose click from initViews
                    // retries; existing items stay visible.
                    if (songFriendsItems.size() == 0) {
                        noDataView.showLoadFail();
                    }
                    return;
                }

                if (songFriendsItems.size() == 0 && msg.isFailed()) {
                    adapter.setHasMore(false);
                    return;
                }

                // A success replaces the whole list. A count below 20 means no further page:
                // msg.count 20 sets hasMore true, 7 sets it false.
                if (msg.success) {
                    ArrayList<SongFriendsCircleItem> items = (ArrayList<SongFriendsCircleItem>) msg.data;
                    for (SongFriendsCircleItem item : items) {
                        item.mUserInfo = userInfo;
                    }
                    songFriendsItems.clear();
                    songFriendsItems.addAll(items);
                    adapter.notifyDataSetChanged();

                    int len = ((Integer) msg.count).intValue();
                    if (len < 20) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }

                    adapter.setHasMore(hasMore);
                } else if (msg.empty) {
                    hasMore = false;
                    songFriendsItems.clear();
                    adapter.setHasMore(hasMore);
                    adapter.notifyDataSetChanged();
                    onRequestFinished();
                }
                break;
            }
            // Here the uid is in msg.extra. A success shows these items at once with paging off;
            // in every matching case a first page is then requested as event 203, whose answer
            // replaces them.
            case 202: {
                if (((Integer) msg.extra) != userInfo.uid)
                    return;
                if (msg.success) {
                    ArrayList<SongFriendsCircleItem> items = (ArrayList<SongFriendsCircleItem>) msg.data;
                    for (SongFriendsCircleItem item : items) {
                        item.mUserInfo = userInfo;
                    }
                    hasMore = false;
                    adapter.setHasMore(hasMore);
                    songFriendsItems.clear();
                    songFriendsItems.addAll(items);
                    adapter.notifyDataSetChanged();
                } else {
                    loadingView.show();
                }
                new MySongLoader(userInfo.uid, 0, 203, 0).load();
                break;
            }
            // Next page asked for by onLoadMore; isLoadingMore is cleared on failure and after
            // handling so paging can go on.
            case 205: {
                if (((Integer) msg.arg) != userInfo.uid)
                    return;
                if (msg.isFailed()) {
                    isLoadingMore = false;
                    return;
                }

                if (msg.success) {
                    ArrayList<SongFriendsCircleItem> items = (ArrayList<SongFriendsCircleItem>) msg.data;
                    for (SongFriendsCircleItem item : items) {
                        item.mUserInfo = userInfo;
                    }
                    // Appended, not replaced; the same 20-item rule decides hasMore.
                    songFriendsItems.addAll(items);
                    adapter.notifyDataSetChanged();

                    int len = ((Integer) msg.count).intValue();
                    if (len < 20) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }
                } else if (msg.extra != null) {
                    // With no items, a true extra marks the end of the list; false or null leaves
                    // hasMore as it was.
                    Boolean is_null_desc = (Boolean) msg.extra;
                    if (is_null_desc) {
                        hasMore = false;
                    }
                }

                adapter.setHasMore(hasMore);
                isLoadingMore = false;
                break;
            }

            case 211:
                // A launched chorus (mode 2) in this list answers its delete with 211. Deletes made
                // in LaunchChorusActivity over this page answer with 211 too and are not this list's.
                if (!isResumed())
                    return;
            // Delete result, shared with 211. It removes the item at selectedPosition, so the
            // position must still match the one confirmed in the delete dialog; an out-of-range
            // index is caught and only logged.
            case 201:
                LoadingDialog2.dismissDialog();
                if (!msg.success) {
                    ToastUtils.show(getActivity(), ResourceManager.getInstance().getString(R.string.delete_fail));
                } else {
                    try {
                        songFriendsItems.remove(selectedPosition);
                        adapter.notifyDataSetChanged();
                        // Removing the last item shows the 'no works' view directly, without
                        // onRequestFinished.
                        if (songFriendsItems.size() == 0) {
                            noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_works));
                            noDataView.showNoData();
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Rows are refreshed only when arg is 1 and the request succeeded; failures just close
            // the loading dialog.
            case 220:
                LoadingDialog2.dismissDialog();
                if (msg.isFailed())
                    return;

                if (((Integer) msg.arg) == 1 && msg.success) {
                    adapter.notifyDataSetChanged();
                }
                break;

            // Same as 220 for arg 2, but it leaves LoadingDialog2 open.
            case 222:
                if (msg.isFailed())
                    return;

                if (((Integer) msg.arg) == 2 && msg.success) {
                    adapter.notifyDataSetChanged();
                }
                break;

            // Stick result: the item from msg.data is marked stuck and StickSongManager reorders
            // songFriendsItems in place, told by hasMore whether more pages lie beyond it.
            case 10105: {
                LoadingDialog2.dismissDialog();
                if (msg.netInvalid) {
                    ToastUtils.show(getContext(),
                            ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                } else if (msg.success) {
                    ToastUtils.show(getContext(),
                            ResourceManager.getInstance().getString(R.string.be_top_success));
                    SongFriendsCircleItem item = (SongFriendsCircleItem) msg.data;
                    ((Integer) msg.extra).intValue();
                    if (item != null) {
                        item.mStick = 1;
                        StickSongManager.getInstance().reorderStick(item, songFriendsItems, hasMore);
                        adapter.notifyDataSetChanged();

                    }
                } else if (msg.errorMessage != null) {
                    ToastUtils.show(getContext(), msg.errorMessage);
                }
                break;
            }
            // Unstick result, the mirror of 10105 with mStick set to 0.
            case 10106: {
                LoadingDialog2.dismissDialog();
                if (msg.netInvalid) {
                    ToastUtils.show(getContext(),
                            ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                } else if (msg.success) {
                    ToastUtils.show(getContext(),
                            ResourceManager.getInstance().getString(R.string.cancel_be_top_success));
                    SongFriendsCircleItem item = (SongFriendsCircleItem) msg.data;
                    ((Integer) msg.extra).intValue();
                    if (item != null) {
                        item.mStick = 0;
                        StickSongManager.getInstance().reorderStick(item, songFriendsItems, hasMore);
                        adapter.notifyDataSetChanged();
                    }

                } else if (msg.errorMessage != null) {
                    ToastUtils.show(getContext(), msg.errorMessage);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Needs getView(), so it runs from onActivityCreated, after onCreateView has inflated the
     * layout.
     */
    private void initViews() {
        recyclerView = getView().findViewById(R.id.fragment_user_works_lv);

        songFriendsItems = new ArrayList<SongFriendsCircleItem>();
        if (isSelf)
            adapter = new SongFriendsAdapter(songFriendsItems, 1, true);
        else
            adapter = new SongFriendsAdapter(songFriendsItems, 1, false);

        adapter.setLoadMoreListener(this);
        adapter.setItemClickListener(this);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadingView = (LoadingDialogView) getView().findViewById(R.id.work_loading_view);
        noDataView = (NoDataView2) getView().findViewById(R.id.work_no_data);

        // Retry on the empty or failed view: shows the loading view and reloads the first page as
        // event 203. onRequestFinished removes this listener.
        noDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noDataView.hide();
                loadingView.setVisibility(View.VISIBLE);
                loadingView.show();
                new MySongLoader(userInfo.uid, 0, 203, 0).load();
            }
        });
    }

    /**
     * Opens the player over the whole list: every song id in list order plus the tapped position,
     * so FriendsSongActivity can page through them. type is 0 for the item, 1 for the gift button
     * and 2 for comments, as onItemClick passes them.
     */
    public void openSongList(int index, int type) {
        if (index < 0) {
            return;
        }

        ArrayList<Integer> songIds = new ArrayList<Integer>();
        if (songFriendsItems != null) {
            for (int i = 0; i < songFriendsItems.size(); i++) {
                songIds.add(songFriendsItems.get(i).mSong.SongId);
            }
        }

        Intent intent = new Intent(getActivity(), FriendsSongActivity.class);
        intent.putExtra("extra_ids", songIds);
        intent.putExtra("extra_position", index);
        intent.putExtra("extra_myself", isSelf);
        intent.putExtra("extra_type", type);
        ActivityNavigator.startActivitySafely(getActivity(), intent);
    }

    @Override
    public void onItemClick(int action, int index) {
        // Stored before the switch so the dialogs and the later 201 event use this index.
        selectedPosition = index;
        switch (action) {
            case R.id.song_friends_layout:
                openSongList(index, 0);
                break;
            case R.id.song_friends_item_gift:
                openSongList(index, 1);
                break;
            case R.id.launch_chorus_layout:
                // userInfo travels as an extra, so UserInfo must be Parcelable or Serializable for
                // putExtra.
                Intent intent = new Intent(getActivity(), LaunchChorusActivity.class);
                intent.putExtra("launch_chorus_userinfo", userInfo);
                startActivity(intent);
                break;
            case R.id.song_friends_delete:
                showDeleteDialog();
                break;
            case R.id.song_friends_item_comment:
                openSongList(index, 2);
                break;
            case R.id.song_friends_be_top:
                SongFriendsCircleItem item = songFriendsItems.get(selectedPosition);
                if (item.isStick()) {
                    showDeleteConfirm();
                } else {
                    // Replaces the userInfo field with the signed-in user; uid checks and loads in
                    // this fragment use it from here on.
                    userInfo = UserInfoManager.getInstance().getCurrentUser();
                    if (userInfo.isVip()) {
                        // Private works cannot be stuck; only a toast is shown.
                        if (item.isPrivacy()) {
                            ToastUtils.show(getContext(),
                                    ResourceManager.getInstance().getString(R.string.privacy_top_tip));
                            return;
                        }
                        // stuck items are counted from the top of the list
                        int stickCount = 0;
                        // Example: stuck, stuck, unstuck, stuck gives 2, since the scan stops at
                        // the first unstuck item; 2 or more shows the full tip.
                        for (SongFriendsCircleItem item1 : songFriendsItems) {
                            if (item1.isStick())
                                stickCount++;
                            else
                                break;
                        }
                        showBeTopDialog(stickCount);
                    } else {
                        showJoinVipDialog();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadMore() {
        // Runs only with more pages, no load in flight and at least one item to serve as the
        // cursor.
        if (!(hasMore && !isLoadingMore && songFriendsItems.size() > 0))
            return;

        // The last item's SongId is the cursor for the next page, answered as event 205; the flag
        // is set right after so further scroll calls return early.
        new MySongLoader(userInfo.uid, songFriendsItems.get(songFriendsItems.size() - 1).mSong.SongId, 205, 0).load();
        isLoadingMore = true;
    }

    public void showDeleteDialog() {
        // Built once and reused; its confirm reads selectedPosition when tapped, not when the
        // dialog was built.
        if (deleteDialog == null) {
            deleteDialog = createDeleteDialog(getActivity());
        }

        if (!deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }

    private ConfirmDialog createDeleteDialog(final Activity context) {
        // Assigns the field as well as returning it, so the caller's assignment stores the same
        // object.
        deleteDialog = new ConfirmDialog(context);
        deleteDialog.setMessageGravity(Gravity.CENTER);
        deleteDialog.setTitle(ResourceManager.getInstance().getString(R.string.confirm_delete));
        deleteDialog.setMessage(ResourceManager.getInstance().getString(R.string.you_will_lost_praise_and_comment));
        deleteDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int which) {
                dialog.cancel();
            }
        });
        deleteDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int which) {
                dialog.cancel();
                // The list may have changed while the dialog was open. An out-of-range position
                // sends no request and shows no loading dialog, which only a 201 event dismisses.
                if (songFriendsItems.size() > selectedPosition && selectedPosition >= 0) {
                    LoadingDialog2.showDialog(getActivity(), ResourceManager.getInstance().getString(R.string.deleting), false);
                    SongFriendsCircleItem item = songFriendsItems.get(selectedPosition);
                    DeleteSongTask task = new DeleteSongTask(item.mSong.SongId, item.mMode);
                    task.deleteSong();
                }
            }
        });
        return deleteDialog;
    }

    private void showBeTopDialog(int stickCount) {
        String tip = ResourceManager.getInstance().getString(R.string.be_top_tip);
        // Two or more stuck items switch to the full tip; the count is the leading run found in
        // onItemClick.
        if (stickCount >= 2) {
            tip = ResourceManager.getInstance().getString(R.string.be_top_full_tip);
        }
        // Buttons are set once; only the message changes on each show.
        if (beTopDialog == null) {
            beTopDialog = new ConfirmDialog(getActivity());
            beTopDialog.setMessageGravity(Gravity.CENTER);
            beTopDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int which) {
                    dialog.cancel();
                }
            });
            beTopDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm_be_top), new ItemSelectListener() {

                @Override
                public void onItemSelected(DialogHandle dialog, int which) {
                    dialog.cancel();
                    // As in the delete, a position the list no longer holds sends nothing.
                    if (songFriendsItems.size() > selectedPosition && selectedPosition >= 0) {
                        // No message; onEvent closes LoadingDialog2 under codes 201, 211, 220,
                        // 10105 and 10106.
                        LoadingDialog2.showDialog(getActivity(), null, false);

                        SongFriendsCircleItem item = songFriendsItems.get(selectedPosition);
                        StickSongManager.getInstance().setStickSong(item);
                    }
                }
            });
        }
        beTopDialog.setMessage(tip);
        beTopDialog.show();
    }

    private void showDeleteConfirm() {
        // Built once with a fixed message; confirm unsticks the item at selectedPosition.
        if (cancelTopDialog == null) {
            cancelTopDialog = new ConfirmDialog(getActivity());
            cancelTopDialog.setMessageGravity(Gravity.CENTER);
            cancelTopDialog.setMessage(ResourceManager.getInstance().getString(R.string.delete_top_tip));
            cancelTopDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int which) {
                    dialog.cancel();
                }
            });
            cancelTopDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.confirm), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int which) {
                    dialog.cancel();
                    if (songFriendsItems.size() > selectedPosition && selectedPosition >= 0) {
                        LoadingDialog2.showDialog(getActivity(), null, false);

                        SongFriendsCircleItem item = songFriendsItems.get(selectedPosition);
                        StickSongManager.getInstance().deleteStickSong(item);
                    }
                }
            });
        }
        cancelTopDialog.show();
    }

    /**
     * Shown when a non-VIP user tries to stick an item.
     */
    private void showJoinVipDialog() {
        if (vipDialog == null) {
            vipDialog = new ConfirmDialog(getActivity());
            vipDialog.setMessageGravity(Gravity.CENTER);
            vipDialog.setMessage(ResourceManager.getInstance().getString(R.string.vip_top_tip));
            vipDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.cancel), new ItemSelectListener() {

                @Override
                public void onItemSelected(DialogHandle dialog, int which) {
                    dialog.cancel();
                }
            });
            vipDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.join_vip), new ItemSelectListener() {

                @Override
                public void onItemSelected(DialogHandle dialog, int which) {
                    dialog.cancel();
                    Intent intent = new Intent(getActivity(), BaseWebViewActivity.class);
                    intent.putExtra("base_webview_url", ApiConfig.joinVipUrl);
                    // Started on the activity, so the 101 result reaches the activity's
                    // onActivityResult rather than this fragment's.
                    getActivity().startActivityForResult(intent, 101);
                }
            });
        }

        vipDialog.show();
    }
}
