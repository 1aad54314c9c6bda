/*
 * Shows a paged list of gift notices for one session and lets the user open a sender's profile or
 * delete a notice. The single dispatcher instance is shared with the rest of the app: this screen
 * registers as its listener in initData, asks it for the first page with id 0, and asks for later
 * pages with the id of the last loaded message. Only the type-102 load callback and the sync
 * callback act; the rest of the listener interface is left empty. The listener is removed in
 * onDestroy.
 */
package com.quavovo.hsing.ui.session;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.BasicActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.database.SessionStore;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.MessageItem;
import com.quavovo.hsing.model.SessionItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

public class SessionGiftActivity extends BasicActivity implements SessionDispatcher.SessionListener, LoadMoreListener, SessionNoticeAdapter.NoticeItemListener, ItemClickListener {
    private RecyclerView recyclerView;

    private SessionNoticeAdapter adapter;

    /**
     * Backing list handed to the adapter, so every change here must be followed by a notify call;
     * set to null in onDestroy.
     */
    private ArrayList<MessageItem> messages;

    /**
     * Shared dispatcher that delivers results through the listener callbacks below; null after
     * onDestroy.
     */
    private SessionDispatcher messageManager;

    private NoDataView2 emptyView;

    private ConfirmDialog confirmDialog;

    /**
     * Session whose unread count is reset on open; 0 when the intent has no extra.
     */
    private int sessionId;

    /**
     * Must run before initData, which attaches the adapter to the RecyclerView found here.
     */
    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.notice_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        emptyView = (NoDataView2) findViewById(R.id.empty);
        emptyView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_gift));
    }

    /**
     * The adapter holds this same list object, so appending to messages and notifying is enough to
     * refresh the rows.
     */
    private void initData() {
        messages = new ArrayList<>();
        adapter = new SessionNoticeAdapter(this, messages, this, this);
        adapter.setLoadMoreListener(this);
        recyclerView.setAdapter(adapter);
        messageManager = SessionDispatcher.getInstance(getApplicationContext());
        messageManager.addListener(SessionGiftActivity.this);
        // Id 0 asks for the first page; the reply arrives in onType102Loaded.
        messageManager.requestType102Messages(0);
    }

    @Override
    public void onLoadMore() {
        // Request the page that follows the last loaded message
        int lastId = 0;
        // messages and messageManager are null after onDestroy, so a late load-more request does
        // nothing. With no messages loaded, lastId stays 0 and the first page is requested again.
        if (messages != null) {
            int size = messages.size();
            if (size != 0) {
                lastId = messages.get(size - 1).mId;
            }
        }
        if (messageManager != null) {
            messageManager.requestType102Messages(lastId);
        }
    }

    /**
     * Appends a page and refreshes the empty view and the adapter's load-more flag.
     */
    @Override
    public void onType102Loaded(ArrayList<MessageItem> list) {
        if (!list.isEmpty()) {
            emptyView.setVisibility(View.INVISIBLE);
            messages.addAll(list);
            adapter.notifyDataSetChanged();
        }
        // Reached on an empty page too, so an empty first page shows the empty view while an empty
        // later page keeps the loaded rows.
        if (messages.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
        // A page of 20 or more means more may follow. For example, 20 items enable load-more and 7
        // items disable it.
        if (list.size() >= 20) {
            adapter.setHasMore(true);
        } else {
            adapter.setHasMore(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_notice);
        ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.gift, backListener);
        sessionId = getIntent().getIntExtra("extra_session_id", 0);
        // Clears the session's unread count as soon as the screen opens.
        SessionStore.getInstance(getApplicationContext()).updateUnreadCount(sessionId, 0);
        initViews();
        initData();
    }

    /**
     * Unregistering stops the dispatcher from calling back into this finished activity after the
     * list has been cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (messageManager != null) {
            messageManager.removeListener(this);
            messageManager = null;
        }
        if (messages != null) {
            messages.clear();
            messages = null;
        }
    }

    /**
     * The remaining callbacks do nothing; this screen only handles gift pages and sync results.
     */
    @Override
    public void onSessionListLoaded(ArrayList<SessionItem> list) {

    }

    @Override
    public void onSessionsRefreshed(ArrayList<SessionItem> list) {

    }

    @Override
    public void onSessionUpdated(SessionItem session) {

    }

    @Override
    public void onSessionRemoved(SessionItem session) {

    }


    @Override
    public void onType96Loaded(ArrayList<MessageItem> list) {

    }

    @Override
    public void onType97Loaded(ArrayList<MessageItem> list) {

    }

    @Override
    public void onType101Loaded(ArrayList<MessageItem> list) {

    }

    @Override
    public void onType103Loaded(ArrayList<MessageItem> list) {

    }

    @Override
    public void onMessageSaved(MessageItem message) {

    }

    @Override
    public void onMessageInserted(MessageItem message) {

    }

    @Override
    public void onMessageUpdated(MessageItem message) {

    }

    @Override
    public void onMessageDeleted(MessageItem message) {

    }

    @Override
    public void onMessagesDeleted() {

    }

    /**
     * Removes the item whose sync was confirmed, matched through equals. If nothing matches, the
     * list is unchanged but still redrawn.
     */
    @Override
    public void onMessageSynced(MessageItem message) {
        messages.remove(message);
        adapter.notifyDataSetChanged();
        if (messages.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * view is the id of the clicked row view; only the row layout id opens the sender's space, and
     * any other id is ignored.
     */
    @Override
    public void onItemClick(int view, int position) {
        switch (view) {
            case R.id.notice_rlayout:
                Intent intent = new Intent(this, UserSpaceActivity.class);
                intent.putExtra("uid", messages.get(position).mUid);
                ActivityNavigator.startActivitySafely(this, intent);
                break;
        }
    }

    /**
     * The dialog and its cancel button are built once and reused.
     */
    @Override
    public void onItemLongClick(int view, int position) {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(this);
            confirmDialog.setMessageGravity(Gravity.CENTER);
            confirmDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip_hsing));
            confirmDialog.setMessage(ResourceManager.getInstance().getString(R.string.delete_sure));
            confirmDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle dialog, int itemIndex) {
                    dialog.cancel();
                }
            });
        }
        // The confirm button is set again on every long press so it captures the current position.
        // Confirming posts a sync for that message, and the row is removed later in
        // onMessageSynced.
        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int itemIndex) {
                messageManager.postMessageSync(messages.get(position));
                dialog.cancel();
            }
        });
        confirmDialog.show();
    }
}
