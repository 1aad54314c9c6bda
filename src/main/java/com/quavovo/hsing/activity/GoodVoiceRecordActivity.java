/*
 * Shows the current user's competition songs in a paged list, fetched through the shared
 * GoodVoiceManager singleton. onCreate registers this activity as a listener and then sends the
 * first request, so the asynchronous onMySongList reply has somewhere to go; onDestroy unregisters
 * it. Each successful reply adds a page to songItems, the list the adapter was built with, and
 * moves offset on by 20, so a later load-more request asks for the following page. Tapping an
 * item's top layout opens FriendsSongActivity with the ids of every listed song and the tapped
 * position. The other listener callbacks are left empty.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.GoodVoiceCompetitionAdapter;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.OnLoadMoreListener;
import com.quavovo.hsing.model.GoodVoicePastRankItem;
import com.quavovo.hsing.model.GoodVoiceRankItem;
import com.quavovo.hsing.model.GoodVoiceSongItem;
import com.quavovo.hsing.model.RecomModule;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.GoodVoiceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

public class GoodVoiceRecordActivity extends BasicActivity implements ItemClickListener,
								OnLoadMoreListener, GoodVoiceManager.GoodVoiceListener {
	
	private RecyclerView recyclerView;
	private GoodVoiceCompetitionAdapter adapter;
	/**
	 * Created once in initView and handed to the adapter. onMySongList clears and fills this same
	 * list in place and then notifies the adapter.
	 */
	private ArrayList<GoodVoiceSongItem> songItems;
	private NoDataView2 noDataView;
	// Paging offset; each page holds 20 songs
	private int offset = 0;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_good_voice_record);
		ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.my_play_record, backListener);
		// Registration comes before loadData so the reply to the first request is delivered here.
		GoodVoiceManager.getInstance().addListener(this);
		initView();
		loadData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GoodVoiceManager.getInstance().removeListener(this);
		if (songItems != null) {
			songItems.clear();
			songItems = null;
		}
	}

	private void initView() {
		songItems = new ArrayList<GoodVoiceSongItem>();
		adapter = new GoodVoiceCompetitionAdapter(songItems, this, this);
		recyclerView = (RecyclerView) findViewById(R.id.rcl_view);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
		
		noDataView = (NoDataView2) findViewById(R.id.no_data_view);
		noDataView.setNoDataText(R.string.no_works_in_competition);
	}

	private void loadData() {
		// Asks for 20 songs starting at offset. The first call runs with offset 0, so onMySongList
		// replaces the list instead of appending to it.
		GoodVoiceManager.getInstance().requestMySongList(1, offset, 20);
	}

	@Override
	public void onItemClick(int id, int position) {
		switch (id) {
		case R.id.list_item_good_voice_competition_applyed_top_layout:
			// This local list hides the field; this.songItems still refers to the
			// GoodVoiceSongItem list behind the adapter.
			ArrayList<SongFriendsCircleItem> songItems = new ArrayList<SongFriendsCircleItem>();
			for(GoodVoiceSongItem item : this.songItems){
				songItems.add(item.mSongItem);
			}
			
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (int i = 0; i < songItems.size(); i++) {
				ids.add(songItems.get(i).mSong.SongId);
			}
			// The target gets every song id in list order, and the tapped index into that same
			// order.
			Intent intent = new Intent(this, FriendsSongActivity.class);
			intent.putExtra("extra_ids", ids);
			intent.putExtra("extra_position", position);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onLoadMore(int position) {
		// The position argument is ignored. offset was already advanced by the last successful
		// reply, so this fetches the next 20 songs.
		GoodVoiceManager.getInstance().requestMySongList(1, offset, 20);
	}

	@Override
	public void onCurrentGameInfo(boolean isSuccess, int errorCode,
			String errorDesc, GoodVoicePastRankItem gameInfo) {
		
	}

	@Override
	public void onIntResult(boolean isSuccess, int errorCode, String errorDesc,
			int result) {
		
	}

	@Override
	public void onGameRankList(boolean isSuccess, int errorCode,
			String errorDesc, GoodVoicePastRankItem gameInfo,
			ArrayList<GoodVoiceRankItem> rankItem, int rankType) {
		
	}

	@Override
	public void onMyRateResult(boolean isSuccess, int errorCode,
			String errorDesc, int result, int songId) {
		
	}

	@Override
	public void onSongFriendsItem(boolean isSuccess, int errorCode,
			String errorDesc, SongFriendsCircleItem item) {
		
	}

	@Override
	public void onGameList(boolean isSuccess, int errorCode, String errorDesc,
			ArrayList<RecomModule> listItems, GoodVoicePastRankItem gameInfo) {
		
	}

	@Override
	public void onSimpleResult(boolean isSuccess, int errorCode,
			String errorDesc) {
		
	}

	@Override
	public void onMySongList(boolean isSuccess, int errorCode, String errorDesc,
			ArrayList<GoodVoiceSongItem> songItems, int rankType) {
		if(isSuccess){
			// Offset 0 marks the first page, so any items already shown are dropped before the new
			// ones are added.
			if (offset == 0) {
				this.songItems.clear();
			}
			this.songItems.addAll(songItems);
			adapter.notifyDataSetChanged();
			// Offset grows by 20 whatever the page size. For example, after two successful replies
			// it is 40 even if the second page held only 5 songs.
			offset += 20;
			// The empty view appears only when the whole list is empty, not when a single page
			// comes back empty.
			if (this.songItems.size() != 0) {
				noDataView.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
			} else {
				noDataView.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
			}
		}else {
			// A failed request swaps the empty-view text for the network tip and hides the list,
			// whatever was loaded before.
			noDataView.setNoDataText(R.string.net_is_invalid_tip);
			noDataView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSongRated(boolean isSuccess, int errorCode, String errorDesc,
			int result, int songId) {
		
	}
}
