package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.SongFriendsAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.CollectSongManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

/**
 * The works one has collected (Me, collection): CollectSongManager fetches the ids
 * (GetCollectList, event 3901) and the works page by page (GetMultiSong); a tap plays the work.
 */
public class OnlineRecordActivity extends BasicActivity implements CollectSongManager.CollectSongListener,
        EventBus.EventSubscriber, View.OnClickListener {

    private final ArrayList<SongFriendsCircleItem> items = new ArrayList<SongFriendsCircleItem>();
    private SongFriendsAdapter adapter;
    private NoDataView2 noDataView;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_record);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.act_online_record, backListener);
        noDataView = (NoDataView2) findViewById(R.id.online_record_no_data_view);
        noDataView.setOnClickListener(this);
        adapter = new SongFriendsAdapter(items, 5, false);
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int resId, int position) {
                openWork(position);
            }
        });
        RecyclerView list = (RecyclerView) findViewById(R.id.online_record_rv);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        CollectSongManager.getInstance().addListener(this);
        EventBus.getInstance().register(this, new int[]{3901});
        load();
    }

    private void load() {
        page = 0;
        CollectSongManager.getInstance().loadCollectSongs(0);
        CollectSongManager.getInstance().requestCollectList(0);
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        // 3901: the collected ids arrived; the works are fetched from the first page.
        if (event.code == 3901 && !isFinishing()) {
            page = 0;
            CollectSongManager.getInstance().loadCollectSongs(0);
        }
    }

    @Override
    public void onCollectSongsLoaded(ArrayList<SongFriendsCircleItem> songs, int newSize) {
        if (isFinishing()) {
            return;
        }
        items.clear();
        items.addAll(songs);
        adapter.notifyDataSetChanged();
        if (items.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_data));
        } else {
            noDataView.setVisibility(View.GONE);
        }
        // Pages hold 20 works; the next one is fetched until the whole collection is shown.
        if (newSize > 0 && items.size() < CollectSongManager.getInstance().getCollectedCount()) {
            page++;
            CollectSongManager.getInstance().loadCollectSongs(page);
        }
    }

    @Override
    public void onAddCollectResult(boolean success) {
    }

    @Override
    public void onDeleteCollectResult(boolean success) {
        if (success && !isFinishing()) {
            load();
        }
    }

    private void openWork(int position) {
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
        load();
    }

    @Override
    protected void onDestroy() {
        CollectSongManager.getInstance().removeListener(this);
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }
}
