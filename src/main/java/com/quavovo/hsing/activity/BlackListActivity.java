/*
 * Keeps the blocked users as a plain list of uids and turns the bus events into changes to it.
 * Event 309 replaces the whole list, event 3302 removes one uid, and both redraw the list and
 * switch the empty view. Each row looks up its user through UserInfoManager and shows the uid
 * until the details arrive. Offline, or after a failed load, the no-data view takes the place of
 * the list, and tapping it tries the load again.
 */
package com.quavovo.hsing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

/**
 * The users one has blocked (from Settings): the list comes as event 309 from GetBlackList, a
 * remove button unblocks one (event 3302), a tap opens the user's space.
 */
public class BlackListActivity extends BasicActivity implements EventBus.EventSubscriber,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Sent to requestBlackList together with 0, and loadList never asks for more, so the screen
     * shows only what that single request returns.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * This list backs the adapter: a row's position is an index into it, which is also how taps
     * and item ids map to users.
     */
    private final ArrayList<Integer> uids = new ArrayList<Integer>();
    private BlackAdapter adapter;
    private NoDataView2 noDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.black_list, backListener);
        ListView listView = (ListView) findViewById(R.id.black_list_lv);
        adapter = new BlackAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        noDataView = (NoDataView2) findViewById(R.id.black_list_no_data_view);
        noDataView.setOnClickListener(this);
        // Registering before loadList sends its request means the 309 reply cannot arrive with no
        // one listening.
        EventBus.getInstance().register(this, new int[]{309, 3302});
        loadList();
    }

    private void loadList() {
        // Offline, no request is made and the load-fail view is shown; tapping that view goes
        // through onClick back to loadList.
        if (!NetworkMonitor.isNetworkConnected()) {
            ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
            noDataView.setVisibility(View.VISIBLE);
            noDataView.showLoadFail();
            return;
        }
        FriendManager.getInstance().requestBlackList(0, PAGE_SIZE);
    }

    private void showEmptyState() {
        if (uids.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            noDataView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_black_tip1));
        } else {
            noDataView.setVisibility(View.GONE);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onEvent(EventBus.EventMessage event) {
        // Events that arrive while the screen is closing are dropped, so the adapter is not
        // touched.
        if (isFinishing()) {
            return;
        }
        switch (event.code) {
            case 309:
                // The list is cleared first so each 309 replaces it completely; null data leaves
                // it empty and shows the no-black-list text.
                uids.clear();
                if (event.data != null) {
                    uids.addAll((ArrayList<Integer>) event.data);
                }
                adapter.notifyDataSetChanged();
                showEmptyState();
                break;
            case 3302:
                // event.data is an Object, so this is List.remove(Object), which removes by value:
                // a data of Integer 5 removes uid 5, not the row at position 5. A uid that is not
                // in the list leaves it unchanged.
                uids.remove(event.data);
                adapter.notifyDataSetChanged();
                showEmptyState();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, UserSpaceActivity.class);
        intent.putExtra("uid", uids.get(position));
        ActivityNavigator.startActivitySafely(this, intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.black_item_remove_btn) {
            // The tag holds the row's uid, set in getView. The row stays on screen until the
            // matching 3302 event removes it.
            FriendManager.getInstance().requestRemoveBlackList((Integer) v.getTag());
        } else {
            // The only other view that uses this listener is the no-data view, so a tap there
            // reloads the list.
            loadList();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    private class BlackAdapter extends BaseAdapter {

        /**
         * One callback shared by all rows: whenever any user's details arrive, the whole list is
         * redrawn, which fills in that user's row.
         */
        private final UserInfoManager.UserInfoCallback refresh = new UserInfoManager.UserInfoCallback() {
            @Override
            public void onResult(boolean success, UserInfo info, Object data) {
                if (success && !isFinishing()) {
                    notifyDataSetChanged();
                }
            }
        };

        @Override
        public int getCount() {
            return uids.size();
        }

        @Override
        public Object getItem(int position) {
            return uids.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The uid itself serves as the stable id of each row.
            return uids.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(BlackListActivity.this).inflate(R.layout.item_black_list, parent, false);
            }
            int uid = uids.get(position);
            // Users not known yet are fetched; the callback redraws the list.
            UserInfo info = UserInfoManager.getInstance().getUserInfoAsync(uid, refresh, null);
            TextView nickText = (TextView) convertView.findViewById(R.id.black_item_nick_tv);
            // Until the user's details are known, the row shows the numeric uid in place of a
            // nick.
            nickText.setText(info != null ? info.nick : String.valueOf(uid));
            ImageView avatar = (ImageView) convertView.findViewById(R.id.black_item_avatar_iv);
            if (info != null) {
                ImageLoader.getInstance().displayImage(info.getSmallHeadImg(), avatar, HSingApplication.optionsDefault);
            } else {
                ImageLoader.getInstance().displayImage(null, avatar, HSingApplication.optionsDefault);
            }
            TextView removeButton = (TextView) convertView.findViewById(R.id.black_item_remove_btn);
            removeButton.setText(ResourceManager.getInstance().getString(R.string.remove_black));
            // Rows are reused, so the tag is written on every bind; otherwise a recycled row would
            // unblock the user it showed before.
            removeButton.setTag(uid);
            removeButton.setOnClickListener(BlackListActivity.this);
            return convertView;
        }
    }
}
