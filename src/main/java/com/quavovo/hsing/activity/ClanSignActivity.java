/*
 * Shows a clan's monthly sign-in screen: the viewer's signed-day count and rank in a header, a
 * paged rank list below, and a sign-in button. onCreate reads the clan id, builds the header, list
 * and empty view, then loadRank asks FamilyApi for pages of 20. Replies come back over the
 * EventBus. 6815 fills the header and replaces or extends the rank list, and 6814 reports a
 * sign-in, updates the header and reloads from the first page. One lazily created LoadingDialog
 * serves both loading and signing, and the replies dismiss it.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.ClanBillboardAdapter2;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.ClanBillboardItem;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.FamilyApi;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ScrollNumberTextView;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class ClanSignActivity extends BasicActivity implements View.OnClickListener, EventBus.EventSubscriber, LoadMoreListener {

    private TextView rankText;
    private TextView signButton;
    private ScrollNumberTextView signDaysText;
    private RecyclerView recyclerView;
    private int clanId;
    /**
     * Count of pages requested so far. loadRank turns it into the next offset and increments it
     * after each request.
     */
    private int page;
    private LoadingDialog loadingDialog;
    private NoDataView2 noDataView;
    private ArrayList<ClanBillboardItem> rankList;
    private ClanBillboardAdapter2 adapter;
    /**
     * Each colored part gets its own span object, because setting an already attached span
     * instance on a Spannable again moves it instead of adding a second one.
     */
    private ForegroundColorSpan orangeSpan = new ForegroundColorSpan(HSingApplication.getInstance().getResources().getColor(R.color.orange));
    private ForegroundColorSpan grayStartSpan = new ForegroundColorSpan(HSingApplication.getInstance().getResources().getColor(R.color.gray));
    private ForegroundColorSpan grayEndSpan = new ForegroundColorSpan(HSingApplication.getInstance().getResources().getColor(R.color.gray));

    // Sets up the sign-in header: sign days, rank text and sign button
    private void registerLogoutReceiver() {
        signDaysText = (ScrollNumberTextView) findViewById(R.id.sign_day);
        signDaysText.setScrollSpeed(2);
        rankText = (TextView) findViewById(R.id.iron_rank);
        signButton = (TextView) findViewById(R.id.sign_tv);
        signButton.setOnClickListener(this);
        signButton.setText(ResourceManager.getInstance().getString(R.string.clan_sign));
    }

    // Sets up the empty view and sizes it to fill the space below the header
    private void isActivityAlive() {
        noDataView = (NoDataView2) findViewById(R.id.no_data_view);
        noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.iron_rank_no_people));
        noDataView.setOnClickListener(this);
        // The empty view's height is the screen height minus the action bar and a fixed 184 dp.
        // For example, a 1920 px screen with a 144 px bar and 552 px for 184 dp at 3x density
        // leaves 1224 px. The cast requires the view's parent to be a CoordinatorLayout.
        int h = ScreenUtils.getScreenHeight() - ScreenUtils.getActionBarHeight(this)
                - ScreenUtils.dipToPx(184.0F);
        ((CoordinatorLayout.LayoutParams)noDataView.getLayoutParams()).height = h;
    }

    // Sets up the rank list
    private void unregisterLogoutReceiver() {
        rankList = new ArrayList<>();
        // The adapter shares rankList by reference, so onEvent edits the list directly and then
        // notifies the adapter.
        adapter = new ClanBillboardAdapter2(3, rankList);
        adapter.setLoadMoreListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.sign_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * onCreate's first loadRank uses noDataView, so this setup must run before it.
     */
    private void initView() {
        registerLogoutReceiver();
        unregisterLogoutReceiver();
        isActivityAlive();
        ((TextView)findViewById(R.id.tip)).setText(ResourceManager.getInstance().getString(R.string.sign_monthly));
        ((TextView)findViewById(R.id.day)).setText(ResourceManager.getInstance().getString(R.string.day));
    }

    private void loadRank(boolean newData) {
        // When offline, the empty view switches to its failure state and nothing is requested, so
        // page stays unchanged.
        if (!NetworkMonitor.isNetworkConnected()) {
            ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
            noDataView.showLoadFail();
            return;
        }

        if (noDataView != null)
            noDataView.hide();
        if (newData) {
            page = 0;
        }
        // The dialog is created lazily and shown only if it is not already up. After a sign-in,
        // the reload therefore keeps one dialog on screen until the 6815 reply.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        if (!isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        // A fresh load always asks from offset 0; otherwise the offset is page * 20. Example: the
        // first load uses 0 and sets page to 1, then the next onLoadMore asks from 20 and sets
        // page to 2.
        FamilyApi.getInstance().loadSignRank(clanId, newData ? 0 : page * 20, 20);
        page++;
    }

    private void showMyRank(int rank) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Builds a gray prefix, then the rank padded with spaces in orange, then a gray suffix.
        // Rank 5 renders as the prefix, " 5 " and the suffix.
        builder.append(ResourceManager.getInstance().getString(R.string.iron_rank_1));
        builder.setSpan(grayStartSpan, 0, builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        int index = builder.length();
        builder.append(" " + String.valueOf(rank) + " ");
        builder.setSpan(orangeSpan, index, builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        index = builder.length();
        builder.append(ResourceManager.getInstance().getString(R.string.iron_rank_2));
        builder.setSpan(grayEndSpan, index, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        rankText.setText(builder);
    }

    @Override
    public void onEvent(EventBus.EventMessage msg) {
        // Replies that arrive while the activity is finishing are ignored. handleError is called
        // on every other message before its code is checked.
        if (isFinishing()) return;
        msg.handleError();
        switch (msg.code) {
            case 6815:
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (msg.success) {
                    ClanBillboardItem currentItem = (ClanBillboardItem)msg.data;
                    if (currentItem != null) {
                        signDaysText.setNumber(String.valueOf(currentItem.mValue), 0, false);
                        // A negative rank means the viewer has no place, so the no-people text is
                        // shown instead of a number.
                        if (currentItem.rank < 0) {
                            rankText.setText(ResourceManager.getInstance().getString(R.string.iron_rank_no_people));
                        } else {
                            showMyRank(currentItem.rank);
                        }
                        // isSigned 1 shows the signed label and disables the button; any other
                        // value restores the sign label and enables it.
                        if (currentItem.isSigned == 1) {
                            signButton.setText(ResourceManager.getInstance().getString(R.string.clan_signed));
                            signButton.setEnabled(false);
                        } else {
                            signButton.setText(ResourceManager.getInstance().getString(R.string.clan_sign));
                            signButton.setEnabled(true);
                        }
                    }
                    ArrayList<ClanBillboardItem> items = (ArrayList<ClanBillboardItem>)msg.extra;
                    // arg is read back as the page. A value of 0 means a first page, which
                    // replaces the list; an empty first page shows the empty view and stops here.
                    int page = (int)msg.arg;
                    int size = items.size();
                    if (size == 0 && page == 0) {
                        noDataView.showNoData();
                        return;
                    }
                    if (page == 0) {
                        rankList.clear();
                    }
                    rankList.addAll(items);
                    // Paging continues only when the size is a nonzero multiple of 20: 20 items
                    // turn it on, while 13 or 0 turn it off.
                    if (size % 20 == 0 && size != 0) {
                        adapter.setHasMore(true);
                    } else {
                        adapter.setHasMore(false);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case 6814:
                if (msg.success) {
                    // Unlike the 6815 handler, the day count is animated here. 6814 carries the days
                    // in extra and the rank in data.
                    signDaysText.setNumber(String.valueOf((int)msg.extra), 0, true);
                    int rank = (int)msg.data;
                    if (rank < 0) {
                        rankText.setText(ResourceManager.getInstance().getString(R.string.iron_rank_no_people));
                    } else {
                        showMyRank(rank);
                    }
                    signButton.setEnabled(false);
                    signButton.setText(ResourceManager.getInstance().getString(R.string.clan_signed));
                    // After a successful sign-in the button stays locked, and loadRank(true)
                    // refreshes the header and list. The dialog shown by onClick stays up until
                    // that reply, while a failed sign-in dismisses it below.
                    loadRank(true);
                } else if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                break;
        }
    }

    @Override
    public void onLoadMore() {
        // The adapter calls this to continue from the stored page count.
        loadRank(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_tv:
                // When offline, a tap only shows a toast. Otherwise the loading dialog appears and
                // the 6814 reply finishes the flow.
                if (!NetworkMonitor.isNetworkConnected()) {
                    ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                    return;
                }
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(this);
                }
                if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
                FamilyApi.getInstance().signFamily(clanId);
                break;
            // Taps on this view retry a fresh load from the first page.
            case R.id.no_data_root_layout:
                loadRank(true);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clan_sign);
        ToolbarHelper.setTitleWithBackButton(getToolbar(), this, ResourceManager.getInstance().getString(R.string.clan_sign), backListener);
        EventBus.getInstance().register(this, new int[]{6814, 6815});
        // If the extra is missing, the clan id falls back to 0.
        clanId = getIntent().getIntExtra("extra_clan_id", 0);
        initView();
        loadRank(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_question, menu);
        menu.findItem(R.id.menu_question).setTitle(ResourceManager.getInstance().getString(R.string.question));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops replies from reaching a destroyed activity.
        EventBus.getInstance().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_question) {
            Intent intent = new Intent(this, BaseWebViewActivity.class);
            intent.putExtra("base_webview_url", ApiConfig.CLAN_SIGN_QUESTION_URL);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }
}
