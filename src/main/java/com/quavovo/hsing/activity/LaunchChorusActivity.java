/*
 * Shows one user's chorus songs (type 2) in a RecyclerView, with paged loading, deletion, and
 * links to play, comment, gift or join a chorus. onCreate reads the intent, queues a
 * friends-circle load, builds the adapter over the shared songItems list and asks the server for
 * the song count. Results come back as EventBus codes: 212 replaces the list and then asks for a
 * first page, 213 replaces with that first page, 215 appends a later page and 211 reports a
 * delete. selectedPosition links an item click to the delete confirmation, and songCount with
 * deletedCount feeds a count broadcast after each delete.
 */
package com.quavovo.hsing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.SongFriendsAdapter;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.fragment.UserWorksFragment;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.request.DeleteSongTask;
import com.quavovo.hsing.request.FriendsCircleLoadTask;
import com.quavovo.hsing.request.MySongLoader;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.ui.recorded.KMusicActivity;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.ui.songfriends.SongFriendsShareDialog;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own Handler messages, EventBus events, HTTP replies from ApiClient, taps on the
 * no-data view, and load-more requests from the adapter.
 */
public class LaunchChorusActivity extends BasicActivity implements Handler.Callback,
        EventBus.EventSubscriber, ApiClient.Callback, View.OnClickListener, LoadMoreListener {

    private RecyclerView recyclerView;
    private SongFriendsAdapter adapter;

    /**
     * Backing list handed to the adapter; it is changed in place and followed by
     * notifyDataSetChanged so the adapter sees each change.
     */
    private ArrayList<SongFriendsCircleItem> songItems;
    private Handler handler;
    private UserInfo userInfo;
    /**
     * True when the logged-in uid equals the shown user's uid; picks the adapter mode and what the
     * join-chorus button does.
     */
    private boolean isOwner;
    /**
     * Index of the last clicked item; the delete dialog and the 211 handler both act on this
     * index.
     */
    private int selectedPosition;
    private LoadingDialogView loadingView;

    /**
     * Whether another page may exist; set from the count of the last page received and passed to
     * the adapter to control load-more.
     */
    private boolean hasMore = false;
    private ConfirmDialog deleteDialog;
    private NoDataView2 noDataView;
    private LinearLayoutManager layoutManager;

    private SongFriendsShareDialog secondDialog;



    /**
     * Stays -1 until a GetSongCount reply with code 0 arrives; while -1 the count broadcast after
     * a delete is not sent.
     */
    private int songCount = -1;
    /**
     * Number of successful deletes in this screen, subtracted from songCount in the broadcast.
     */
    private int deletedCount = 0;


    /**
     * Setup that must run before initView: it shows the loading dialog, reads the intent extras,
     * sets isOwner, queues a FriendsCircleLoadTask of type 2 on the short pool, and creates
     * songItems and the handler that the adapter and click code use.
     */
    private void isActivityAlive() {
        android.app.Activity activity = this;
        LoadingDialog2.show(activity, ResourceManager.getInstance().getString(R.string.loading), true);
        int uid = HSingApplication.getInstance().getUid();
        userInfo = (UserInfo) getIntent().getSerializableExtra("launch_chorus_userinfo");
        int extraInt = getIntent().getIntExtra("extra_share_song_id", 0);
        String extraStr = getIntent().getStringExtra("extra_share_song_url");
        int extraInt2 = getIntent().getIntExtra("extra_share_type", 2);
        SongFriendsCircleItem song = (SongFriendsCircleItem) getIntent().getSerializableExtra("extra_song_item");


        if (uid == userInfo.uid) {
            isOwner = true;
        }
        if (userInfo != null) {
            ThreadPoolManager.getInstance().executeShort(new FriendsCircleLoadTask(userInfo.uid, 2));
        }
        songItems = new ArrayList<SongFriendsCircleItem>();
        // Passing this as the callback routes every message to handleMessage.
        handler = new Handler(this);

    }

    /**
     * Binds the no-data view and sends its taps to onClick, where they retry the first-page load.
     */
    private void unregisterLogoutReceiver() {
        noDataView = (NoDataView2) findViewById(R.id.launch_no_data_view);
        noDataView.setOnClickListener(this);
    }

    private void showNoData() {
        noDataView.setVisibility(View.VISIBLE);
        noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_works));
    }

    /**
     * Offline, it shows a toast and the load-fail state and hides the loading dialog, but still
     * builds the adapter and RecyclerView so later events have somewhere to put items.
     */
    private void initView() {
        loadingView = findViewById(R.id.loading_view);
        FrameLayout launchlayout = (FrameLayout) findViewById(R.id.launch_layout);
        recyclerView = (RecyclerView) findViewById(R.id.launch_chorus_recycler_view);

        unregisterLogoutReceiver();
        if (!NetworkMonitor.isNetworkConnected()) {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            noDataView.showLoadFail();
            LoadingDialog2.hide();

        }

        // Both branches use adapter type 5; only the owner flag differs, taken from isOwner set
        // earlier.
        if (isOwner) {
            adapter = new SongFriendsAdapter(songItems, 5, true);
        } else {
            adapter = new SongFriendsAdapter(songItems, 5, false);
        }
        adapter.setLoadMoreListener(this);
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int action, int position) {
                // position comes from the adapter and indexes songItems directly; it is also
                // stored for the delete dialog.
                SongFriendsCircleItem item = songItems.get(position);
                selectedPosition = position;
                switch (action) {
                    case R.id.song_friends_layout:
                        // openType maps to FriendsSongActivity's extra_type: 0 for the item
                        // itself, 2 for comments, 1 for gifts.
                        openFriendsSong(position, 0);
                        break;
                    case R.id.song_friends_item_comment:
                        openFriendsSong(position, 2);
                        break;
                    case R.id.song_friends_item_gift:
                        //打开礼物
                        openFriendsSong(position, 1);
                        break;
                    case R.id.song_friends_delete:
                        // Deletion only asks for confirmation here; the delete itself uses the
                        // selectedPosition set just above.
                        registerLogoutReceiver();
                        break;
                    case R.id.song_friends_item_join_chorus:
                        // The owner opens the list of chorus partners for this item; anyone else
                        // starts recording a chorus part.
                        if (isOwner) {
                            Intent intent = new Intent(LaunchChorusActivity.this, PersonWithChorusActivity.class);
                            intent.putExtra("chorus_list_sign", item);
                            startActivity(intent);
                        } else {
                            // Debounce: the flag is cleared on tap and restored by message 4 after
                            // 1000 ms, so taps within that second start only one recording screen.
                            if (clickEnabled) {
                                clickEnabled = false;
                                // The lyric URL and singer are set on the clone rather than on
                                // item.mSong; the clone goes to KMusicActivity with extra_mode 1
                                // and the item's type.
                                Song temp = (Song) item.mSong.clone();
                                temp.lyricUrl = item.mChorusLyric;
                                temp.setSinger(item.mUserInfo.nick);
                                Intent intent = new Intent(LaunchChorusActivity.this, KMusicActivity.class);
                                intent.putExtra("song", temp);
                                intent.putExtra("extra_mode", 1);
                                intent.putExtra("extra_type", item.mType);
                                ActivityNavigator.startIfNotBlocked(intent, item.mUid);
                                // re-enable clicking after a short delay
                                handler.sendEmptyMessageDelayed(4, 1000);
                            }
                        }
                        break;
                }
            }
        });

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Shows the delete confirmation, building it once and reusing it later; the isShowing check
     * stops a second show over an open dialog.
     */
    public void registerLogoutReceiver() {
        if (deleteDialog == null) {
            deleteDialog = createDeleteDialog(this);
        }
        if (!deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }

    private boolean clickEnabled = true;

    /**
     * Drops messages once the activity is finishing; code 4 ends the join-chorus debounce, code 3
     * does nothing, and every message is reported as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (isFinishing()) {
            return true;
        }
        switch (msg.what) {
            case 3:

                break;
            case 4:
                clickEnabled = true;
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards every result to the adapter after the normal handling.
        adapter.handleActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Retry from the no-data view: offline it shows the fail state again, otherwise it reloads the
     * first page.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.launch_no_data_view) {
            if (!NetworkMonitor.isNetworkConnected()) {
                ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                noDataView.showLoadFail();
                return;
            }
            if (null != loadingView) {
                loadingView.show();
            }
            // Second argument is the paging anchor: 0 here for the first page, the last SongId in
            // onLoadMore; 213 is the event code the reply comes back with and 2 the song type.
            MySongLoader songLoader = new MySongLoader(userInfo.uid, 0, 213, 2);
            songLoader.load();
        }
    }

    /**
     * Order matters: events are registered before any load starts so no reply is missed, and
     * isActivityAlive runs before initView because the adapter needs songItems and isOwner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_chorus);
        ToolbarHelper.setTitleWithBackButton(getToolbar(), this, ResourceManager.getInstance().getString(R.string.launch_chorus_title), backListener);

        EventBus.getInstance().register(this, new int[]{213, 211, 212, 215, 220, 221, 222, 223});
        isActivityAlive();
        initView();
        if (NetworkMonitor.isNetworkConnected()) {
            HashMap<String, Object> requestBody = new HashMap<>();
            requestBody.put("uid", userInfo.uid);
            requestBody.put("token", HSingApplication.getInstance().getToken());
            requestBody.put("action", "GetSongCount");
            requestBody.put("type", 2);
            // Tag 1 is the method value that onResult switches on to store songCount.
            ApiClient.request(ApiConfig.indexUrl, "GetSongCount", ApiClient.HttpMethod.GET, requestBody, this, 1, null);
        } else {
            if (null != loadingView) {
                loadingView.hide();
            }
            ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
        }
    }

    /**
     * Dismisses both dialogs and removes pending handler messages so a delayed message 4 cannot
     * arrive after teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoadingDialog2.hide();
        EventBus.getInstance().unregister(this);

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (secondDialog != null) {
            secondDialog.dismiss();
            secondDialog = null;
        }
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    adapter.unregister();
    }

    /**
     * Collects every item's SongId in list order so FriendsSongActivity gets the whole list plus a
     * start index; for songs 11, 12, 13 and a tap on the second item it gets ids [11, 12, 13] and
     * position 1.
     */
    public void openFriendsSong(int position, int openType) {
        ArrayList<Integer> ids = new ArrayList<>();
        if(songItems != null) {
            for (int i = 0; i < songItems.size(); i++) {
                ids.add(songItems.get(i).mSong.SongId);
            }
        }
        Intent intent = new Intent(this, FriendsSongActivity.class);
        intent.putExtra("extra_ids", ids);
        intent.putExtra("extra_position", position);
        intent.putExtra("extra_type", openType);
        ActivityNavigator.startActivitySafely(this, intent);
    }



    /**
     * Loads the next page only while hasMore is true, anchored on the SongId of the last item; the
     * reply arrives as code 215 and is appended.
     */
    @Override
    public void onLoadMore() {
        if (hasMore) {
            if (null != loadingView) {
                loadingView.show();
            }
            MySongLoader songLoader = new MySongLoader(userInfo.uid, songItems.get(songItems.size() - 1).mSong.SongId, 215, 2);
            songLoader.load();
        }
    }


    /**
     * Also stores the dialog in the deleteDialog field itself; the positive button deletes the
     * song at selectedPosition with type 2, and case 211 later removes that same index from the
     * list.
     */
    private ConfirmDialog createDeleteDialog(Activity activity) {
        deleteDialog = new ConfirmDialog(activity);
        deleteDialog.setGravity(Gravity.CENTER);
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
                // Closes through the field rather than the passed handle; both point at the same
                // dialog here.
                deleteDialog.cancel();
                LoadingDialog2.show(LaunchChorusActivity.this, ResourceManager.getInstance().getString(R.string.deleting), true);
                int mCode;
                mCode = 2;

                // Type 2 matches the chorus type used by the loaders in this screen.
                DeleteSongTask deleteSongTask = new DeleteSongTask(songItems.get(selectedPosition).mSong.SongId, mCode);
                deleteSongTask.deleteSong();
            }
        });
        return deleteDialog;

    }

    @Override
    public void onEvent(EventBus.EventMessage ev) {
        switch (ev.code) {

            // Next-page reply: replies for another uid are ignored, and items get the shown user's
            // info before being appended. With a count of 20 hasMore stays true; with 7 it becomes
            // false.
            case 215:
                if(null != loadingView) {
                    loadingView.hide();
                }
                if (((Integer) ev.arg).intValue() != userInfo.uid) {
                    return;
                }
                if (ev.handleError()) {
                    return;
                }
                LoadingDialog2.show(LaunchChorusActivity.this, ResourceManager.getInstance().getString(R.string.loading), true);
                if (ev.success) {
                    ArrayList<SongFriendsCircleItem> items = (ArrayList<SongFriendsCircleItem>) ev.data;
                    for (SongFriendsCircleItem item : items) {
                        item.mUserInfo = userInfo;
                    }
                    songItems.addAll(items);
                    adapter.notifyDataSetChanged();
                    int size = ((Integer) ev.count).intValue();
                    if (size < 20) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }
                } else {
                    // On failure, an extra of true means the server has no more pages.
                    Object yesNoObject = ev.extra;
                    if (yesNoObject != null) {
                        boolean yesNo = (Boolean) (yesNoObject);
                        if (yesNo) {
                            hasMore = false;
                        }
                    }
                }
                adapter.setHasMore(hasMore);
                LoadingDialog2.hide();
                break;
            // First-page reply: errors are only handled while the list is empty, so a failed
            // refresh leaves existing items in place. Success replaces the whole list and returns.
            case 213:
                if(null != loadingView) {
                    loadingView.hide();
                }
                if (((Integer) ev.arg).intValue() != userInfo.uid) {
                    return;
                }
                if (songItems.size() == 0) {
                    if (ev.handleError()) {
                        return;
                    }
                }
                if (ev.success) {
                    ArrayList<SongFriendsCircleItem> items = (ArrayList<SongFriendsCircleItem>) ev.data;
                    for (SongFriendsCircleItem item : items) {
                        item.mUserInfo = userInfo;
                    }
                    songItems.clear();
                    songItems.addAll(items);
                    adapter.notifyDataSetChanged();
                    noDataView.hide();
                    int size = ((Integer) ev.count).intValue();
                    if (size < 20) {
                        hasMore = false;
                    } else {
                        hasMore = true;
                    }
                    adapter.setHasMore(hasMore);
                    return;
                } else if (ev.empty) {
                    hasMore = false;
                    songItems.clear();
                    adapter.notifyDataSetChanged();
                    adapter.setHasMore(hasMore);
                    showNoData();
                }
                LoadingDialog2.hide();
                break;
            // Delete reply: removes the item at selectedPosition; an index that no longer fits is
            // caught and only logged.
            case 211:
                LoadingDialog2.hide();
                if (ev.success) {
                    try {
                        songItems.remove(selectedPosition);
                        adapter.notifyDataSetChanged();
                        if (songItems.size() == 0) {
                            showNoData();
                        }
                        Intent intent = new Intent(UserWorksFragment.ACTION_ACCOMPANY_COUNT);
                        deletedCount++;
                        // With songCount 10 and a second delete, the broadcast carries "8", as a
                        // string.
                        intent.putExtra("chorusCount", "" + (songCount - deletedCount));
                        if (-1 != songCount) {
                            sendBroadcast(intent);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.delete_fail));
                }
                break;
            // Refreshes the rows only when arg is 1 and the call succeeded; case 222 does the same
            // for arg 2.
            case 220:
                LoadingDialog2.hide();
                if (ev.handleError()) {
                    return;
                }
                if (((Integer) ev.arg).intValue() == 1 && ev.success) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case 222:
                if (ev.handleError()) {
                    return;
                }
                if (((Integer) ev.arg).intValue() == 2 && ev.success) {
                    adapter.notifyDataSetChanged();
                }
                break;
            // This code carries the uid in extra, not arg. On success it replaces the list,
            // skipping items already contained, which depends on how SongFriendsCircleItem defines
            // equality.
            case 212:
                if (((Integer) ev.extra).intValue() != userInfo.uid) {
                    return;
                }
                if (ev.success) {
                    ArrayList<SongFriendsCircleItem> items = (ArrayList<SongFriendsCircleItem>) ev.data;
                    for (SongFriendsCircleItem item : items) {
                        item.mUserInfo = userInfo;
                    }
                    hasMore = false;
                    songItems.clear();
                    for (SongFriendsCircleItem item : items) {
                        if (!songItems.contains(item)) {
                            songItems.add(item);
                        }
                    }
                    adapter.setHasMore(hasMore);
                    adapter.notifyDataSetChanged();
                }
                // Runs whether or not the load succeeded, so a first page is always requested and
                // comes back as 213.
                if (null != loadingView) {
                    loadingView.show();
                }
                MySongLoader songLoader = new MySongLoader(userInfo.uid, 0, 213, 2);
                songLoader.load();
                LoadingDialog2.hide();
                break;
        }
    }

    /**
     * Ignores replies after finishing; only a 200 status for method 1 is read.
     */
    @Override
    public void onResult(int status, String data, int method, Object reqID) {
        if (isFinishing()) {
            return;
        }
        // The label lets a nonzero response code leave both the switch and the if at once, so
        // songCount keeps its old value.
        want:
        if (200 == status) {
            switch (method) {
                case 1:
                    try {
                        JSONObject js = new JSONObject(data);
                        int ret = ResponseParser.getResponseCode(js);

                        if (ret != 0)
                            break want;

                        // A parse failure is logged and leaves songCount at -1, which later
                        // suppresses the count broadcast.
                        songCount = js.getInt("response_data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }

    }

}
