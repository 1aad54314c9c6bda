/*
 * Shows one clan ranking list, chosen by the "extra_rank_type" argument: types 1 and 2 load from
 * the hot-family API with that type, type 3 loads from the new-family API, and any other value
 * requests nothing. Each time the tab becomes visible it first asks for the cached copy (reply
 * code 6821), shows it if it is not empty, then refreshes from the network. Network pages arrive
 * on codes 6819 and 6820 and replace or extend the list, and the adapter's load-more asks for the
 * next page of 20 using page.
 */
package com.quavovo.hsing.fragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.ClanSpaceActivity;
import com.quavovo.hsing.adapter.ClanRankAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class ClanRankFragment extends Fragment implements ItemClickListener, LoadMoreListener, EventBus.EventSubscriber
{

	private ArrayList<Clan> clans;
	private ArrayList<Clan> topClans;

	private int rankType;

	private ClanRankAdapter adapter;

	private RecyclerView recyclerView;

	/**
	 * Index of the next page to load, set from the offset of the last page received; a refresh
	 * resets it to 0.
	 */
	private int page;

	private NoDataView2 emptyView;

	private void initRecycler()
	{
		clans = new ArrayList<Clan>();
		adapter = new ClanRankAdapter(getContext(), clans, this, rankType);
		adapter.setLoadMoreListener(this);
		recyclerView = (RecyclerView)getView().findViewById(R.id.clan_rank_rv);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
		{
			@Override
			public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state)
			{
				super.getItemOffsets(rect, view, parent, state);
				// Leaves an 11.33 dp gap under every item.
				rect.bottom = ScreenUtils.dipToPx(11.33f);
			}
		});
		recyclerView.setAdapter(adapter);
	}

	private void initViews()
	{
		emptyView = (NoDataView2)getView().findViewById(R.id.no_data_view);
		emptyView.setNoDataText(R.string.no_clan_up_rank);
		((RelativeLayout.LayoutParams)emptyView.getLayoutParams()).height = ScreenUtils.getScreenHeight() - ScreenUtils.dipToPx(350);
		emptyView.requestLayout();
		initRecycler();
		topClans = new ArrayList<Clan>();
	}

	@Override
	public void onItemClick(int id, int position)
	{
		// position indexes clans, the list the adapter displays.
		Clan clan = clans.get(position);
		switch (id)
		{
			case R.id.total_rl:
				Intent intent = new Intent(getContext(), ClanSpaceActivity.class);
				// Only the clan id is passed, and the space activity is started from the
				// application context.
				intent.putExtra("extra_clan_id", clan.fid);
				ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
				break;
		}
	}

	/**
	 * refresh resets paging and, for network loads, asks for offset 0; fromDb asks for the cached
	 * list instead, whose reply arrives on code 6821.
	 */
	public void requestRank(boolean refresh, boolean fromDb)
	{
		if (refresh)
			page = 0;
		switch (rankType)
		{
			case 1:
				if (fromDb)
					FamilyApi.getInstance().loadCachedHotRank(1);
				else
					loadRankPage(refresh, 1);
				break;
			case 2:
				if (fromDb)
					FamilyApi.getInstance().loadCachedHotRank(2);
				else
					loadRankPage(refresh, 2);
				break;
			case 3:
				if (fromDb)
					FamilyApi.getInstance().loadCachedHotRank(3);
				else
					loadRankPage(refresh, 3);
				break;
		}
	}

	@Override
	public void onLoadMore()
	{
		requestRank(false, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		EventBus.getInstance().register(this, new int[]{6819, 6820, 6821});
		Bundle bundle = getArguments();
		if (bundle != null)
			rankType = bundle.getInt("extra_rank_type");
		initViews();
		// Covers a fragment that is already visible when its views are created; later visibility
		// changes go through setUserVisibleHint.
		if (getUserVisibleHint())
			requestRank(true, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_clan_rank, container, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		EventBus.getInstance().unregister(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the tab is shown, the list reloads from the cached copy first.
		if (isVisibleToUser)
			requestRank(true, true);
	}

	@Override
	public void onEvent(EventBus.EventMessage msg)
	{
		switch (msg.code)
		{
			case 6819:
			case 6820:
				// Several instances with different rank types share the bus. extra carries the rank
				// type, so each instance ignores results meant for the others.
				if (msg.success && rankType == (Integer)msg.extra)
				{
					// page advances when a page arrives, not when the request is sent: it follows
					// the offset that arrived (arg), so a repeated or late answer skips no page.
					page = (Integer)msg.arg / 20 + 1;
					// t is this page's size. For the page value above, a page at offset 40 sets
					// page to 40 / 20 + 1 = 3, so the next load-more asks for offset 60.
					int t;
					ArrayList<Clan> datas = (ArrayList)msg.data;
					t = datas.size();
					// The empty view shows only when the reply is empty and nothing, cached or
					// earlier, is on screen.
					if(datas.isEmpty() && clans.isEmpty())
					{
						if(emptyView != null)
							emptyView.showNoData();
					}
					else
					{
						// arg of 0 marks a first page, which replaces the list. An empty first
						// page keeps the cached entries on screen.
						if(((Integer)msg.arg == 0) && (!datas.isEmpty()))
						{
							clans.clear();
						}
						clans.addAll(datas);
						// a full page of 20 means more may follow
						if ((t % 20 == 0) && (t != 0))
							adapter.setHasMore(true);
						else
							adapter.setHasMore(false);
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 6821:
				if (rankType == (Integer)msg.extra)
				{
					ArrayList<Clan> array = (ArrayList<Clan>)msg.data;
					int t = array.size();
					// An empty cache goes straight to a network refresh.
					if (t == 0)
					{
						requestRank(true, false);
					}
					else
					{
						// topClans keeps its own copy of the cached list, and clans is replaced by
						// it, so the cached ranking shows while the network refresh started below
						// is pending.
						topClans.clear();
						topClans.addAll(array);
						clans.clear();
						clans.addAll(array);
						// Same rule as for network pages: 40 cached entries enable load-more,
						// while 25 or 0 do not.
						if ((t % 20 == 0) && (t != 0))
							adapter.setHasMore(true);
						else
							adapter.setHasMore(false);
						adapter.notifyDataSetChanged();
						requestRank(true, false);
					}

				}
				break;
		}
	}

	private void loadRankPage(boolean refresh, int rankType)
	{

		if (NetworkMonitor.isNetworkConnected())
		{
			// The empty view is hidden before any request. When offline, nothing is requested and
			// only a toast is shown.
			if (emptyView != null)
				emptyView.hide();
			int offset;
			// A refresh always starts at offset 0; otherwise, for example, page 3 gives offset 60.
			if (refresh)
				offset = 0;
			else
				offset = page * 20;
			switch (rankType)
			{
				case 1:
				case 2:
					FamilyApi.getInstance().loadHotFamily(rankType, offset);
					break;
				case 3:
					FamilyApi.getInstance().loadNewFamily(offset);
					break;
			}
		}
		else
		{
			ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
		}
	}
}
