/*
 * Shows either the current user's fans (queryType 2) or the users they follow, as a paged list in
 * which each row offers a follow, unfollow or private-chat action. Loading is driven by bus
 * events. A full-list event fills allUsers, and each page event copies the next 20-entry slice
 * into shownUsers, which the adapter displays, attaching the user details carried by that event.
 * For fans, FriendManager.refreshList runs first, and its 305 event starts the page load at page
 * 0. Follow and unfollow requests carry the row position, and their result events update that
 * row's flags and fan count; the other focus events find rows by uid.
 */
package com.quavovo.hsing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.FocusUserAdapter2;
import com.quavovo.hsing.adapter.FocusUserAdapter2.OnActionClickListener;
import com.quavovo.hsing.adapter.FocusUserAdapter2.OnItemClickListener;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.event.EventBus.EventSubscriber;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.request.FocusUserLoadTask;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.model.FocusUser;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.ToastUtils;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: FansListActivity
 * @Description: 粉丝列表
 */
public class FansListActivity extends BasicActivity implements OnItemClickListener, EventSubscriber, OnActionClickListener, LoadMoreListener, View.OnClickListener {

    /**
     * 真正用来显示的列表
     **/
    private ArrayList<FocusUser> shownUsers;
    /**
     * 所有的列表
     **/
    private ArrayList<FocusUser> allUsers;
    /**
     * Bound to shownUsers itself, so every change to that list is followed by a notify call.
     */
    private FocusUserAdapter2 adapter;
    private RecyclerView recyclerView;
    /**
     * Built on first use by isActivityAlive and reused for each unfollow; dismissed and cleared in
     * onDestroy.
     */
    private ConfirmDialog confirmDialog;

    /**
     * 空视图
     **/
    private NoDataView2 emptyView;
    private LoadingDialog loadingDialog;
    /**
     * 2 means the fans list; any other value is treated as the follow list.
     */
    private int queryType;
    /**
     * Zero-based page number; onLoadMore increments it, and appendPage receives the page number
     * back through event.extra.
     */
    private int pageIndex;
    /**
     * 1 shows follow or unfollow on each row's action button; any other value opens a private chat
     * instead.
     */
    private int buttonType;
    /**
     * Row of the last action click; the confirm dialog's Yes button reads it later to know whom to
     * unfollow.
     */
    private int clickedPosition;

    /**
     * Closes the unfollow confirm dialog if one exists and drops the reference; called from
     * onDestroy.
     */
    private void registerLogoutReceiver() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Shows the unfollow confirm dialog, building it on the first call.
     */
    private void isActivityAlive() {
        if (confirmDialog == null) {
            createCancelFocusDialog(this);
        }
        confirmDialog.show();
    }

    private void initView() {

        loadingDialog = new LoadingDialog(this);

        allUsers = new ArrayList<FocusUser>();
        shownUsers = new ArrayList<FocusUser>();
        emptyView = (NoDataView2) findViewById(R.id.activity_fans_list_emptyview);
        emptyView.setOnClickListener(this);
        if (queryType == 2) {
            emptyView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_fans_tip));
        } else {
            emptyView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_focus_user_tip));
        }

        adapter = new FocusUserAdapter2(shownUsers, buttonType);
        adapter.setOnItemClickListener(this);
        adapter.setOnActionClickListener(this);
        adapter.setLoadMoreListener(this);

        //设置布局样式
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        //设置recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.activity_fans_list_ptr_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        //设置固定大小
        recyclerView.setHasFixedSize(true);

        //加载适配器
        recyclerView.setAdapter(adapter);

    }

    /**
     * 上拉加载更多触发
     */
    @Override
    public void onLoadMore() {
        // Requests the next page with queryType as the list type; the slice is added when the
        // matching 302 or 304 event arrives.
        pageIndex++;
        ThreadPoolManager.getInstance().executeLong(new FocusUserLoadTask(pageIndex, queryType));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fans_list);
        // Defaults: a missing query type opens the fans list, and a missing button type shows
        // follow actions.
        queryType = getIntent().getIntExtra("extra_query_type", 2);
        pageIndex = 0;
        buttonType = getIntent().getIntExtra("extra_btn_type", 1);
        //初始化控件
        initView();
        //本界面是粉丝列表还是关注列表需要根持调用不同的请求接口,首先处理本界面是哪个列表的请求
        if (queryType == 2) {
            // The fans list listens for its own load codes (303, 304, 305) and its own follow
            // codes (3101, 3201); 3103, 3203 and 3105 are shared with the follow list.
            ToolbarHelper.setTitleWithBackButton(getToolbar(), this, ResourceManager.getInstance().getString(R.string.all_fans), backListener);
            //关注、取消关注回调
            EventBus.getInstance().register(this, new int[]{303, 304, 3101, 3201, 3103, 3203, 3105, 305});

            if (NetworkMonitor.isNetworkConnected()) {
                loadingDialog.show();
                // The page load starts only once the 305 event reports that this refresh
                // succeeded.
                FriendManager.getInstance().refreshList(2);
            } else {
                ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                emptyView.showLoadFail();
            }
        } else {
            ToolbarHelper.setTitleWithBackButton(getToolbar(), this, ResourceManager.getInstance().getString(R.string.all_focus), backListener);
            // The follow list uses 301 and 302 for loading and 3102 and 3202 for its own follow
            // actions.
            EventBus.getInstance().register(this, new int[]{301, 302, 3102, 3202, 3103, 3203, 3105});

            if (NetworkMonitor.isNetworkConnected()) {
                loadingDialog.show();
                // The follow list skips the refresh step and requests page 0 directly with type 1.
                ThreadPoolManager.getInstance().executeLong(new FocusUserLoadTask(pageIndex, 1));
            } else {
                ToastUtils.showText(HSingApplication.getInstance(), ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
                emptyView.showLoadFail();
            }

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
        // Dismisses any open unfollow dialog before the loading dialog is closed.
        registerLogoutReceiver();
        loadingDialog.dismiss();
    }

    /**
     * 空布局点击事件
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.no_data_root_layout:
                emptyView.hide();
                loadingDialog.show();
                // A retry restarts from page 0.
                if (queryType == 2) {
                    // For fans, pageIndex is reset by the 305 handler once this refresh succeeds.
                    FriendManager.getInstance().refreshList(2);
                } else {
                    pageIndex = 0;
                    ThreadPoolManager.getInstance().executeLong(new FocusUserLoadTask(pageIndex, 1));
                }
                break;

        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(this, UserSpaceActivity.class);
        // The profile screen is opened with the row's uid.
        intent.putExtra("uid", shownUsers.get(position).mUid);

        ActivityNavigator.startActivitySafely(this, intent);
    }

    @Override
    public void onActionClick(View v, int position) {
        // Saved before any dialog opens, because the confirm dialog's Yes handler reads it later.
        clickedPosition = position;
        FocusUser user = shownUsers.get(position);
        if (buttonType == 1) {
            // An already-followed user gets a confirmation before being unfollowed; otherwise the
            // follow request is sent at once.
            if (user.isFocus) {
                isActivityAlive();
            } else {
                if (queryType == 2) {
                    // The position comes back as event.data so that the result updates the right
                    // row; 3101 and 3102 tell the two list types apart.
                    FriendManager.getInstance().focusUserAsync(user.mUid, 3101, position, null);
                } else {
                    FriendManager.getInstance().focusUserAsync(user.mUid, 3102, position, null);
                }
            }
        } else {
            // When buttonType is not 1, the action button starts a private chat with this user.
            Intent intent = new Intent(this, PrivateChatActivity.class);
            intent.putExtra("opposite_uid", user.mUid);
            intent.putExtra("opposite_nick", user.mUserInfo.nick);
            startActivity(intent);
        }
    }

    /**
     * 处理事件总线消息
     */
    @Override
    public void onEvent(EventMessage event) {

        // Events that arrive after the screen has started closing are ignored.
        if (isFinishing()) {
            return;
        }
        switch (event.code) {
            case 301:
            case 303:
                // On failure the shown list is emptied, and the empty view shows no-data or
                // load-fail depending on which flag the event set.
                if (!event.success) {
                    loadingDialog.dismiss();
                    shownUsers.clear();
                    adapter.notifyDataSetChanged();
                    if (event.empty) {
                        emptyView.showNoData();
                    } else if (event.netInvalid) {
                        emptyView.showLoadFail();
                    }
                } else {
                    emptyView.hide();

                    // On success allUsers is replaced by the full list; nothing is displayed until
                    // a 302 or 304 page event copies a slice into shownUsers.
                    shownUsers.clear();
                    allUsers.clear();
                    ArrayList<FocusUser> fanUsers = (ArrayList<FocusUser>) event.data;
                    allUsers.addAll(fanUsers);
                }
                break;
            case 302:
            case 304:
                loadingDialog.dismiss();
                // event.extra carries the page number to slice out of allUsers, and event.data
                // carries the details for the users on that page.
                appendPage((SparseArray<UserInfo>) event.data, (Integer) event.extra);
                break;
            case 3101:
            case 3102:
                if (event.handleError()) {
                    return;
                }
                if (event.success) {
                    // data is the position passed to focusUserAsync in onActionClick.
                    if (shownUsers.size() > (Integer) event.data && (Integer) event.data >= 0) {
                        FocusUser user = shownUsers.get((Integer) event.data);
                        user.isFocus = true;
                        if (queryType == 2) {
                            // On the fans list, following a fan back makes the relation mutual.
                            user.isEachFocus = true;
                        }
                        // event.count holds the user's new fan total.
                        user.mUserInfo.fansNum = (Integer) event.count;
                        adapter.notifyItemChanged((Integer) event.data);
                    }
                }
                break;
            // Unfollow results mirror the follow case and clear the follow flags on the row given
            // by event.data.
            case 3201:
            case 3202:
                if (event.handleError()) {
                    return;
                }
                if (event.success) {
                    if (shownUsers.size() > (Integer) event.data && (Integer) event.data >= 0) {
                        FocusUser user = shownUsers.get((Integer) event.data);
                        user.isFocus = false;
                        if (queryType == 2) {
                            user.isEachFocus = false;
                        }
                        user.mUserInfo.fansNum = (Integer) event.count;
                    }
                    adapter.notifyItemChanged((Integer) event.data);
                }
                break;
            // These events find the user by uid in event.extra rather than by row, and carry the
            // new fan count in event.data; 3103 and 3105 mark the user followed, 3203 unfollowed.
            case 3103:
                if (event.success) {
                    updateFocusState(event, true);
                }
                break;
            case 3203:
                if (event.success) {
                    updateFocusState(event, false);
                }
                break;
            case 3105:
                if (event.success) {
                    updateFocusState(event, true);
                }
                break;

            case 305:
                if (!event.success) {
                    loadingDialog.dismiss();
                    if (event.netInvalid) {
                        emptyView.showLoadFail();
                    }
                } else {
                    // The fans refresh succeeded, so paging restarts at page 0 with type 2.
                    pageIndex = 0;
                    ThreadPoolManager.getInstance().executeLong(new FocusUserLoadTask(pageIndex, 2));
                }
                break;

            default:
                break;
        }
    }

    /**
     * 刷新分页列表
     **/
    private void appendPage(SparseArray<UserInfo> userInfos, int pageIndex) {
        // Example: with 45 users, page 2 gives start 40 and end 60, which is clipped to 45, so 5
        // users are added; shownUsers then holds all 45 and load-more is turned off.
        int start = pageIndex * 20;
        int end = start + 20;
        // 判断列表是否越界
        int size = allUsers.size();
        if (end >= size) {
            end = size;
        }
        List<FocusUser> page = allUsers.subList(start, end);

        // 将指定的列表添加到列表中
        shownUsers.addAll(page);

        // 加载全部完成
        if (shownUsers.size() == size) {
            adapter.setLoadMoreEnabled(false);
        }
        adapter.notifyDataSetChanged();

        // 刷新单条记录
        int lastSize = shownUsers.size();
        end = end >= lastSize ? lastSize : end;
        for (; start < end; start++) {
            if (start < 0 || start >= lastSize) {
                break;
            }
            FocusUser user = shownUsers.get(start);

            // userInfos is keyed by uid; rows whose uid it lacks keep their current details.
            UserInfo info = userInfos.get(user.mUid);
            if (info != null) {
                user.mUserInfo = info;
                adapter.notifyItemChanged(start);
            }
        }
    }

    /**
     * Updates every shown row whose uid equals event.extra, not only the first, setting the follow
     * flag and, where details are loaded, the fan count from event.data.
     */
    private void updateFocusState(EventMessage event, boolean isFocus) {
        int size = shownUsers.size();
        for (int i = 0; i < size; i++) {
            FocusUser user = shownUsers.get(i);
            if (user.mUid == (Integer) event.extra) {
                user.isFocus = isFocus;
                if (queryType == 2) {
                    user.isEachFocus = isFocus;
                }
                UserInfo info = user.mUserInfo;
                if (info != null) {
                    info.fansNum = (Integer) event.data;
                }
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * 确认取消关注对话框
     */
    private ConfirmDialog createCancelFocusDialog(Context context) {
        // Assigns the confirmDialog field directly, so isActivityAlive can show the dialog right
        // after this call.
        confirmDialog = new ConfirmDialog(this);
        // 显示在中间
        confirmDialog.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // 确认取消信息
        confirmDialog.setMessage(ResourceManager.getInstance().getString(R.string.is_cancel_focus));
        // 取消
        confirmDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle handle, int which) {
                handle.cancel();
            }
        });
        // 确定
        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle handle, int which) {
                handle.cancel();
                // clickedPosition is read when Yes is pressed, so the unfollow targets the row set
                // by the latest onActionClick; 3201 or 3202 routes the result to the matching
                // unfollow handler.
                FocusUser user = shownUsers.get(clickedPosition);
                if (queryType == 2) {
                    FriendManager.getInstance().unfocusUserAsync(user.mUid, 3201, clickedPosition, null);
                } else {
                    FriendManager.getInstance().unfocusUserAsync(user.mUid, 3202, clickedPosition, null);
                }
            }
        });
        return confirmDialog;
    }

}
