/*
 * Shows a list of recommendation modules fetched through the GoodVoiceManager singleton, above a
 * header row for the current competition. onCreate registers the activity as a manager listener
 * and then calls initViews, which builds the views and calls loadData to request the game list.
 * The reply arrives in onGameList, which refills recomModules for the adapter and sets up the
 * header from the current competition item. A click on the retry view reloads, a click on the
 * header opens that competition's detail URL in a web view, and the menu item opens the record
 * screen. onDestroy unregisters the listener and nulls the list, and onGameList checks for that
 * null to drop late replies.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.RecomModuleAdapter;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.GoodVoicePastRankItem;
import com.quavovo.hsing.model.GoodVoiceRankItem;
import com.quavovo.hsing.model.GoodVoiceSongItem;
import com.quavovo.hsing.model.RecomModule;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.GoodVoiceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

public class GoodVoicePastRankActivity extends BasicUmengReportActivity implements GoodVoiceManager.GoodVoiceListener,
    View.OnClickListener, ItemClickListener {


  /**
   * Refilled in place by onGameList before the adapter built from it is notified; set to null in
   * onDestroy, which onGameList treats as the screen being gone.
   */
  private ArrayList<RecomModule> recomModules;
  private RecyclerView recyclerView;
  private RecomModuleAdapter adapter;

  private RelativeLayout currCompetitionLayout;

  private TextView typeText;
  private TextView statusText;
  private TextView titleText;

  private NoDataView2 noDataView;
  private LoadingDialog progressDialog;
  /**
   * Current competition from the last successful onGameList; null until then or when the server
   * sends none, so onClick must check it before reading mDetailUrl.
   */
  private GoodVoicePastRankItem pastRankItem;



  /**
   * Must run after setContentView; it ends by calling loadData, so progressDialog has to be
   * created first or loadData would dereference null.
   */
  private void initViews() {
    noDataView = (NoDataView2) findViewById(R.id.no_data);
    noDataView.setNoDataText(R.string.past_rank_coming_soon);
    noDataView.setBtnText(R.string.retry);
    // Hidden until a reply decides between the empty, failed and filled states.
    noDataView.setOnClickListener(this);
    noDataView.setVisibility(View.GONE);

    recomModules = new ArrayList<>();
    typeText = (TextView) findViewById(R.id.competition_type);
    statusText = (TextView) findViewById(R.id.competition_status);
    titleText = (TextView) findViewById(R.id.competition_title);

    currCompetitionLayout = (RelativeLayout) findViewById(R.id.curr_competition_rl);
    currCompetitionLayout.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setItemAnimator(null);
    recyclerView.setHasFixedSize(true);

    adapter = new RecomModuleAdapter(this, recomModules, this);
    recyclerView.setAdapter(adapter);
    progressDialog = new LoadingDialog(this);

    loadData();
  }


  /**
   * Reports the access analytics event; this override does nothing else.
   */
  @Override
  protected void isActivityAlive() {
    Analytics.reportTypedEvent("home_recommned_gdv_access", "");
  }


  /**
   * Reports the exit analytics event; this override does nothing else.
   */
  @Override
  protected void unregisterLogoutReceiver() {
    Analytics.reportTypedEvent("home_recommned_gdv_out", "");
  }



  /**
   * The dialog shown here is dismissed only in onGameList, and each retry repeats the same
   * request.
   */
  private void loadData() {
    progressDialog.show();
    GoodVoiceManager.getInstance().requestGameList();
  }



  /**
   * The modules list and the current competition are handled separately, so the header can still
   * be shown when the module list is empty.
   */
  @Override
  public void onGameList(boolean success, int resultCode, String msg, final ArrayList<RecomModule> modules,
                         final GoodVoicePastRankItem current) {
    // Stops before any view is touched once the activity is finishing or onDestroy has nulled the
    // list.
    if (isFinishing() || recomModules == null) {
      return;
    }
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    if (success) {
      // An empty success keeps whatever modules were shown before and only shows the coming-soon
      // message.
      if (modules.size() == 0) {
        noDataView.setNoDataText(R.string.past_rank_coming_soon);
        noDataView.showNoData();
      } else {
        noDataView.hide();
        recomModules.clear();
        recomModules.addAll(modules);
        adapter.notifyDataSetChanged();
      }

      pastRankItem = current;
      // A null item yields status 0, but the null test on the next line hides the header anyway,
      // so getStatus runs only for a real item.
      final int status = pastRankItem == null ? 0 : GoodVoicePastRankItem.getStatus(pastRankItem.mNow, pastRankItem);
      // status 5 hides the current competition entry
      if (pastRankItem == null || status == 5) {
        currCompetitionLayout.setVisibility(View.GONE);
      } else {
        currCompetitionLayout.setVisibility(View.VISIBLE);
        titleText.setText(pastRankItem.mTitle);
        typeText.setText(pastRankItem.mPeriod);

        String statusStr = GoodVoicePastRankItem.getStatusStr(status);
        // An empty status string hides the label instead of showing a blank one.
        if (TextUtils.isEmpty(statusStr)) {
          statusText.setVisibility(View.GONE);
        } else {
          statusText.setVisibility(View.VISIBLE);
          statusText.setText(statusStr);
        }
      }
    } else {
      // Failure shows the load-fail state, whose button text was set to retry in initViews.
      noDataView.setNoDataText(R.string.load_fail);
      noDataView.showLoadFail();
    }
  }


  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.no_data_root_layout:
        loadData();
        break;
      case R.id.curr_competition_rl:
        // The header can be tapped before any reply has arrived, while pastRankItem is still null.
        if (pastRankItem != null) {
          Intent intent = new Intent(GoodVoicePastRankActivity.this, BaseWebViewActivity.class);
          intent.putExtra("base_webview_url", pastRankItem.mDetailUrl);
          intent.putExtra("isJump2FirstPage", true);
          intent.putExtra("isNoShowBottomTool", true);
          startActivity(intent);
        }
        break;
      default:
        break;
    }
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_old_rank2);
    ToolbarHelper.setTitleResourceWithListener(getToolbar(), GoodVoicePastRankActivity.this, R.string.hsing_good_voice, backListener);
    hideToolbarLine();
    // Registration comes before initViews because initViews issues the request whose reply must
    // reach this listener.
    GoodVoiceManager.getInstance().addListener(this);
    initViews();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_competition_record, menu);
    return super.onCreateOptionsMenu(menu);
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    // After removal no more callbacks arrive; nulling recomModules below also lets the guard in
    // onGameList drop any reply already queued.
    GoodVoiceManager.getInstance().removeListener(this);
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    if (recomModules != null) {
      recomModules.clear();
      recomModules = null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.menu_competition_record) {
      Intent intent = new Intent(GoodVoicePastRankActivity.this, GoodVoiceRecordActivity.class);
      startActivity(intent);
    }
    // The superclass still receives every item, including the record item handled here.
    return super.onOptionsItemSelected(item);
  }


  /**
   * This screen reacts only to onGameList; the other listener callbacks and onItemClick are left
   * empty.
   */
  @Override
  public void onSimpleResult(boolean success, int resultCode, String msg) {}
  @Override
  public void onIntResult(boolean success, int resultCode, String msg, int num) {}
  @Override
  public void onMyRateResult(boolean success, int resultCode, String msg, int songId, int rate) {}
  @Override
  public void onCurrentGameInfo(boolean success, int resultCode, String msg, GoodVoicePastRankItem pastRankItem) {}

  @Override
  public void onGameRankList(boolean success, int resultCode, String msg, GoodVoicePastRankItem rankItem,
                             ArrayList<GoodVoiceRankItem> items, final int unused) {}

  @Override
  public void onSongFriendsItem(boolean success, int resultCode, String msg, SongFriendsCircleItem songItem) {}

  @Override
  public void onMySongList(boolean success, int resultCode, final String msg, ArrayList<GoodVoiceSongItem> song, int totalCount) {
  }

  @Override
  public void onItemClick(int pos, int itemPos) {
  }

  @Override
  public void onSongRated(boolean success, int result, String msg, int songId, int score) {}
}
