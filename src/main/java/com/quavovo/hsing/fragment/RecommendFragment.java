/*
 * Builds the home recommendation feed: a banner row, recommendation modules, a cached star module
 * and a room-list module, all drawn by one RecomModuleAdapter2 that shares the three lists. Data
 * arrives as EventBus events: onCreate registers for codes 511, 512, 513 and 522 and starts a
 * load, and onEvent refills the lists in place and calls refreshAll. A first load through
 * refreshData(true) asks for code 513, and the 513 handler always chains a 512 request; swipe
 * refresh and the no-data tap request 512 directly. Visibility and onStop pause or resume banner
 * auto-scroll, and a GoodVoiceManager listener updates contest state text.
 */
package com.quavovo.hsing.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.RecomModuleAdapter2;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.model.GoodVoicePastRankItem;
import com.quavovo.hsing.model.GoodVoiceRankItem;
import com.quavovo.hsing.model.GoodVoiceSongItem;
import com.quavovo.hsing.model.RecomModule;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.request.RecommendLoader;
import com.quavovo.hsing.utils.AppExecutor;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.BannerLoader;
import com.quavovo.hsing.utils.GoodVoiceManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.utils.PopupDialogManager;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.HSingSwipeRefreshLayout;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFragment extends ReportingFragment implements
		EventBus.EventSubscriber, ApiClient.Callback,
		SwipeRefreshLayout.OnRefreshListener, GoodVoiceManager.GoodVoiceListener {
	private NoDataView2 noDataView;
	private RecyclerView recyclerView;
	private HSingSwipeRefreshLayout refreshLayout;
	private LoadingDialog loadingDialog;
	private RecomModuleAdapter2 adapter;
	/**
	 * The three lists are created in onCreate before the adapter, which keeps references to them,
	 * so they are cleared and refilled, never swapped; onDestroy clears them and sets them to
	 * null.
	 */
	private ArrayList<Banner> banners;
	private ArrayList<RecomModule> recommModules;
	private ArrayList<RecomModule> starModules;

	/**
	 * 推荐界面只显示一次tip
	 */
	private void showTaskTip() {
		// Defaults to true, so the tip shows on the first visit; the flag is then stored as false
		// and it does not show again.
		boolean shouldShowTip = AppPrefs.getInstance().getBoolean(
				"key_show_task_for_menu_tip", true);
		if (shouldShowTip) {
			// Places the popup at the top end corner, just below the action bar.
			int offsetY = ScreenUtils.getActionBarHeight(getContext());
			PopupDialogManager.getInstance().showDialog(getActivity(),
					Gravity.TOP | Gravity.END, 0, offsetY,
					1, R.string.task_tips);
			AppPrefs.getInstance().putBoolean2(
					"key_show_task_for_menu_tip", false);
		}
	}

	private void loadStarModuleCache(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			String error = ResponseParser.getResponseError(jsonObject);
			// An empty error string means success: the raw response is cached for the next start
			// and its response_data becomes the only star module. A parse that yields null leaves
			// the old module in place.
			if (error.equals("")) {
				AppPrefs
						.getInstance()
						.putString2(
								"save_play_with_star",
								response);
				RecomModule result = RecomModule
						.parseModuleFromJson(jsonObject
								.getJSONObject("response_data"));
				if (result != null) {
					starModules.clear();
					starModules.add(result);
				}

			} else {
				ToastUtils.showText(HSingApplication.getInstance(), ResponseParser.getResponseError(jsonObject));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static RecommendFragment newInstance(boolean isRecommRefresh) {
		RecommendFragment fragment = new RecommendFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IsRecommRefresh", isRecommRefresh);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * True requests the 513 loader and false the 512 loader; both paths also reload banners under
	 * event 511 and ask GoodVoiceManager for the current contest.
	 */
	private void refreshData(boolean isRecommRefresh) {
		if (isRecommRefresh) {
			requestBanners();
		} else {
			requestRecommendModules();
		}
		RecommendRefresher.sendRefreshEvent();
		GoodVoiceManager.getInstance().requestCurrentGameInfo();
	}

	private void requestBanners() {
		new RecommendLoader(513).load();
	}

	private void requestRecommendModules() {
		new RecommendLoader(512).load();
	}

	private void requestKroomList() {
		new RecommendLoader(522).load();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter receives the lists created in onCreate, so this must run after it.
		adapter = new RecomModuleAdapter2(getActivity(), banners,
				recommModules, starModules);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView = (RecyclerView) getView().findViewById(
				R.id.fragment_new_recommend_recycler_view);
		recyclerView.setItemAnimator(null);
		recyclerView.addItemDecoration(new RecommendItemDecoration(
				getActivity()));
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(linearLayoutManager);
		noDataView = (NoDataView2) getView().findViewById(R.id.new_recom_nodata);
		noDataView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.no_data_root_layout) {
					refreshData(false);
				}
			}
		});
		loadingDialog = new LoadingDialog(getActivity());
		refreshLayout = (HSingSwipeRefreshLayout) getView().findViewById(
				R.id.swipe_layout);
		refreshLayout.setOnRefreshListener(this);
		// AppExecutor's room-refresh state is reset here and on each 522 result; onResume asks it
		// whether to request the room list again.
		AppExecutor.reset();
		showTaskTip();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		banners = new ArrayList<Banner>();
		recommModules = new ArrayList<RecomModule>();
		starModules = new ArrayList<RecomModule>();
		GoodVoiceManager.getInstance().addListener(this);
		// Registration precedes the first load, and onDestroy undoes it together with the
		// GoodVoiceManager listener.
		EventBus.getInstance()
				.register(
						this,
						new int[] { 511, 512, 513, 522 });
		refreshData(true);
		// A star response cached by loadStarModuleCache is parsed at start-up; with no cache,
		// starModules stays empty.
		String save = AppPrefs.getInstance().getString(
				"save_play_with_star", null);
		if (save != null) {
			loadStarModuleCache(save);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_new_recommend, container, false);
	}

	@Override
	public void onDestroy() {
		GoodVoiceManager.getInstance().removeListener(this);
		EventBus.getInstance().unregister(this);
		if (banners != null) {
			banners.clear();
			banners = null;
		}
		if (recommModules != null) {
			recommModules.clear();
			recommModules = null;
		}
		if (starModules != null) {
			starModules.clear();
			starModules = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		refreshData(false);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		getCustomMenuItem(R.id.menu_task).setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Halts any fling left over from before the pause.
		recyclerView.stopScroll();
		AppExecutor.markResume();
		if (AppExecutor.shouldRefreshKroom()) {
			requestKroomList();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (adapter != null) {
			// Banner scrolling is paused when stopped, and onVisibleChanged pauses or resumes it
			// as the tab changes.
			adapter.pauseBannerScroll();
		}
	}

	@Override
	protected void onVisibleChanged(boolean isVisible) {
		super.onVisibleChanged(isVisible);
		if (adapter != null) {
			if (isVisible) {
				adapter.resumeBannerScroll();
			} else {
				adapter.pauseBannerScroll();// 不在当前tab
			}
		}
	}

	public class RecommendItemDecoration extends RecyclerView.ItemDecoration {

		public RecommendItemDecoration(Context context) {
			context.getResources().getDimensionPixelSize(R.dimen._15px);
		}

		@Override
		public void getItemOffsets(Rect outRect,
				View view, RecyclerView parent, RecyclerView.State state) {
			// 第一个是BannerPagerView,不设置边距
			if (banners.size() > 0
					&& parent.getChildPosition(view) < 1) {
				return;
			}
			outRect.set(0, 0, 0, 0);
		}
	}

	@Override
	protected void reportPageIn() {
		Analytics.reportTypedEvent("home_recommned_access", "");
	}

	@Override
	protected void reportPageOut() {
		Analytics.reportTypedEvent("home_recommned_out", "");
	}

	@Override
	public void onEvent(EventBus.EventMessage message) {
		if (getActivity() == null) {// 界面销毁的时候不监听事件
			return;
		}
		switch (message.code) {
		case 511:
			// A banner result replaces the banner list, and a null or empty payload leaves it
			// empty. Failures fall through to break with no change.
			if (message.success) {
				noDataView.hide();
				@SuppressWarnings("unchecked")
				ArrayList<Banner> banners = (ArrayList<Banner>) message.data;
				this.banners.clear();
				if (banners != null && !banners.isEmpty()) {
					this.banners.addAll(banners);
				}
				adapter.refreshAll();
				return;
			}
			break;

		case 512:// 推荐界面下拉刷新响应
			// Stops the loading dialog and swipe spinner first, whatever the outcome. On failure
			// the load-fail view appears only when neither modules nor banners are present, and
			// the network toast shows only when message.netInvalid is set.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			refreshLayout.setRefreshing(false);
			if (message.success) {
				noDataView.hide();
				recommModules.clear();
				recommModules
						.addAll((ArrayList<RecomModule>) message.data);
				adapter.refreshAll();
				return;
			} else {
				if (recommModules.size() == 0 && banners.size() == 0) {
					noDataView.showLoadFail();
				}
			}
			if (message.netInvalid)
				ToastUtils.showTextRes(HSingApplication.getInstance(),
						R.string.net_is_invalid_tip);
			break;
		case 513:
			// Success fills the modules at once and failure shows the loading dialog; either way a
			// 512 request follows, and its handler dismisses that dialog.
			if (message.success) {
				recommModules.clear();
				recommModules
						.addAll((ArrayList<RecomModule>) message.data);
				adapter.refreshAll();
			} else {
				loadingDialog.show();
			}
			requestRecommendModules();
			break;
		case 522:
			// The room module is kept at index 0: an earlier one there, recognised by a non-null
			// room list, is removed before the new one with four items per line is inserted.
			// Example: modules [rooms, A, B] become [newRooms, A, B], and [A, B] become [newRooms,
			// A, B].
			AppExecutor.reset();
			if (message.success) {
				if (!recommModules.isEmpty()
						&& recommModules.get(0).getKroomList() != null) {
					recommModules.remove(0);
				}
				RecomModule kroomModule = new RecomModule();
				kroomModule.setModuleName(ResourceManager.getInstance()
						.getString(R.string.recomkroom));
				kroomModule.setPerline(4);
				kroomModule
						.setKroomList((ArrayList) message.data);
				recommModules.add(0, kroomModule);
				adapter.refreshAll();
			}
			break;
		}
	}

	@Override
	public void onResult(int request, String message, int error, Object data) {
		// Request 200 hides the no-data view; any non-null message refreshes the whole adapter.
		if (request == 200) {
			noDataView.hide();
		}

		if (message != null) {
			adapter.refreshAll();
		}
	}

	public static class RecommendRefresher {
		public static void sendRefreshEvent() {
			// The last argument matches the 511 event this fragment handles, where the banner list
			// is replaced.
			BannerLoader
					.loadBannersAsync(5, 8,
							511);
		}

	}

	@Override
	public void onCurrentGameInfo(boolean result, int request,
			String message, GoodVoicePastRankItem gameItem) {
		if (result && gameItem != null) {
			// Compares the stored state for this game, default 5 when none is saved, with the
			// state computed from the game's current time. States 1, 2 and 3 map to ongoing,
			// applying and judging text; state 5 removes the stored entry and leaves the text
			// null. The adapter is told only when the two differ. Example: nothing stored and
			// state 1 gives def 5, so the adapter gets the ongoing text; stored 1 and state 1
			// gives no update.
			int def = AppPreferences.getInstance().getInt(
					"key_good_voice_state_" + gameItem.mGameId,
					5);
			int state = GoodVoicePastRankItem.getStatus(gameItem.mNow, gameItem);
			String newGameState = null;
			switch (state) {
			case 3:
				newGameState = ResourceManager.getInstance().getString(
						R.string.judging);
				break;
			case 1:
				newGameState = ResourceManager.getInstance().getString(
						R.string.ongoing);
				break;
			case 2:
				newGameState = ResourceManager.getInstance().getString(
						R.string.applying);
				break;
			case 5:
				AppPreferences.getInstance().remove(
						"key_good_voice_state_" + gameItem.mGameId);
				break;
			}

			if (def != state) {
				adapter.updateGoodVoiceState(newGameState, gameItem.mGameId,
						state);
			}

		}
	}

	/**
	 * The remaining GoodVoiceListener callbacks have no effect here.
	 */
	@Override
	public void onSimpleResult(boolean success, int request, String message) {

	}

	@Override
	public void onIntResult(boolean success, int request, String message,
			int res) {

	}

	@Override
	public void onMyRateResult(boolean success, int request, String message,
			int reward, int rate) {

	}

	@Override
	public void onGameRankList(boolean success, int request, String message,
			GoodVoicePastRankItem gameItem,
			ArrayList<GoodVoiceRankItem> rankList, int myRank) {

	}

	@Override
	public void onSongFriendsItem(boolean success, int request, String message,
			SongFriendsCircleItem friendItem) {

	}

	@Override
	public void onMySongList(boolean success, int request, String message,
			ArrayList<GoodVoiceSongItem> songList, int total) {

	}

	@Override
	public void onGameList(boolean success, int request, String message,
			ArrayList<RecomModule> gameList, GoodVoicePastRankItem resultGame) {

	}

	@Override
	public void onSongRated(boolean success, int request, String message,
			int reward, int total) {

	}
}
