/*
 * Recommended-follow screen. bindEvenListener builds an empty item list and adapter, registers
 * with TalentRecommendManager and calls loadRecomFocus. onTalentsLoaded answers that request by
 * rebuilding the list from header rows and the two returned user lists. Row taps toggle an item's
 * isFocus flag. The start button collects the focused user rows, asks the manager to follow them,
 * finishes and reports analytics. newFbUser, read once in onCreate, selects which event numbers
 * reportEventNow sends, and the back key is ignored.
 */
package com.quavovo.hsing.activity.mvp;

import android.os.Bundle;
import android.view.View;

import com.cwj.hsing.R;
import com.kymjs.frame.presenter.ActivityPresenter;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.RecomFocusAdapter;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.model.RecomFocusItem;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.TalentRecommendManager;
import com.quavovo.hsing.utils.TalentRecommendManager.TalentListener;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class RecomFocusAct extends ActivityPresenter<RecomFocusView> implements View.OnClickListener,
        ItemClickListener, TalentListener {

    private ArrayList<RecomFocusItem> recomItems;
    private RecomFocusAdapter adapter;
    /**
     * Cached from AppPreferences in onCreate and used for every reportEventNow choice in this
     * class.
     */
    private boolean newFbUser;

    private void loadRecomFocus() {
        // When offline, no request is made and the failure view is shown with a toast. A click on
        // the no-data view calls this method again.
        if (NetworkMonitor.isNetworkConnected()) {
            viewDelegate.hideNoData();
            viewDelegate.showLoading();
            TalentRecommendManager.getInstance().requestTalentUsers();
        } else {
            viewDelegate.showLoadFail();
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
        }
    }

    @Override
    protected void E() {

        Analytics.reportEventNow(newFbUser ? 100029
                : 100025);
    }

    @Override
    protected void F() {

        Analytics.reportEventNow(newFbUser ? 100030
                : 100026);
    }

    @Override
    protected void bindEvenListener() {
        super.bindEvenListener();
        ToolbarHelper.setTitleResource(getToolbar(), this, R.string.recommend_focus);
        recomItems = new ArrayList<>();
        if (adapter == null) {
            adapter = new RecomFocusAdapter(this, recomItems, this);
        }
        viewDelegate.setAdapter(adapter);

        TalentRecommendManager.getInstance().addListener(this);
        viewDelegate.setNoDataListener(this);
        viewDelegate.setStartListener(this);

        // Called after the listener is registered, so onTalentsLoaded has a receiver for the
        // result.
        loadRecomFocus();
    }

    @Override
    protected Class<RecomFocusView> getDelegateClass() {
        return RecomFocusView.class;
    }

    @Override
    public void onItemClick(int layoutId, int position) {
        // The item is fetched before the switch, so position must be valid for recomItems even for
        // layout ids that are not handled.
        RecomFocusItem item = recomItems.get(position);
        switch (layoutId) {
            case R.id.item_recom_total_layout:
                ToastUtils.showText(HSingApplication.getInstance(), item.mUserInfo.nick);
                break;

            case R.id.item_recom_focus_rlayout:
                // When offline, the tap is rejected before the flag changes, so isFocus stays as
                // it was.
                if (!NetworkMonitor.isNetworkConnected()) {
                    ToastUtils.showTextRes(HSingApplication.getInstance(),
                            R.string.net_is_invalid_tip);
                    return;
                }
                // Only the in-memory flag flips here, and nothing is sent until the start button
                // gathers the focused items. Removing and re-adding at the same position leaves
                // the list order unchanged.
                item.isFocus = !item.isFocus;
                recomItems.remove(position);
                recomItems.add(position, item);
                adapter.notifyDataSetChanged();
                // An analytics event is reported only when a tap clears isFocus, with the number
                // chosen by newFbUser.
                if (!item.isFocus) {

                    Analytics
                            .reportEventNow(newFbUser ? 100031
                                    : 100027);
                }
                break;
        }
    }

    /**
     * The override is empty, so the back key does not close this screen. Leaving goes through the
     * start button, which calls finish.
     */
    @Override
    public void onBackPressed() {
        // nothing to do
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_main_tv:
                if (NetworkMonitor.isNetworkConnected()) {
                    ArrayList<RecomFocusItem> items = new ArrayList<>();
                    for (RecomFocusItem item : recomItems) {
                        // The header rows built in onTalentsLoaded use types 0, 1 and 3. So only
                        // rows of type 2 or 4 from the loaded lists can be followed.
                        if (item.isFocus && (item.mType == 2 || item.mType == 4)) {
                            items.add(item);
                        }
                    }
                    // followUsers is skipped when nothing is selected, but the screen still
                    // finishes.
                    if (items.size() > 0) {
                        TalentRecommendManager.getInstance().followUsers(items);
                    }
                    finish();
                    // These typed events read isNewFbUser again from AppPreferences, while
                    // reportEventNow below uses the value cached in onCreate.
                    if (AppPreferences.getInstance().isNewFbUser()) {
                        Analytics.reportTypedEventChecked(
                                "register_fb_recommend_click", "", false);
                    } else {
                        Analytics.reportTypedEventChecked(
                                "register_recommend_click", "", false);
                    }
                    Analytics.reportEventNow(newFbUser ? 100032
                            : 100028);
                } else {

                    ToastUtils.showTextRes(HSingApplication.getInstance(),
                            R.string.net_is_invalid_tip);
                }
                break;

            case R.id.no_data_root_layout:
                loadRecomFocus();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any override that reads newFbUser during that call
        // sees the stored value.
        newFbUser = AppPreferences.getInstance().isNewFbUser();
        super.onCreate(savedInstanceState);

        if (newFbUser) {
            Analytics.reportTypedEventChecked(
                    "register_fb_recommend_into", "", false);
            Analytics.reportTypedEventChecked(
                    "register_fb_bind_success", "", false);
        } else {
            Analytics.reportTypedEventChecked("register_recommend_into",
                    "", false);
        }
        // 关闭推荐关注
        AppPreferences.getInstance().setShowRecomFocus(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls run on every destroy, after super.onDestroy. removeListener pairs with
        // addListener in bindEvenListener.
        TalentRecommendManager.getInstance().unregister();
        TalentRecommendManager.getInstance().removeListener(this);
    }

    @Override
    public void onTalentsLoaded(boolean isSuccess, ArrayList<RecomFocusItem> fbFriends,
            ArrayList<RecomFocusItem> ksTalents) {
        // The loading view is hidden for both outcomes.
        viewDelegate.hideLoading();
        if (isSuccess) {
            // Rebuilds the list from scratch: a type 0 row first, then a type 1 title and the
            // fbFriends rows only when that list is non-empty, then a type 3 title and the
            // ksTalents rows. With 2 friends and 3 talents that gives 1 + 1 + 2 + 1 + 3 = 8 rows,
            // and with no friends it gives 5.
            recomItems.clear();
            RecomFocusItem item = new RecomFocusItem();
            item.mType = 0;
            recomItems.add(item);
            if (!fbFriends.isEmpty()) {
                item = new RecomFocusItem();
                item.mType = 1;
                item.mTitle = ResourceManager.getInstance().getString(R.string.fb_friend_in_hsing);
                recomItems.add(item);
                recomItems.addAll(fbFriends);
            }

            item = new RecomFocusItem();
            item.mType = 3;
            item.mTitle = ResourceManager.getInstance().getString(R.string.k_sing_recom);
            recomItems.add(item);
            recomItems.addAll(ksTalents);
            adapter.notifyDataSetChanged();
        } else {
            // On failure, the previous rows stay in the list and the no-data view shows its
            // failure state.
            viewDelegate.showLoadFail();
        }
    }
}
