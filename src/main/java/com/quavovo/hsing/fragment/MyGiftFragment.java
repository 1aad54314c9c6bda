/*
 * Shows gifts in a three-column grid and toggles a no-data view between empty, offline and hidden.
 * initViews, run from onActivityCreated, creates the list and adapter, and updateGifts refills
 * that same list but is ignored until then. setGameGift picks which empty text is used and should
 * come before the view is built.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.GameGiftActivity;
import com.quavovo.hsing.activity.MyGiftActivity;
import com.quavovo.hsing.adapter.GiftAdapter;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

/**
 * 我的礼物fragment
 */
public class MyGiftFragment extends Fragment {

	/**
	 * Shared with giftAdapter, so it is refilled in place and never replaced.
	 */
	private ArrayList<FriendsSongMenuGiftItem> gifts;
	private GridView gridView;
	private GiftAdapter giftAdapter;
	private boolean gameGift = false;
	private NoDataView2 noDataView;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_work_gift, container, false);
	}
	
	private void initViews() {
		gifts = new ArrayList<FriendsSongMenuGiftItem>();
		giftAdapter = new GiftAdapter(getActivity(), gifts);
		
		gridView = (GridView) getView().findViewById(R.id.gridview);
		gridView.setNumColumns(3);
		gridView.setVerticalSpacing(ScreenUtils.dipToPx(HSingApplication.getInstance(), 1.0f));
		gridView.setHorizontalSpacing(ScreenUtils.dipToPx(HSingApplication.getInstance(), 1.0f));
		gridView.setAdapter(giftAdapter);
		
		noDataView = (NoDataView2) getView().findViewById(R.id.nodata);
		
		if(gameGift){
			noDataView.setNoDataText(R.string.not_receive_game_gifts);
		}else{
			noDataView.setNoDataText(R.string.not_receive_gifts);
		}
		noDataView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the view and hands the retry to the host; only the two gift activities get
				// a call.
				noDataView.hide();
				refreshFromActivity();
			}
		});

		// The list is still empty here, so being offline always swaps in the network tip and the
		// load-fail state.
		if ( !NetworkMonitor.isNetworkConnected() ) {
			if (gifts == null || gifts.size() == 0) {
				noDataView.setNoDataText(R.string.net_is_invalid_tip);
				noDataView.showLoadFail();
			}
		}
	}
	
	public void refreshFromActivity(){
		if( getActivity() instanceof MyGiftActivity ){
			((MyGiftActivity)getActivity()).isActivityAlive();
		}else if(getActivity() instanceof GameGiftActivity){
			((GameGiftActivity)getActivity()).isActivityAlive();
		}
	}
	
	public void setGameGift(boolean gameGift){
		this.gameGift = gameGift;
	}
	
	public void updateGifts(ArrayList<FriendsSongMenuGiftItem> _gifts){
		// Both are null before initViews, so early updates are dropped, not queued; _gifts must be
		// non-null for addAll.
		if (gifts == null || giftAdapter == null)
			return;
		gifts.clear();
		gifts.addAll(_gifts);
		// An empty list shows the matching no-data text and any item hides the view; the adapter
		// is notified either way.
		if( gifts.isEmpty() ){
			if(gameGift){
				noDataView.setNoDataText(R.string.not_receive_game_gifts);
			}else{
				noDataView.setNoDataText(R.string.not_receive_gifts);
			}
			noDataView.showNoData();
		}else{
			noDataView.hide();
		}
		giftAdapter.notifyDataSetChanged();
	}
}
