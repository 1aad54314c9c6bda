/*
 * Lists locally downloaded songs read from SongDao with getSongsByBgm(false), with paging off, and
 * lets the user delete one by long press. The list is queried once in onActivityCreated and again
 * on every onStart. refreshSongs updates it in place, so the songs field keeps the instance given
 * to the adapter. Deletion runs through a reused ConfirmDialog: it removes the database row and
 * the song's files, posts EventBus code 10102 with the song id, and reloads the list from the
 * database. The empty view and the list are shown alternately depending on whether any songs
 * remain.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.ui.recorded.SongListAdapter;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

public class DownloadedFragment extends Fragment implements AdapterView.OnItemLongClickListener {

    private RecyclerView recyclerView;

    private SongListAdapter adapter;

    private NoDataView2 noDataView;

    private ArrayList<Song> songs;

    /**
     * Created on the first delete request and kept for reuse; dismissed and released in onDestroy.
     */
    private ConfirmDialog deleteDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_downloaded, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list handed to the adapter here is the same instance that refreshSongs later clears
        // and refills.
        songs = SongDao.getInstance(getContext()).getSongsByBgm(false);
        adapter = new SongListAdapter(getActivity(), songs, 4);
        adapter.setOnItemLongClickListener(this);
        // Downloaded songs arrive as one complete list, so load-more is off.
        adapter.setHasMore(false);
        // initViews must run before updateEmptyView, which uses the views that initViews looks up.
        initViews();
        updateEmptyView();
    }

    /**
     * init ui
     */
    private void initViews() {
        recyclerView = (RecyclerView)getView().findViewById(R.id.fragment_group_list_listview);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        noDataView = (NoDataView2) getView().findViewById(R.id.fragment_nodata);
        noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.nodata_downloaded));
        // Starts with the list visible; updateEmptyView or onStart switch to the empty view when
        // there are no songs.
        noDataView.hide();
        recyclerView.setVisibility(View.VISIBLE);

    }

    private void updateEmptyView() {
        // Only switches to the empty view and never brings the list back; onStart handles both
        // directions.
        if (songs == null || songs.size() == 0) {
            noDataView.showNoData();
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void refreshSongs(ArrayList<Song> songList) {
        // A null result leaves the current list unchanged; otherwise the contents are replaced in
        // place rather than the field being reassigned.
        if (songList != null) {
            songs.clear();
            songs.addAll(songList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        if (adapter != null) {
            adapter.clear();
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // position is used directly as an index into songs.
        Song song = songs.get(position);
        showDeleteDialog(song);
        return true;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the database each time the fragment starts, so songs downloaded or deleted
        // elsewhere show up, then picks between the list and the empty view.
        refreshSongs(SongDao.getInstance(getContext()).getSongsByBgm(false));
        if (songs == null || songs.size() == 0) {
            // The null check skips the view switch if initViews has not yet set up the views.
            if (noDataView != null) {
                noDataView.showNoData();
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            if (noDataView != null) {
                noDataView.hide();
                recyclerView.setVisibility(View.VISIBLE);
            }

        }
    }

    private void showDeleteDialog(final Song song) {


        // The dialog and its negative button are built once; the positive button is set again on
        // every call because its listener captures the song to delete.
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog(getContext());
            deleteDialog.setGravity(Gravity.CENTER);
            deleteDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip));
            deleteDialog.setMessage(ResourceManager.getInstance().getString(R.string.delete_song_tip));
            deleteDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int itemId) {
                    dialog.cancel();
                }
            });
        }
        deleteDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int itemId) {
                // Removes the database row for this song and the current user id, then three
                // files: one at rootPath plus the id, the audio file from getSongPath, and the
                // lyric mark file in the data directory.
                SongDao.getInstance(getContext()).deleteSong(song.getSongId(), HSingApplication.getInstance().getUid());
                FileUtils.deleteFile(ApiConfig.rootPath + song.getSongId());
                FileUtils.deleteFile(getSongPath(song));
                FileUtils.deleteFile(FileUtils.getDataDir() + "/lyric_mark_" + song.getSongId());
                // The event is posted only when a matching song is found in memory; break stops
                // the loop right after the removal, so the shrunk list is never indexed with the
                // stale size.
                for (int i = 0, size = songs.size(); i < size; ++i) {
                    Song song1 = songs.get(i);
                    if (song1.getSongId() == song.getSongId()) {
                        songs.remove(i);
                        EventBus.EventMessage msg = new EventBus.EventMessage(10102);
                        msg.payload = song.getSongId();
                        EventBus.getInstance().post(msg);
                        break;
                    }
                }
                if (songs.size() == 0) {
                    noDataView.showNoData();
                    recyclerView.setVisibility(View.GONE);
                }
                // The list is reloaded from the database afterwards, so what is shown matches the
                // stored rows.
                ArrayList<Song> songList = SongDao.getInstance(getContext()).getSongsByBgm(false);
                refreshSongs(songList);
                dialog.cancel();
            }
        });
        deleteDialog.show();
    }


    public String getSongPath(Song song) {

        // Songs with an original track use an "orig_" prefix: song 42 maps to rootPath +
        // "orig_42.hsing" with one and to rootPath + "42.hsing" without.
        if (song.hasOrig()) {
            return ApiConfig.rootPath + "orig_" + song.getSongId() + ".hsing";
        } else {
            return ApiConfig.rootPath + song.getSongId() + ".hsing";
        }
    }
}
