/*
 * Lists locally stored songs for one source type in a vertical RecyclerView and lets the user
 * delete them through a confirm dialog. The type comes from the "extra_from_type" argument: 5
 * loads background-music songs, 4 and 5 use adapter mode 11, and every other value loads non-BGM
 * songs with mode 8. onActivityCreated runs initViews, setupRecycler and loadSongs in that order,
 * and loadSongs runs again each time the page becomes visible. songs is the list the adapter draws
 * from, so each change is made to it in place and followed by a notify.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.SongDao;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.Song;
import com.quavovo.hsing.ui.recorded.SongListAdapter;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.SongDownloadManager;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.LoadingTextView;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 我的歌曲fragment
 *
 */
public class OrderSongFragment extends LazyFragment implements ItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Stays 0 when no arguments are given, which falls into the plain order-song case.
	 */
	private int fromType;

	private RecyclerView recyclerView;
	private SongListAdapter songAdapter;
	private ArrayList<Song> songs;
	private NoDataView2 noDataView;
	private LoadingTextView loadingView;

	/**
	 * 更新empty view
	 */
	private void updateEmptyView() {
		// Relies on songs already existing, which setupRecycler provides.
		if (noDataView == null)
			return;
		if (songs.size() <= 0) {
			noDataView.showNoData();
		} else {
			noDataView.setVisibility(View.GONE);
		}
	}

	/**
	 * 初始化控件
	 */
	public void initViews() {
		recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
		noDataView = (NoDataView2) getView().findViewById(R.id.noDataView);
		int noDataTip;
		if (fromType == 4)
			noDataTip = R.string.no_accompany;
		else if (fromType == 5)
			noDataTip = R.string.no_bgm;
		else
			noDataTip = R.string.no_order_song;
		noDataView.setNoDataText(ResourceManager.getInstance().getString(noDataTip));
		loadingView = (LoadingTextView) getView().findViewById(R.id.loading_text);
		loadingView.setImageSrc(R.drawable.loading);
	}

	/**
	 * 加载本地歌曲，并删除无效记录
	 */
	public void loadSongs() {
		if (loadingView != null) {
			loadingView.show();
		}

		// Cleans the stored list before showing it. Songs of type 1 are dropped, and songs in
		// download state 2 are kept only if the download manager still lists them as pending, in
		// which case they take its progress. Example: A (type 1), B (state 2, pending), C (state
		// 2, not pending), D (other state) leaves B with fresh progress and D; A and C are then
		// deleted from the database.
		ArrayList<Song> margeSongs = SongDownloadManager.getInstance().getPendingSongs();
		ArrayList<Song> tmpSongs = SongDao.getInstance(HSingApplication.getInstance()).getSongsByBgm(fromType == 5);
		ArrayList<Song> removeSongs = new ArrayList<Song>();
		int length = tmpSongs.size();
		for (int i = 0; i < length; i++) {
			Song song = tmpSongs.get(i);
			if (song.getSongType() == 1) {
				removeSongs.add(song);
			} else {
				if (song.getDownloadState() == 2) {
					int length1 = margeSongs.size();
					boolean flag = false;
					for (int j = 0; j < length1; j++) {
						Song song2 = margeSongs.get(j);
						// Matched by song id; the inner loop stops at the first hit.
						if (song2.getSongId() == song.getSongId()) {
							flag = true;
							song.setDownloadProgress(song2.getDownloadProgress());
							break;
						}
					}
					if (!flag)
						removeSongs.add(song);
				}
			}
		}

		tmpSongs.removeAll(removeSongs);

		int deleteLength = removeSongs.size();

		// Each dropped entry is also deleted by id and owner uid, so it is not loaded again.
		for (int i = 0; i < deleteLength; i++) {
			SongDao.getInstance(HSingApplication.getInstance()).deleteSong(removeSongs.get(i).getSongId(),removeSongs.get(i).getBelongUid());
		}

		// Guarded because setupRecycler creates songs; the list is refilled in place for the
		// adapter.
		if (songs != null) {
			songs.clear();
			songs.addAll(tmpSongs);
		}

		if (songAdapter != null) {
			songAdapter.notifyDataSetChanged();
		}
		updateEmptyView();
		if (loadingView != null) {
			loadingView.hide();
		}
	}

	/**
	 * 设置recycler，绑定数据，设置监听器等
	 */
	public void setupRecycler() {
		songs = new ArrayList<Song>();
		// Types 4 and 5 use adapter mode 11, all others mode 8; both get the long-press delete
		// listener and edit mode.
		if ((fromType != 4) && (fromType != 5)) {
			songAdapter = new SongListAdapter(getActivity(), songs, 8);
			songAdapter.setOnItemLongClickListener(this);
		} else {
			songAdapter = new SongListAdapter(getActivity(), songs, 11);
			songAdapter.setOnItemLongClickListener(this);
		}
		songAdapter.setEditable(true);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(null);
		recyclerView.setAdapter(songAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			fromType = bundle.getInt("extra_from_type", 0);
		}
		
		initViews();
		setupRecycler();
		loadSongs();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return (LayoutInflater.from(getActivity())).inflate(
				R.layout.fragment_order_song, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		songAdapter.clear();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// Returns true so the long press is consumed after opening the delete dialog.
		showDeleteDialog(songs.get(position));

		return true;
	}

	@Override
	protected void onVisibleChanged(boolean isVisible) {
		if (isVisible) {
			loadSongs();
		}

	}

	/**
	 * 歌曲可能的操作事件
	 */
	@Override
	public void onItemClick(int id, int position) {
		Song song = songs.get(position);
		// Only a tap on the row's total_rlayout view opens the delete dialog; other ids are
		// ignored.
		if (id == R.id.total_rlayout) {
			showDeleteDialog(song);
		}
	}
	
	/**
	 * 删除歌曲提示
	 * @param song
	 */
	public void showDeleteDialog(final Song song){
		ConfirmDialog dialog = new ConfirmDialog(getActivity());
		dialog.setGravity(Gravity.CENTER);
		// Formatted with Locale.US so the song name fills the string's placeholder without
		// locale-specific formatting.
		dialog.setMessage(String.format(Locale.US,ResourceManager.getInstance().getString(
				R.string.delete_song_name_s),
				song.getSongName()));
		dialog.setNegativeButton(ResourceManager.getInstance().getString(
				R.string.cancel), new ItemSelectListener() {

			@Override
			public void onItemSelected(DialogHandle handle, int which) {
				handle.cancel();
			}
		});

		dialog.setPositiveButton(ResourceManager.getInstance().getString(
				R.string.ok), new ItemSelectListener() {

			@Override
			public void onItemSelected(DialogHandle handle, int which) {
				int deleteCount = SongDao.getInstance(
						getActivity()).deleteSong(song.getSongId(),song.getBelongUid());
				// A count above 0 means a row was removed; only then are the download cancelled,
				// the song file and its .hsing file deleted, and event 6102 posted with the song
				// id and song for other listeners.
				if (deleteCount > 0) {
					SongDownloadManager.getInstance().cancelDownload(
							song);
					FileUtils.deleteFile(ApiConfig.rootPath + song.getSongId());
					FileUtils.deleteFile(ApiConfig.rootPath + song.getSongId()
							+ ".hsing");
					ToastUtils.showTextRes(getActivity(),
							R.string.delete_success);
					
					EventBus.EventMessage msg = new EventBus.EventMessage(6102);
					msg.payloadH = song.getSongId();
					msg.data = song;
					EventBus.getInstance().post(msg);
					
				} else {
					ToastUtils.showTextRes(getActivity(),
							R.string.delete_fail);
				}
				// The song leaves the visible list even when the database delete failed.
				songs.remove(song);
				updateEmptyView();
				songAdapter.notifyDataSetChanged();
				handle.cancel();
			}
		});
		
		dialog.show();
	}
}
