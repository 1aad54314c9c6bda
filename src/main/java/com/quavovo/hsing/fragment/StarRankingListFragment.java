/*
 * A non-scrolling list of star rankings that loads when it becomes visible while empty.
 * setArguments reads type and ranking. Type 1 fetches the star rank and listens for event 6609,
 * and any other type fetches the room contribution rank and listens for 6610. onEvent hands
 * results to handleRankingEvent, which replaces the list and toggles the no-data view.
 */
package com.quavovo.hsing.fragment;

import JNI.pack.KRoomJNI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.StarRankingAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.StarRanking;
import com.quavovo.hsing.utils.RedEnvelopeManager;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

public class StarRankingListFragment extends LazyFragment implements EventBus.EventSubscriber {

	private ArrayList<StarRanking> rankings;
	/**
	 * type picks the request and the event code, and ranking is passed to the request and must
	 * match each result's payloadH.
	 */
	private int type;
	private int ranking;
	private StarRankingAdapter rankingAdapter;
	private RecyclerView recyclerView;
	private NoDataView2 noDataView;

	private void initRecycler(){
		noDataView = (NoDataView2) getView().findViewById(R.id.no_data);
		noDataView.setNoDataText(R.string.rank_no_people);
		noDataView.showNoDataCompact();
		rankings = new ArrayList<StarRanking>();
		rankingAdapter = new StarRankingAdapter(rankings, type);
		rankingAdapter.setFooterEnabled(true);
		recyclerView = (RecyclerView) getView().findViewById(R.id.star_ranking_rv);
		recyclerView.setAdapter(rankingAdapter);
		recyclerView.setFocusable(false);
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(null);

		//不可滚动
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()){
			@Override
			public boolean canScrollVertically() {
				return false;
			}
		};
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
	}
	
	private void requestRanking(){
		if (type == 1) {
			RedEnvelopeManager.getInstance().fetchStarRank(ranking);
		}else {
			RedEnvelopeManager.getInstance().fetchStarContriRank(ranking, KRoomJNI.fetchKRoomInfo().getRoomId());
		}
	}
	
	private void handleRankingEvent(EventBus.EventMessage event) {
		// This local type shadows the field and holds the ranking key from the event, so results
		// for any other ranking are dropped.
		int type = (Integer) event.payloadH;
		if (type != ranking) return;
		if (event.handleError()) return;
		// On failure the list keeps its old rows; on success it is replaced whole, and an empty
		// result shows the no-data view again.
		if (event.success) {
			ArrayList<StarRanking> result = (ArrayList<StarRanking>) event.data;
			rankings.clear();
			rankings.addAll(result);
			rankingAdapter.notifyDataSetChanged();
			if (rankings.isEmpty()) {
				noDataView.showNoDataCompact();
			}else {
				noDataView.hide();
			}
		}
	}
	
	
	@Override
	public void onEvent(EventBus.EventMessage event) {
		switch (event.code) {
		case 6609:
		case 6610:
			handleRankingEvent(event);
			break;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setArguments must have set type before this runs, because type picks the single event
		// code that gets registered.
		int event = 6609;
		if (type != 1) {
			event = 6610;
		}
		EventBus.getInstance().register(this, new int[]{event});
		initRecycler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_star_ranking, container, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().unregister(this);
	}
	
	@Override
	protected void onVisibleChanged(boolean isVisible) {
		// Fetches only while the list is empty, so returning to a loaded page does not fetch
		// again, while an empty result fetches again the next time the page is shown.
		if (isVisible && rankings.isEmpty()) {
			requestRanking();
		}
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		type = args.getInt("type");
		ranking = args.getInt("ranking");
	}

}
