/*
 * Extends BaseSongGridFragment for the recommendation page: it reports an analytics event on item
 * clicks, page entry and page exit, and loads the recommendation list once with load-more turned
 * off.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.Analytics;

public class RecommendFragment2 extends BaseSongGridFragment {

    @Override
    public void onChildClick(View view, int position) {
        super.onChildClick(view, position);
        Analytics.reportTypedEvent("home_recommned_new_detail", "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter.setHasMore(false);
        loadRecommendData();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The event ids are set, and the same two codes registered, before the layout is inflated.
        setEventIds(503, 504);
        EventBus.getInstance().register(this, new int[]{503, 504});
        return inflater.inflate(R.layout.fragment_recommend, container, false);
    }

    @Override
    protected void reportPageIn() {
        Analytics.reportTypedEvent("home_recommned_new_access", "");
    }

    @Override
    protected void reportPageOut() {
        Analytics.reportTypedEvent("home_recommned_new_out", "");
    }

}
