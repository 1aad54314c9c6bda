/*
 * Right-hand drawer listing room users from KRoomJNI with paging. setUsers replaces the list,
 * addUsers appends only uids not yet present, and onLoadMore asks for the next 20 starting from
 * the current count. Drawer callbacks toggle canRefresh, so while the drawer is moving or open a
 * non-empty list is not replaced. Setup happens in onFinishInflate, or on attach when no adapter
 * exists yet.
 */
package com.quavovo.hsing.views;

import JNI.pack.KRoomJNI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.adapter.KRoomRightMenuAdapter;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.utils.ResourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KRoomDrawerLayout extends DrawerLayout implements AdapterView.OnItemClickListener, LoadMoreListener,
        DrawerLayout.DrawerListener {
    private RecyclerView userList;
    private TextView onlineCountView;
    private ArrayList<Object> items;
    private KRoomRightMenuAdapter userAdapter;
    private KRoomDialogManager presenter;
    /**
     * True only while the drawer is closed; the drawer callbacks below flip it.
     */
    private boolean canRefresh = true;
    private Context context;

    public KRoomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KRoomDrawerLayout(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A layout built in code has its children only once added, so it is set up on attach.
        if (userAdapter == null) {
            initView();
        }
    }

    private void initView() {
        addDrawerListener(this);
        items = new ArrayList<Object>();
        userAdapter = new KRoomRightMenuAdapter(items);
        userAdapter.setHasMore(true);
        userAdapter.setLoadMoreListener(this);
        userAdapter.setOnItemClickListener(this);

        onlineCountView = (TextView) findViewById(R.id.right_menu_online_tv);
        onlineCountView.setText(String.format(Locale.US, ResourceManager.getInstance().getString
                (R.string.online_num_d), 0));
        userList = (RecyclerView) findViewById(R.id.right_menu_listview);
        userList.setLayoutManager(new LinearLayoutManager(context));
        userList.setAdapter(userAdapter);
    }

    /**
     * Skips any incoming user whose uid is already listed. For example, 20 listed and 20 incoming
     * with 5 repeats gives 35 items. hasMore stays true while the adapter's count is below the JNI
     * user total, e.g. 35 of 50.
     */
    public void addUsers(List<KRoomUserInfo> userInfos) {
        onlineCountView.setText(String.format(Locale.US, ResourceManager.getInstance().getString
                (R.string.online_num_d), KRoomJNI.getUserNum()));
        List<KRoomUserInfo> list = new ArrayList<KRoomUserInfo>();
        for (KRoomUserInfo info : userInfos) {
            boolean flag = true;
            for (int i = 0; i < items.size(); ++i) {
                // Casts every entry, so items must hold only KRoomUserInfo objects.
                if (((KRoomUserInfo) items.get(i)).getUid() == info.getUid()) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                list.add(info);
            }
        }
        items.addAll(list);
        userAdapter.notifyDataSetChanged();
        if (userAdapter.getItemCount() < KRoomJNI.getUserNum()) {
            userAdapter.setHasMore(true);
        } else {
            userAdapter.setHasMore(false);
        }
    }

    public void setUsers(List<KRoomUserInfo> users) {
        // Ignored while the drawer is open or sliding, unless the list is still empty; a first
        // load always goes through.
        if(!canRefresh && !items.isEmpty()) {
            return;
        }
        onlineCountView.setText(String.format(Locale.US, ResourceManager.getInstance().getString
                (R.string.online_num_d), KRoomJNI.getUserNum()));
        items.clear();
        items.addAll(users);
        userAdapter.notifyDataSetChanged();
        // A page of fewer than 20 is taken as the last one; 20 matches the page size used by
        // onLoadMore.
        if (users.size() < 20) {
            userAdapter.setHasMore(false);
        } else {
            userAdapter.setHasMore(true);
        }
    }

    public void detachListener() {
        removeDrawerListener(this);
    }

    @Override
    public void onLoadMore() {
        // Uses the current count as the offset, e.g. 40 loaded requests entries 40 to 59.
        KRoomJNI.getUserListMore(items.size(), 20);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = items.get(position);
        if (!(item instanceof KRoomUserInfo)) {
            return;
        }
        // Refreshes first and then re-fetches the user by uid; if the lookup returns null,
        // kickUser is not called.
        presenter.refreshRoom();
        KRoomUserInfo userInfo = KRoomJNI.fetchKRoomUserInfo(((KRoomUserInfo) item).getUid());
        if (userInfo != null) {
            presenter.kickUser(userInfo);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the given sizes as EXACTLY, because DrawerLayout refuses measure specs that are
        // not exact.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public void setPresenter(KRoomDialogManager presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        canRefresh = true;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        canRefresh = false;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        canRefresh = false;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
