/*
 * Shows three clan rankings side by side, each in its own RecyclerView whose adapter reads a list
 * held by this fragment. onActivityCreated registers for two event codes, builds the views and
 * lists, then asks FamilyApi for the rank page of the clan passed in through setArguments. When
 * the result event arrives, the loading dialog is dismissed and, on success, all three lists are
 * cleared and refilled from the event's data, extra and arg fields. The other event code just
 * sends a fresh request. Each "all" label opens ClanBillboardActivity on a matching tab, and
 * tapping a row opens that user's space.
 */
package com.quavovo.hsing.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.ClanBillboardActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.adapter.ClanBillboardAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ClanItemClickListener;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.model.ClanBillboardItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.DividerView;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

/**
 * 家族排行榜：铁粉榜、贡献榜、人气榜
 */
public class ClanBillboardFragment2 extends BaseFragment implements EventBus.EventSubscriber, View.OnClickListener, ClanItemClickListener {
	/**
	 * The three lists are the adapters' own backing lists. They are created once in the init
	 * methods and afterwards only cleared and refilled, never replaced, so the adapters keep
	 * seeing them.
	 */
	private RecyclerView ironRecyclerView, popularRecyclerView;
	private RecyclerView contributionRecyclerView;
	private ClanBillboardAdapter ironAdapter, popularAdapter;
	private ClanBillboardAdapter contributionAdapter;
	private ArrayList<ClanBillboardItem> ironList,  popularList;
	private ArrayList<ClanBillboardItem> contributionList;
	private DividerView ironDivider,  contributionDivider;
	private TextView ironTitleAll, popularTitleAll;
	private TextView contributionTitleAll;
	/**
	 * Created lazily on the first request and then reused. It is shown for each request and
	 * dismissed when a 6823 event arrives or the fragment is destroyed.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Set only in setArguments. It must be non-null by onActivityCreated, since
	 * requestClanBillboard reads its fid there and the "all" clicks pass it on.
	 */
	private Clan clan;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews must still run before requestClanBillboard, because the result handler clears
		// and fills the lists that initViews creates.
		EventBus.getInstance().register(this,
				new int[] {
				6823,
				6824
				});
		initViews();
		requestClanBillboard();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_clan_space_rank, container, false);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops events from reaching a destroyed fragment whose views are gone. The
		// dialog is dismissed so it isn't left showing over the activity.
		EventBus.getInstance().unregister(this);
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// args must be non-null and hold a Clan under "extra_clan"; this is the only place clan is
		// set.
		clan = (Clan) args.getSerializable("extra_clan");
	}

	@Override
	public void onEvent(EventBus.EventMessage event) {
		switch (event.code) {
		case 6823:
			// The dialog is dismissed whether or not the load succeeded. On failure the lists keep
			// whatever they showed before.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			if (event.success) {
				ironList.clear();
				contributionList.clear();
				popularList.clear();

				// data, extra and arg must each be a non-null ArrayList of ClanBillboardItem, and
				// they map in that order to the iron, contribution and popular lists.
				ArrayList<ClanBillboardItem> list = (ArrayList<ClanBillboardItem>) event.data;
				ironList.addAll(list);
				ironAdapter.notifyDataSetChanged();

				list = (ArrayList<ClanBillboardItem>) event.extra;
				contributionList.addAll(list);
				contributionAdapter.notifyDataSetChanged();

				list = (ArrayList<ClanBillboardItem>) event.arg;
				popularList.addAll(list);
				popularAdapter.notifyDataSetChanged();
			}
			break;
		case 6824:
			// This code carries no data. It only reloads all three rankings, which shows the
			// dialog again.
			requestClanBillboard();
			break;
		}
	}

	/**
	 * Needs getView(), so it runs from onActivityCreated, after onCreateView has inflated the
	 * layout.
	 */
	private void initViews() {
		((TextView) getView().findViewById(R.id.contri_title_tv)).setText(
				ResourceManager.getInstance().getString(R.string.clan_billboard_contribution_rank));
		((TextView) getView().findViewById(R.id.iron_title_tv)).setText(
				ResourceManager.getInstance().getString(R.string.clan_billboard_fans_rank));
		((TextView) getView().findViewById(R.id.popular_title_tv)).setText(
				ResourceManager.getInstance().getString(R.string.clan_billboard_popularity_rank));
		ironDivider = (DividerView) getView().findViewById(R.id.divider_view1);
		ironDivider.hideTopLine();
		contributionDivider = (DividerView) getView().findViewById(R.id.divider_view2);
		contributionDivider.hideBottomLine();
		ironRecyclerView = (RecyclerView) getView().findViewById(R.id.iron_rv);
		// Nested scrolling is turned off on all three lists, so they don't take part in nested
		// scrolling with an enclosing scrolling parent.
		ironRecyclerView.setNestedScrollingEnabled(false);
		contributionRecyclerView = (RecyclerView) getView().findViewById(R.id.contribution_rv);
		contributionRecyclerView.setNestedScrollingEnabled(false);
		popularRecyclerView = (RecyclerView) getView().findViewById(R.id.populartion_rv);
		popularRecyclerView.setNestedScrollingEnabled(false);

		ironTitleAll = (TextView) getView().findViewById(R.id.iron_title_all);
		ironTitleAll.setText(ResourceManager.getInstance().getString(R.string.all));
		contributionTitleAll = (TextView) getView().findViewById(R.id.contri_title_all);
		contributionTitleAll.setText(ResourceManager.getInstance().getString(R.string.all));
		popularTitleAll = (TextView) getView().findViewById(R.id.popular_title_all);
		popularTitleAll.setText(ResourceManager.getInstance().getString(R.string.all));
		ironTitleAll.setOnClickListener(this);
		contributionTitleAll.setOnClickListener(this);
		popularTitleAll.setOnClickListener(this);
		
		// These create the lists and adapters that onEvent later fills, so they must finish before
		// any result event is handled.
		initIronList();
		initContributionList();
		initPopularList();
	}

	private void initIronList() {
		ironRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		ironRecyclerView.setHasFixedSize(true);
		ironList = new ArrayList<ClanBillboardItem>();
		// The third argument (1 here, 2 and 3 for the other rankings) tells the adapter which
		// ranking it shows. The fragment itself receives item clicks.
		ironAdapter = new ClanBillboardAdapter(getActivity(), ironList, 1, this);
		ironRecyclerView.setAdapter(ironAdapter);
	}

	private void initContributionList() {
		// The grid has three columns. The span size lookup set at the end of this method decides
		// whether a position fills one column or the whole row.
		GridLayoutManager manager  = new GridLayoutManager(getActivity(), 3);
		contributionRecyclerView.setLayoutManager(manager);
		contributionRecyclerView.setHasFixedSize(true);
		//Divider
		contributionRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				// Items of view type 4 get no spacing; every other item gets a share of the gaps
				// between the three columns.
				if(parent.getLayoutManager().getItemViewType(view) != 4) {
					// Worked example: if dipToPx(3.0f) returns 9, totalSpace is 18. Column 0 gets
					// left 0 and right 12, column 1 gets 6 and 6, and column 2 gets 12 and 0.
					// Every cell gives up 12 px, so widths stay equal, the outer edges get no gap,
					// and each inner gap is 18 px.
					int totalSpace = ScreenUtils.dipToPx(3.0f) * 2;
					// The column is the adapter position modulo 3. This matches the grid column
					// only while every item spans one column.
					int column = parent.getChildAdapterPosition(view) % 3;
					outRect.left = column * totalSpace / 3;
					outRect.right = totalSpace - ((column + 1) * totalSpace / 3);
				}
			}
		});
		contributionList = new ArrayList<ClanBillboardItem>();
		contributionAdapter = new ClanBillboardAdapter(getActivity(), contributionList, 2, this);
		contributionRecyclerView.setAdapter(contributionAdapter);
		ContributionSpanSizeLookup contributionlookup = new ContributionSpanSizeLookup();
		contributionlookup.setSpanIndexCacheEnabled(true);
		manager.setSpanSizeLookup(contributionlookup);
	}
	
	private void initPopularList() {
		GridLayoutManager manager  = new GridLayoutManager(getActivity(), 3);
		popularRecyclerView.setLayoutManager(manager);
		popularRecyclerView.setHasFixedSize(true);
		popularRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				// Same spacing rule as the contribution grid, including the skip for view type 4.
				if(parent.getLayoutManager().getItemViewType(view) != 4) {
					int totalSpace = ScreenUtils.dipToPx(3.0f) * 2;
					int column = parent.getChildAdapterPosition(view) % 3;
					outRect.left = column * totalSpace / 3;
					outRect.right = totalSpace - ((column + 1) * totalSpace / 3);
				}					
			}
		});
		
		popularList = new ArrayList<ClanBillboardItem>();
		popularAdapter = new ClanBillboardAdapter(getActivity(), popularList, 3, this);
		popularRecyclerView.setAdapter(popularAdapter);
		PopularSpanSizeLookup popularlookup = new PopularSpanSizeLookup();
		popularlookup.setSpanIndexCacheEnabled(true);
		manager.setSpanSizeLookup(popularlookup);
	}
	
	// 列表为空时占满整行
	public class ContributionSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
		@Override
		public int getSpanSize(int position) {
			// While contributionList is null or empty, every position spans all 3 columns and
			// fills the row. Once the list holds items, each position takes one column. The result
			// depends on the list, not on the position.
			return ((contributionList == null || (contributionList != null && contributionList.isEmpty())) ? 3 : 1);
		}
	}
	
	public class PopularSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
		@Override
		public int getSpanSize(int position) {
			// Same rule for popularList: 3 spans while it is null or empty, otherwise 1.
			return ((popularList == null || (popularList != null && popularList.isEmpty())) ? 3 : 1);
		}
	}

	private void requestClanBillboard() {
		// Without a connection it only shows a toast, with no dialog and no request. Otherwise it
		// shows the dialog and asks FamilyApi for this clan's rank page. The lists change only
		// when onEvent handles the result.
		if (NetworkMonitor.isNetworkConnected()) {
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(getActivity());
			}
			loadingDialog.show();
			FamilyApi.getInstance().loadRankPage(clan.fid);
		} else {
			ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent  intent;
		switch (id) {
		// All three labels open the same activity with the clan. Only extra_tab_type differs: 0
		// for the iron label, 1 for contribution and 2 for popularity. The application context is
		// used to start it.
		case R.id.iron_title_all: //粉丝团入榜
			intent  = new Intent(HSingApplication.getInstance(), ClanBillboardActivity.class);
			intent.putExtra("extra_tab_type", 0);
			intent.putExtra("extra_clan", clan);
			ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
			break;
		case R.id.contri_title_all: //全部贡献
			intent   = new Intent(HSingApplication.getInstance(), ClanBillboardActivity.class);
			intent.putExtra("extra_tab_type", 1);
			intent.putExtra("extra_clan", clan);
			ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
			break;
		case R.id.popular_title_all: // 人气榜全部
			intent = new Intent(HSingApplication.getInstance(), ClanBillboardActivity.class);
			intent.putExtra("extra_tab_type", 2);
			intent.putExtra("extra_clan", clan);
			ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
			break;
		}
	}

	@Override
	public void onItemClick(int position, ClanBillboardItem item) {
		Intent intent; 
	    intent = new Intent(getActivity(), UserSpaceActivity.class);
	    intent.putExtra("uid", item.mUserInfo.uid);
	    ActivityNavigator.startActivitySafely(getActivity(), intent);
	}
}
