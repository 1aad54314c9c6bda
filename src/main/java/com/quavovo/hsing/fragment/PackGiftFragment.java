package com.quavovo.hsing.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.PackGiftAdapter;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.PackGiftItem;
import com.quavovo.hsing.utils.GiftSender;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

/**
 * 我的背包
 */
public class PackGiftFragment extends LazyFragment implements EventBus.EventSubscriber {
	private int packType;
	private PackGiftAdapter adapter;
	private NoDataView2 emptyView;
	private ArrayList<PackGiftItem> giftList;
	private boolean loaded;
	private GridView gridView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 注册消息监听
		EventBus.getInstance().register(this, new int[] {
				6202
		});
		initViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_pack_gift, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().unregister(this);
	}

	@Override
	protected void onVisibleChanged(boolean visibility) {
		// Loads only the first time the page becomes visible after its views are made (initViews
		// clears the flag with the list). The flag is set before the request, so later visibility
		// changes send nothing more. After that, loads come only from tapping the empty view.
		if (visibility && !loaded) {
			loaded = true;
			requestPackGifts();
		}
	}
	@Override
	public void setArguments(Bundle args) {
		// packType is captured here, and null args leave it at 0. The bundle is kept too, so a
		// recreated page gets its type back.
		super.setArguments(args);
		if (args != null) {
			packType = args.getInt("type");
		}
	}

	@Override
	public void onEvent(EventBus.EventMessage event) {
		switch (event.code) {
		case 6202:
			// Every page registers for 6202, so results for other pack types are dropped here.
			// event.payloadH must be a non-null Integer.
			if ((Integer) event.payloadH != packType) {
				return;
			}
			// On failure a shown list is left unchanged; an empty page shows the load-fail view,
			// whose tap retries.
			if (event.success) {
				ArrayList<PackGiftItem> giftItems = (ArrayList<PackGiftItem>) event.data;
				showGifts(giftItems);
			} else if (giftList.isEmpty()) {
				emptyView.showLoadFail();
			}
			break;
		default:
			break;
		}
	}

	private void initViews() {
		loaded = false;
		giftList = new ArrayList<PackGiftItem>();
		adapter = new PackGiftAdapter(giftList);
		gridView = (GridView) getView().findViewById(R.id.gridview);
		gridView.setNumColumns(3);
		gridView.setVerticalSpacing(ScreenUtils.dipToPx(1.0f));
		gridView.setHorizontalSpacing(ScreenUtils.dipToPx(1.0f));
		gridView.setAdapter(adapter);
		emptyView = (NoDataView2) getView().findViewById(R.id.nodata);
		emptyView.setNoDataText(R.string.no_pack_gift);
		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				emptyView.hide();
				requestPackGifts();
			}
		});
		// Offline at creation, the empty view shows the network tip instead of the no-gift text,
		// and tapping it retries.
		if (!NetworkMonitor.isNetworkConnected()) {
			if (giftList == null || giftList.size() == 0) {
				emptyView.setNoDataText(R.string.net_is_invalid_tip);
				emptyView.showLoadFail();
			}
		}
	}

	private void requestPackGifts() {
		GiftSender.getInstance().requestKnapsackGift(packType);
	}

	private void showGifts(ArrayList<PackGiftItem> giftItems) {
		if (giftList != null && adapter != null) {
			giftList.clear();
			// giftItems must be non-null.
			giftList.addAll(giftItems);
			if (giftList.isEmpty()) {
				// The text is reset because initViews may have switched it to the network tip.
				emptyView.setNoDataText(R.string.no_pack_gift);
				emptyView.showNoData();
			} else {
				emptyView.hide();
			}
			adapter.notifyDataSetChanged();
		}
	}
}
