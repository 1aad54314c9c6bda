/*
 * A song grid page that reports analytics events when it is entered, when it is left and when an
 * item is clicked, and that listens for event ids 509 and 510.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.Analytics;

public class RecommendFragment4 extends BaseSongGridFragment {

	@Override
	protected void reportPageIn(){
		Analytics.reportTypedEvent("home_rank_chs_access", "");
//		页面访问
		Analytics.reportEvent(100043);
	}

	@Override
	protected void reportPageOut() {
		Analytics.reportEvent(100044);
	}
	
	@Override
	public void onChildClick(View view, int position) {
		super.onChildClick(view, position);
		Analytics.reportTypedEvent("home_rank_chs_detail", "");
		Analytics.reportEvent(100045);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set after super.onActivityCreated, so this value of 1 replaces any pageIndex set there.
		pageIndex = 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same ids go to setEventIds and to the EventBus registration, so the two lists must
		// change together.
		setEventIds(509, 510);
		EventBus.getInstance().register(this, new int[]{509, 510});
		return inflater.inflate(R.layout.fragment_recommend, container, false);
	}

	
}
