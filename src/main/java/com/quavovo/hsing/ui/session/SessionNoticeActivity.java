/*
 * Shows a paged list of notices for one session in one of two modes chosen by the "extra_activity"
 * intent value: 10 lists chorus notices (type 96), and any other value lists "good" notices (type
 * 103). The mode picks the toolbar title, the empty-view text and which dispatcher request
 * loadMessages sends. Both load callbacks pass through showMessages, so the paging logic is
 * shared. A long press asks for confirmation and posts a mark request. Items are dropped from the
 * list when the dispatcher reports them deleted or updated.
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
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.NoDataView2;

import java.util.ArrayList;

public class SessionNoticeActivity extends BasicActivity implements SessionDispatcher.SessionListener, LoadMoreListener, ItemClickListener, SessionNoticeAdapter.NoticeItemListener {
    private RecyclerView recyclerView;

    private SessionNoticeAdapter adapter;

    /**
     * Backing list shared with the adapter; every change is followed by a notify call. It is null
     * after onDestroy.
     */
    private ArrayList<MessageItem> messages;

    /**
     * Shared dispatcher that delivers results to this listener; null after onDestroy.
     */
    private SessionDispatcher messageManager;

    private NoDataView2 emptyView;

    private ConfirmDialog confirmDialog;

    // 10 opens the chorus notice list, anything else the "good" list
    private int activityType;

    /**
     * Session whose unread count is reset on open; 0 when the extra is absent.
     */
    private int sessionId;

    /**
     * Reads activityType, so it must run after the intent extras are read in onCreate. In chorus
     * mode the empty view keeps its default text.
     */
    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.notice_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        emptyView = (NoDataView2) findViewById(R.id.empty);
        if (activityType != 10) {
            emptyView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_good));
        }
    }

    /**
     * initData needs the RecyclerView from initViews. Loading starts with id 0, which asks for the
     * first page.
     */
    private void initData() {
        messages = new ArrayList<>();
        adapter = new SessionNoticeAdapter(this, messages, this, this);
        adapter.setLoadMoreListener(this);
        recyclerView.setAdapter(adapter);
        messageManager = SessionDispatcher.getInstance(getApplicationContext());
        messageManager.addListener(SessionNoticeActivity.this);
        loadMessages(0);
    }

    /**
     * Routes a page request by mode, so both the first load and load-more go through here. It
     * returns early once onDestroy has cleared the dispatcher.
     */
    private void loadMessages(int lastId) {
        if (messageManager == null) {
            return;
        }
        if (activityType == 10) {
            messageManager.requestType96Messages(lastId);
        } else {
            messageManager.requestType103Messages(lastId);
        }
    }

    /**
     * Both mode callbacks call showMessages.
     */
    @Override
    public void onType96Loaded(ArrayList<MessageItem> list) {
        showMessages(list);
    }

    /**
     * Removes by equals; if no entry matches, the list is unchanged but redrawn. Removing the last
     * item shows the empty view.
     */
    private void removeMessage(MessageItem message) {
        messages.remove(message);
        adapter.notifyDataSetChanged();
        if (messages.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMessageDeleted(MessageItem message) {
        removeMessage(message);
    }

    @Override
    public void onType103Loaded(ArrayList<MessageItem> list) {
        showMessages(list);
    }

    /**
     * Appends the page, updates the empty view, then sets the load-more flag from the page size.
     * Exactly 20 items set hasMore to true, 0 items set it to false, and other sizes (for example
     * 7 or 25) leave the flag as it was.
     */
    private void showMessages(ArrayList<MessageItem> list) {
        if (!list.isEmpty()) {
            emptyView.setVisibility(View.INVISIBLE);
            messages.addAll(list);
            adapter.notifyDataSetChanged();
        }
        if (messages.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
        int size = list.size();
        if (size > 0 || size >= 20) {
            if (size == 20) {
                adapter.setHasMore(true);
            }
        } else {
            adapter.setHasMore(false);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_notice);
        // activityType and sessionId stay 0 without an intent, which selects the "good" mode.
        if (getIntent() != null) {
            activityType = getIntent().getIntExtra("extra_activity", 0);
            sessionId = getIntent().getIntExtra("extra_session_id", 0);
        }
        if (activityType == 10) {
            ToolbarHelper.setTitleWithBackButton(getToolbar(), this,
                    ResourceManager.getInstance().getString(R.string.chorus_notice), backListener);
        } else {
            ToolbarHelper.setTitleWithBackButton(getToolbar(), this,
                    ResourceManager.getInstance().getString(R.string.good), backListener);
        }
        // Clears the session's unread count on open. This runs before initViews and initData,
        // which depend on activityType.
        SessionStore.getInstance(getApplicationContext()).updateUnreadCount(sessionId, 0);
        initViews();
        initData();
    }

    /**
     * Dismisses the dialog and unregisters from the dispatcher before the list is cleared, so no
     * later callback reaches this activity.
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
     * view is the id of the clicked child: the work view opens the song by mSongId, and the row
     * layout opens the user's space by mUid. Any other id does nothing.
     */
    @Override
    public void onItemClick(int view, int position) {
        switch (view) {
            case R.id.msg_list_item_work:
                Intent intent = new Intent(this, FriendsSongActivity.class);
                intent.putExtra("extra_song_id", messages.get(position).mSongId);
                ActivityNavigator.startActivitySafely(this, intent);
                break;
            case R.id.notice_rlayout:
                intent = new Intent(this, UserSpaceActivity.class);
                intent.putExtra("uid", messages.get(position).mUid);
                ActivityNavigator.startActivitySafely(this, intent);
                break;
        }
    }

    @Override
    public void onItemLongClick(int view, int position) {
        // Built once and reused. Only the confirm button below changes between long presses.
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
        // Rebinding captures the current position. Confirming posts a mark request for that
        // message.
        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle dialog, int itemIndex) {
                messageManager.postMessageMark(messages.get(position));
                dialog.cancel();
            }
        });
        confirmDialog.show();
    }

    @Override
    public void onLoadMore() {
        // Request the page that follows the last loaded message
        int lastId = 0;
        // Sends the last loaded id as the paging cursor; with no messages loaded, it sends 0 and
        // the first page is requested again.
        if (messages != null) {
            int size = messages.size();
            if (size != 0) {
                lastId = messages.get(size - 1).mId;
            }
        }
        loadMessages(lastId);
    }

    /**
     * Callbacks for other message types and session events are ignored here.
     */
    @Override
    public void onType97Loaded(ArrayList<MessageItem> list) {

    }

    @Override
    public void onType101Loaded(ArrayList<MessageItem> list) {

    }

    @Override
    public void onType102Loaded(ArrayList<MessageItem> list) {

    }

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
    public void onMessageInserted(MessageItem message) {

    }

    /**
     * An update report removes the item from this list, the same as a deletion.
     */
    @Override
    public void onMessageUpdated(MessageItem message) {
        removeMessage(message);
    }

    @Override
    public void onMessageSaved(MessageItem message) {

    }

    @Override
    public void onMessageSynced(MessageItem message) {

    }

    @Override
    public void onMessagesDeleted() {

    }
}
