/*
 * Shows one reward history, chosen from the arguments as type 1 to 4, in a vertical list. Each
 * time the fragment becomes visible, it asks RankManager to load when it has no history yet or any
 * of the daily, weekly or monthly sections is empty. Results come back on EventBus code 6504 and
 * are matched to this fragment by the type in msg.extra. Registration happens in onActivityCreated
 * before initViews, and unregistering happens in onDestroy.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.RewardHistoryAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.RewardHistory;
import com.quavovo.hsing.utils.RankManager;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;

public class RankRewardHistoryFragment extends LazyFragment implements EventBus.EventSubscriber{
    private LoadingDialogView loadingView;
    private RecyclerView recyclerView;
    private NoDataView2 noDataView;
    private RewardHistoryAdapter adapter;

    /**
     * Derived in setArguments from the list category and the tab index; compared against msg.extra
     * on each result.
     */
    private int rewardType;
    private RewardHistory rewardHistory;

    private void initViews(){
        adapter = new RewardHistoryAdapter();
        recyclerView = getView().findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Item animations are turned off, so notifyDataSetChanged redraws at once.
        recyclerView.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        noDataView = getView().findViewById(R.id.no_data);
        noDataView.setNoDataText(HSingApplication.getResString(R.string.no_data));
        loadingView = getView().findViewById(R.id.loading_view);
    }

    private void requestDataIfEmpty(){
        // A history whose daily, weekly or monthly section is empty is requested again every time
        // the fragment becomes visible.
        if(rewardHistory == null || rewardHistory.mDaily.mItems.isEmpty() || rewardHistory.mWeekly.mItems.isEmpty()
                || rewardHistory.mMonthly.mItems.isEmpty()){
            loadingView.show();
            RankManager.getInstance().loadAwardHistory(rewardType);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        EventBus.getInstance().register(this, new int[]{6504});
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_rank_reward_history, container, false);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    @Override
    protected void onVisibleChanged(boolean visible){
        if(visible){
            requestDataIfEmpty();
        }
    }

    @Override
    public void setArguments(Bundle args){
        super.setArguments(args);
        // Example: type 1 with index 0 gives 1, and with any other index 2; any other type gives 3
        // or 4 the same way. A missing type counts as 1 and a missing index as 0.
        int category = args.getInt("type", 1);
        int countryType = args.getInt("index");
        // list type and tab index select one of the four reward history types
        if(category == 1){
            rewardType = countryType == 0 ? 1 : 2;
        } else {
            rewardType = countryType == 0 ? 3 : 4;
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage msg){
        // Skips results that arrive while the activity is finishing or the fragment is detached,
        // since views would be touched.
        if(getActivity() == null || (getActivity().isFinishing() || isDetached()))
            return;

        switch(msg.code){
            case 6504:
                // Other fragments listen on the same code, so only the reply for this fragment's
                // type is used.
                int type = (int) msg.extra;
                if(type != rewardType)
                    return;
                loadingView.hide();

                // On failure the message handles its own error, and the data it carries is still
                // passed to the adapter below.
                if(!msg.success){
                    msg.handleError();
                }
                rewardHistory = (RewardHistory) msg.data;
                adapter.setRewardHistory(rewardHistory);
                adapter.notifyDataSetChanged();

                // The no-data view appears only when all three sections are empty together.
                int count = rewardHistory.mMonthly.mItems.size()
                        + rewardHistory.mWeekly.mItems.size() + rewardHistory.mDaily.mItems.size();
                if(count == 0){
                    noDataView.showNoData();
                } else {
                    noDataView.hide();
                }
                break;
        }

    }
}
