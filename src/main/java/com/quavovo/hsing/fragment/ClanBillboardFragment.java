/*
 * Shows a paged clan ranking list whose query is picked by tabType: 0 asks FamilyApi for the sign
 * rank, 1 for rich members and 2 for hot members. Replies come back on EventBus under the code
 * registered in onActivityCreated, and each reply's page is appended to billboardItems, which the
 * adapter shares. setArguments has to run before onActivityCreated, because tabType picks both the
 * registered code and the query. initViews has to run before any loadData, since loading reads
 * loadingView and billboardItems. When the current user belongs to the clan, a pinned row above
 * the list shows the reply's own rank item.
 */
package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.ClanBillboardAdapter2;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.model.ClanBillboardItem;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.LoadingDialogView;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

public class ClanBillboardFragment extends BaseFragment implements View.OnClickListener, LoadMoreListener,
        EventBus.EventSubscriber {

    /**
     * Only 0, 1 and 2 are handled; any other value registers no event code and sends no query.
     */
    private int tabType = 0;
    private Clan clan;
    /**
     * Sent with the rich and hot queries, and compared with a reply's arg so that only replies for
     * this period are kept.
     */
    private String detailType = "week";
    private NoDataView2 noDataView;
    private RecyclerView recyclerView;
    private LoadingDialogView loadingView;
    private ArrayList<ClanBillboardItem> billboardItems;
    private ClanBillboardAdapter2 billboardAdapter;
    /**
     * Holder built over the pinned layout outside the RecyclerView, so it is bound by hand and
     * never recycled.
     */
    private ClanBillboardAdapter2.RankViewHolder billboardHolder;
    private View dividerLine;
    private RelativeLayout billboardLayout;

    private void initViews() {
        loadingView = (LoadingDialogView) getView().findViewById(R.id.loading_view);
        noDataView = (NoDataView2) getView().findViewById(R.id.no_data_view);
        noDataView.setOnClickListener(this);

        billboardItems = new ArrayList<>();
        // The adapter is given billboardItems itself, so later addAll calls show up once
        // notifyDataSetChanged runs.
        billboardAdapter = new ClanBillboardAdapter2(tabType, billboardItems);
        billboardAdapter.setLoadMoreListener(this);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(billboardAdapter);

        dividerLine = getView().findViewById(R.id.divide_line);
        dividerLine.setVisibility(View.GONE);

        billboardLayout = (RelativeLayout) getView().findViewById(R.id.item_clan_billboard);
        billboardLayout.setVisibility(View.GONE);
        billboardHolder = billboardAdapter.createViewHolder(billboardLayout);
    }

    private void loadData() {
        loadingView.show();
        switch (tabType) {
            case 0:
                // The offset is the number of rows already held and the page size is 20, so after
                // two full pages the next request starts at 40.
                FamilyApi.getInstance().loadSignRank(clan.fid, billboardItems.size(), 20);
                break;
            case 1:
                FamilyApi.getInstance().loadRichFamilyMembers(clan.fid,
                        billboardItems.size(), detailType, 20);
                break;
            case 2:
                FamilyApi.getInstance().loadHotFamilyMembers(clan.fid,
                        billboardItems.size(), detailType,
                        20);
                break;
        }
    }

    private void handleBillboardEvent(EventBus.EventMessage eventMessage) {
        loadingView.hide();
        if (eventMessage.success) {
            int resultSize = 0;
            ArrayList<ClanBillboardItem> item = (ArrayList<ClanBillboardItem>) eventMessage.extra;
            if (item != null) {
                resultSize = item.size();
                billboardItems.addAll(item);
            }

            billboardAdapter.notifyDataSetChanged();
            // A page shorter than 20 ends paging; for example 13 rows gives hasMore false. A full
            // page of exactly 20 leaves paging on, so the next request may return nothing.
            billboardAdapter.setHasMore(resultSize >= 20);

            // Only members see the pinned row; the reply's data field carries their own ranking
            // item.
            if (UserInfoManager.getInstance().getCurrentUser().isInClan(clan.fid)) {
                ClanBillboardItem billboardItem = (ClanBillboardItem) eventMessage.data;

                if (billboardItem != null) {
                    dividerLine.setVisibility(View.VISIBLE);
                    billboardLayout.setVisibility(View.VISIBLE);
                    billboardHolder.bindItem(billboardItem.rank, billboardItem);
                }
            }
        }

        // Runs on failure as well: rows already shown stay visible, and only an empty list picks
        // between the load-fail and the no-data view.
        if (billboardItems.size() != 0) {
            noDataView.hide();
        } else {
            if (eventMessage.netInvalid) {
                noDataView.showLoadFail();
            } else {
                noDataView.showNoData();
                noDataView.setNoDataText(R.string.rank_no_people);
            }
        }
    }

    @Override
    public void onEvent(EventBus.EventMessage eventMessage) {
        // Replies can arrive after the host is finishing or the fragment is detached; they are
        // dropped so that no detached views are touched.
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return;
        }
        // handleError runs on every reply before dispatch, whatever its code.
        eventMessage.handleError();
        switch (eventMessage.code) {
            // Code 6815 is taken as is, while 6817 and 6818 replies are used only when arg
            // equals this fragment's detailType.
            case 6815:
                handleBillboardEvent(eventMessage);
                break;
            case 6817:
            case 6818:
                if (detailType.equals(eventMessage.arg)) {
                    handleBillboardEvent(eventMessage);
                }
                break;
        }
    }

    @Override
    public void onLoadMore() {
        loadData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        switch (tabType) {
            case 0:
                EventBus.getInstance().register(this, new int[]{6815});
                break;
            case 1:
                EventBus.getInstance().register(this, new int[]{6817});
                break;
            case 2:
                EventBus.getInstance().register(this, new int[]{6818});
                break;
        }
        initViews();
        // Only the tab that is visible loads at once; the other tabs load later through
        // setUserVisibleHint.
        if (getUserVisibleHint()) {
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retries the current page only when the clicked view's id is no_data_root_layout.
            case R.id.no_data_root_layout:
                loadData();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clan_billboard, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register call in onActivityCreated, so the bus stops calling this fragment.
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        if (args != null) {
            clan = (Clan) args.getSerializable("extra_clan");
            // A missing key falls back to tab 0 and period "week"; clan has no default and is read
            // by every query.
            tabType = args.getInt("extra_tab_type", 0);
            detailType = args.getString("extra_detail_type", "week");
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // billboardItems is null until initViews has run, so a hint that arrives early loads
        // nothing. Requiring an empty list keeps a tab from refetching when the user comes back to
        // it.
        if (isVisibleToUser && billboardItems != null && billboardItems.size() == 0) {
            loadData();
        }
    }
}
