/*
 * Shows the works other singers recorded to the user's own chorus and reloads them on demand. The
 * chorus item arrives in the intent; without it or its song the screen closes at once. loadList
 * posts a GetChorusJoinList request, and onResult fills the shared items list behind the adapter
 * or shows the no-data view as a load failure or an empty list. A tap on a work opens
 * FriendsSongActivity over the ids of all loaded works. A tap on the no-data view, or the update
 * broadcast, runs the same load again.
 */
package com.quavovo.hsing.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.SongFriendsAdapter;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The works other people sang to one's own chorus (extra chorus_list_sign, the chorus work),
 * from index.php action GetChorusJoinList with the chorus id (each work with its singer, "user").
 * A broadcast of ACTION_UPDATE_DATA (sent after a chorus is stored) reloads the list.
 */
public class PersonWithChorusActivity extends BasicActivity implements View.OnClickListener, ApiClient.Callback {

    /**
     * Action of the update broadcast; registered in onCreate and unregistered in onDestroy.
     */
    public static final String ACTION_UPDATE_DATA = "com.quavovo.hsing.action.UPDATE_CHORUS_DATA";

    /**
     * Chorus whose joined works are listed; its song id is the chorus_id of each request.
     */
    private SongFriendsCircleItem chorusItem;
    /**
     * Backing list handed to the adapter; onResult replaces its contents in place, so the adapter
     * keeps the same list object.
     */
    private ArrayList<SongFriendsCircleItem> items = new ArrayList<SongFriendsCircleItem>();
    private SongFriendsAdapter adapter;
    private NoDataView2 noDataView;

    /**
     * Any matching broadcast reloads the whole list; no intent data is read.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_with_chorus);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.chorus, backListener);
        chorusItem = (SongFriendsCircleItem) getIntent().getSerializableExtra("chorus_list_sign");
        // Both the title and the request need mSong, so a missing item or song ends the screen
        // before any view is wired.
        if (chorusItem == null || chorusItem.mSong == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.person_chorus_song_tv)).setText(chorusItem.mSong.getSongName());
        noDataView = (NoDataView2) findViewById(R.id.person_chorus_no_data_view);
        noDataView.setOnClickListener(this);
        // The adapter is created after the early finish check, so a non-null adapter means the
        // receiver below was registered too.
        adapter = new SongFriendsAdapter(items, 5, false);
        // one request gives the whole list
        adapter.setHasMore(false);
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int resId, int position) {
                openWork(position);
            }
        });
        RecyclerView list = (RecyclerView) findViewById(R.id.person_chorus_rv);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // Registered only once setup has passed; onDestroy relies on the adapter to tell whether
        // this happened.
        registerReceiver(updateReceiver, new IntentFilter(ACTION_UPDATE_DATA));
        loadList();
    }

    private void loadList() {
        // When offline, no request is sent: a toast and the load-fail view appear, and a tap on
        // that view (onClick) tries again.
        if (!NetworkMonitor.isNetworkConnected()) {
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
            noDataView.setVisibility(View.VISIBLE);
            noDataView.showLoadFail();
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "GetChorusJoinList");
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("chorus_id", chorusItem.mSong.SongId);
        // The answer comes back on this activity's onResult with request id 0.
        ApiClient.request(ApiConfig.indexUrl, "GetChorusJoinList", ApiClient.HttpMethod.POST, params, this, 0, null);
    }

    @Override
    public void onResult(int code, String body, int requestId, Object extra) {
        // A reply can arrive after the screen started closing; views are then left alone.
        if (isFinishing()) {
            return;
        }
        // It stays null for a non-200 code, an error code in the body or unparsable JSON. Any of
        // these shows the load-fail view.
        ArrayList<SongFriendsCircleItem> loaded = null;
        if (code == 200) {
            try {
                JSONObject json = new JSONObject(body);
                if (ResponseParser.hasNoCode(json)) {
                    loaded = new ArrayList<SongFriendsCircleItem>();
                    JSONArray array = ResponseParser.getResponseArray(json);
                    // A missing response array yields an empty list, which is shown as "no works",
                    // not as a failure.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        SongFriendsCircleItem item = SongFriendsCircleItem.parseSongFriendsItemFromJson(array.getJSONObject(i));
                        // A work without embedded singer data takes it from its "user" object. If
                        // that object is missing, the exception ends the loop, and the works
                        // parsed before it are still shown.
                        if (item.mUserInfo == null) {
                            item.mUserInfo = UserInfo.parseFromJson(array.getJSONObject(i).getJSONObject("user"));
                        }
                        loaded.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (loaded == null) {
            noDataView.setVisibility(View.VISIBLE);
            noDataView.showLoadFail();
            return;
        }
        // Clear and add keep the adapter's list reference valid.
        items.clear();
        items.addAll(loaded);
        adapter.notifyDataSetChanged();
        // A successful but empty reply shows the no-data view with the no-works text instead of
        // the fail state.
        if (items.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_works));
        } else {
            noDataView.setVisibility(View.GONE);
        }
    }

    private void openWork(int position) {
        // All song ids go over in list order, with the tapped index. For example, a tap on the
        // second of three works sends three ids and position 1.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (SongFriendsCircleItem item : items) {
            ids.add(item.mSong.SongId);
        }
        Intent intent = new Intent(this, FriendsSongActivity.class);
        intent.putExtra("extra_ids", ids);
        intent.putExtra("extra_position", position);
        ActivityNavigator.startActivitySafely(this, intent);
    }

    @Override
    public void onClick(View v) {
        loadList();
    }

    @Override
    protected void onDestroy() {
        // Only unregister when onCreate got past the early finish; unregistering a receiver that
        // was never registered throws.
        if (adapter != null) {
            unregisterReceiver(updateReceiver);
        }
        super.onDestroy();
    }
}
