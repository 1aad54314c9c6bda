/*
 * Lists local recordings that are not yet uploaded, reading them from MySongStore again on every
 * onResume. Upload result (204) and progress (207) events arrive through EventBus subscriptions to
 * SongUploader's states, and each event finds its row by the timeSpan field. The adapter is
 * released in onDestroy and set to null, after which onEvent returns early, and playback is
 * stopped in onStop.
 */
package com.quavovo.hsing.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.LocalRecordAdapter;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.request.SongUploader;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

public class LocalRecordActivity extends BasicActivity implements EventBus.EventSubscriber {
    private RecyclerView recordList;
    /**
     * Backing list shared with LocalRecordAdapter; it is changed in place and then the adapter is
     * notified.
     */
    private ArrayList<MySong> records = new ArrayList<>();
    private LocalRecordAdapter adapter;
    private ArrayList<MySong> storedSongs = new ArrayList<>();
    private NoDataView2 noDataView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_record);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.local_record, backListener);
        ArrayList<EventBus.EventMessage> eventList = new ArrayList<>();
        eventList.add(SongUploader.getResultState());
        eventList.add(SongUploader.getProgressState());
        // Subscribes to SongUploader's result and progress states for codes 204 and 207, the two
        // codes onEvent handles; when HSingApplication.ready is set, event 6605 is then posted.
        EventBus.getInstance().register(this, eventList, new int[]{204, 207});
        if (HSingApplication.ready) {
            EventBus.getInstance().post(new EventBus.EventMessage(6605));
        }
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        if (null != adapter) {
            adapter.release();
            adapter = null;
        }
    }

    private void setupViews() {
        recordList = findViewById(R.id.activity_local_record_rv);
        recordList.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recordList.setLayoutManager(manager);
        noDataView = findViewById(R.id.activity_local_no_record);
        adapter = new LocalRecordAdapter(this, records);
        recordList.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadRecords();
    }

    /**
     * Marks each stored song with view type 102 and leaves out those with isUpLoad == 1. A song
     * with isUpLoad == 2 keeps its place with HSingApplication.activeCount as progress only if its
     * timeSpan equals HSingApplication.lastActiveTime; otherwise it is reset to 0 and saved. If
     * every stored song is already uploaded, the empty view is shown.
     */
    public void loadRecords() {//加载录音数据
        ArrayList<MySong> localLists = new ArrayList<>();
        storedSongs = MySongStore.getInstance(this).getAllSongs();
        if (storedSongs != null && storedSongs.size() != 0) {
            noDataView.hide();
            //分离出未上传和已上传的数据
            ArrayList<MySong> unUploadList = new ArrayList<>();
            ArrayList<MySong> uploadList = new ArrayList<>();
            for (int i = 0; i < storedSongs.size(); i++) {
                MySong s = storedSongs.get(i);
                s.viewType = 102;
                if (s.isUpLoad == 1) {
                    uploadList.add(s);
                } else {
                    if (s.isUpLoad == 2) {
                        if (HSingApplication.lastActiveTime == s.timeSpan) {
                            s.progress = HSingApplication.activeCount;
                        } else {
                            s.isUpLoad = 0;
                            MySongStore.getInstance(HSingApplication.getInstance()).updateSong(s);//重置为未上传状态
                        }
                    }
                    unUploadList.add(s);
                }
            }
            localLists.addAll(unUploadList);
            records.clear();
            records.addAll(localLists);
            if (records.isEmpty()) {
                noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.record_no_data));
                noDataView.showNoData();
            } else {
                noDataView.hide();
            }
            adapter.notifyDataSetChanged();
        } else {//no stored data
            records.clear();
            records.addAll(localLists);
            adapter.notifyDataSetChanged();
            noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.record_no_data));
            noDataView.showNoData();
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage event) {
        // Returns early once onDestroy has released the adapter.
        if (null == adapter) return;
        switch (event.code) {
            case 204:
                MySong song = (MySong) event.attachment;
                // On success the matching row is removed, and remove(null) does nothing when no
                // row matches. On failure the row's isUpLoad goes back to 0.
                if (event.success) {
                    MySong target = null;
                    for (MySong s : records) {
                        if (s.timeSpan == song.timeSpan) {
                            target = s;
                            break;
                        }
                    }
                    records.remove(target);
                    if (records.isEmpty()) {
                        noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.record_no_data));
                        noDataView.showNoData();
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    for (MySong s : records) {
                        if (s.timeSpan == song.timeSpan) {
                            s.isUpLoad = 0;
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 207:
                // data is a fraction that is turned into a percent and capped only from above.
                // For example, 0.537 becomes 53, and 1.02 becomes 100.
                float result = (float) event.data;
                int progress = (int) (result * 100);
                if (progress > 100) {
                    progress = 100;
                }
                // Only the first record with the same timeSpan gets the new progress.
                MySong target = (MySong) event.attachment;
                for (MySong s : records) {
                    if (s.timeSpan == target.timeSpan) {
                        s.uploadProgress = progress;
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        // Playback is stopped whenever the screen leaves view, not just when it is destroyed.
        if (null != adapter) {
            adapter.stopPlayback(false);
        }
        super.onStop();
    }
}
