/*
 * Searches clans by ID or name and lists the results page by page in a RecyclerView. The query
 * goes out through FamilyApi, and its result arrives later as event 6802 on the EventBus, where
 * onEvent hides the loading dialog and then merges the rows into the list or replaces it. The page
 * field is a row offset that onLoadMore moves in steps of 20, and a result for offset 0 replaces
 * the list. onActivityCreated registers for the event, takes the search box from the host activity
 * and builds the views; onDestroy unregisters.
 */
package com.quavovo.hsing.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.ClanSpaceActivity;
import com.quavovo.hsing.activity.SearchClanActivity;
import com.quavovo.hsing.adapter.ClanAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.Clan;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class SearchClanFragment extends Fragment
		implements View.OnClickListener, LoadMoreListener, EventBus.EventSubscriber, ItemClickListener {

	private EditText searchInput;
	private RecyclerView recyclerView;
	private ClanAdapter adapter;
	private ArrayList<Clan> clans;
	private NoDataView2 noDataView;
	private LoadingDialog loadingDialog;
	/**
	 * Start offset sent with the query, not a page number: 0, 20, 40 and so on.
	 */
	private int page = 0;

	public void initViews() {

		loadingDialog = new LoadingDialog(getActivity());

		// The swipe layout is disabled, so the pull gesture does nothing on this screen.
		getView().findViewById(R.id.swipe_layout).setEnabled(false);

		noDataView = (NoDataView2) getView().findViewById(R.id.no_data_view);
		noDataView.setNoDataText(R.string.search_clan_no_exist);
		noDataView.hide();

		recyclerView = (RecyclerView) getView().findViewById(R.id.kroom_rv);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(null);
		clans = new ArrayList<Clan>();
		adapter = new ClanAdapter(getActivity(), clans, this);
		adapter.setLoadMoreListener(this);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(int typeId, int position) {
		switch (typeId) {
            case R.id.total_rl:
                Clan clan = clans.get(position);
                Intent intent = new Intent(getContext(), ClanSpaceActivity.class);
                intent.putExtra("extra_clan_id", clan.fid);
                ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
                break;
		}
	}

	@Override
	public void onLoadMore() {
		// Advances by one page of 20 before requesting, e.g. from 0 to 20 after the first page.
		page = page + 20;
		search(false);
	}

	/**
	 * refresh true restarts at offset 0 and clears the list first; false keeps the current offset
	 * for paging.
	 */
	public void search(boolean refresh) {

		if (noDataView != null) {
			noDataView.hide();
		}
		// With no network nothing else changes, not even on a refresh.
		if (!NetworkMonitor.isNetworkConnected()) {
			ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
			return;
		}
		if (refresh) {
			page = 0;
		}
		if(refresh && clans != null) {
			clans.clear();
			adapter.notifyDataSetChanged();
		}
		// A query that is blank after trimming sends no request. On a refresh the list has already
		// been cleared by then.
		String inputValue = searchInput.getText().toString().trim();
		if(TextUtils.isEmpty(inputValue)) {
			ToastUtils.showWithResources(HSingApplication.getInstance(), null, null, R.string.input_clan_id_or_name);
			return;
		}
		if (loadingDialog != null) {
			loadingDialog.show();
		}
		hideKeyboard(searchInput);

		// No result comes back from this call; it arrives as event 6802 in onEvent.
		FamilyApi.getInstance().searchFamily(inputValue, page);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		EventBus.getInstance().register(this, new int[] { 6802 });
		// The search box belongs to the host activity, so getActivity() must be a
		// SearchClanActivity or this cast throws.
		searchInput = ((SearchClanActivity) getActivity()).registerLogoutReceiver();
		searchInput.setHint(R.string.input_clan_id_or_name);
	    initViews();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return LayoutInflater.from(HSingApplication.getInstance()).inflate(R.layout.fragment_base1, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().unregister(this);
	}

	protected void hideKeyboard(EditText editText) {
		if (editText == null) {
			return;
		}
		// Calls getActivity(), so the fragment must still be attached.
		InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	@Override
	public void onEvent(EventBus.EventMessage event) {
		switch (event.code) {
		case 6802:
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			if (event.success) {
				// event.extra carries the offset the request was made with, and this local shadows
				// the field of the same name.
				ArrayList<Clan> clanList = (ArrayList<Clan>) event.data;
				int page = (Integer) event.extra;
				int size = clanList.size();
				// An empty first page clears the list and shows the no-search view without
				// notifying the adapter.
				if(page == 0 && size == 0) {
					clans.clear();
					noDataView.showNoSearch();
					return;
				}
				if(page == 0) {
					clans.clear();
				}
				clans.addAll(clanList);
				// A full page means more may follow: 20 or 40 rows keep load-more on, while 13 or
				// 0 turn it off.
				if(size % 20 == 0 && size != 0) {
					adapter.setHasMore(true);
				} else {
					adapter.setHasMore(false);
				}
				adapter.notifyDataSetChanged();
			} else if (event.errorMessage != null) {
				ToastUtils.showText(HSingApplication.getInstance(), event.errorMessage);
			}
			break;
		default:
			break;
		}
	}
}
