/*
 * Sets up the shared song grid for one ranking view: it registers for events 519 and 520 when the
 * view is created, starts paging at 1 once the activity exists, and adds analytics reports for
 * item clicks and for entering and leaving the page.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.cwj.hsing.R;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.utils.Analytics;

public class HomeRankMvFragment extends BaseSongGridFragment {

    @Override
    public void onChildClick(View v, int position) {
        super.onChildClick(v, position);
        Analytics.reportTypedEvent("home_rank_mv_detail", "");
        Analytics.reportEvent(100042);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set after the base setup runs.
        pageIndex = 1;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The same two codes go to setEventIds and to the EventBus registration.
        setEventIds(519, 520);
        EventBus.getInstance().register(this, new int[]{519, 520});
        return inflater.inflate(R.layout.fragment_recommend, container, false);
    }

    @Override
    protected void reportPageIn() {
        Analytics.reportTypedEvent("home_rank_mv_access", "");
        Analytics.reportEvent(100040);
    }

    @Override
    protected void reportPageOut() {
        Analytics.reportEvent(100041);
    }
}
