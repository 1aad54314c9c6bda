/*
 * Lists new-follower notices for one session, lets the user follow or unfollow each sender, open
 * their profile, or delete a notice. Pages come from the shared SessionDispatcher through
 * onType97Loaded, and onLoadMore requests the next one using the last row's mId. Follow changes go
 * through FriendManager with event codes that this screen also subscribes to on the EventBus, so
 * onEvent redraws the list when they arrive. Deleting a notice hands it to the dispatcher, and the
 * row disappears in onMessageSaved. The screen registers with both the dispatcher and the EventBus
 * in onCreate and unregisters in onDestroy.
 */
package com.quavovo.hsing.ui.session;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BasicActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.database.SessionStore;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.MessageItem;
import com.quavovo.hsing.model.SessionItem;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;

public class SessionFansActivity extends BasicActivity
    implements SessionDispatcher.SessionListener, LoadMoreListener,
        ItemClickListener, EventBus.EventSubscriber,
        SessionNoticeAdapter.NoticeItemListener {
  @Override public void onType96Loaded(ArrayList<MessageItem> data) {

  }

  @Override public void onType102Loaded(ArrayList<MessageItem> data) {

  }

  @Override public void onType103Loaded(ArrayList<MessageItem> data) {

  }

  @Override public void onMessageInserted(MessageItem message) {

  }

  @Override
  public void onType101Loaded(ArrayList<MessageItem> data) {
  }

  /**
   * Appends each page of notices. An empty page leaves the list alone, and the empty view then
   * appears only if nothing was loaded before.
   */
  @Override
  public void onType97Loaded(ArrayList<MessageItem> data) {
    if (!data.isEmpty()) {
      emptyView.setVisibility(View.INVISIBLE);
      messages.addAll(data);
      adapter.notifyDataSetChanged();
    }
    if (messages.isEmpty()) {
      emptyView.setVisibility(View.VISIBLE);
    }

    // With an expected page of 20: an empty page turns load-more off, exactly 20 turns it on, and
    // 1 to 19 leaves the flag as it was.
    int expectCount = 20;
    int realCount = data.size();
    if (realCount <= 0 && realCount < expectCount) {
      adapter.setHasMore(false);
    } else if (realCount == expectCount) {
      adapter.setHasMore(true);
    }
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onSessionsRefreshed(ArrayList<SessionItem> sessions) {
  }

  @Override
  public void onSessionListLoaded(ArrayList<SessionItem> sessions) {
  }

  @Override
  public void onSessionUpdated(SessionItem session) {
  }

  @Override
  public void onMessageUpdated(MessageItem message) {
  }

  @Override
  public void onMessageDeleted(MessageItem message) {
  }

  @Override
  public void onMessageSynced(MessageItem message) {
  }

  @Override
  public void onMessagesDeleted() {
  }

  @Override
  public void onSessionRemoved(SessionItem session) {
  }

  /**
   * The removal path for deletions: the item is dropped by equality and the empty view is shown
   * once no rows remain.
   */
  @Override
  public void onMessageSaved(MessageItem message) {
    messages.remove(message);
    adapter.notifyDataSetChanged();
    if (messages.size() == 0) {
      emptyView.setVisibility(View.VISIBLE);
    }
  }

  private SessionNoticeAdapter adapter;
  private ConfirmDialog cancelFocusDialog;
  private ConfirmDialog deleteDialog;
  private SessionDispatcher messageManager;
  private ArrayList<MessageItem> messages;
  private NoDataView2 emptyView;
  private RecyclerView recyclerView;
  private int sessionId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.session_notice);
    ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.new_fans, backListener);
    // 3303 and 3304 are the codes this screen passes to focusUser and unfocusUser; all four codes
    // lead to a full redraw in onEvent.
    EventBus.getInstance().register(this, new int[] {
        3303,
        3304,
        3103,
        3203
    });
    sessionId = getIntent().getIntExtra("extra_session_id", 0);
    // Opening the screen resets the session's unread counter to 0.
    SessionStore.getInstance(getApplicationContext()).updateUnreadCount(sessionId, 0);
    initViews();
    initData();
  }

  private void initViews() {
    emptyView = (NoDataView2) findViewById(R.id.empty);
    emptyView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_msg));
  }

  /**
   * The list and adapter are created before addListener, because dispatcher callbacks write into
   * them.
   */
  private void initData() {
    messages = new ArrayList<>();
    adapter = new SessionNoticeAdapter(this, messages, this,  this);
    adapter.setLoadMoreListener(this);
    recyclerView = (RecyclerView) findViewById(R.id.notice_recyclerview);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(adapter);
    messageManager = SessionDispatcher.getInstance(getApplicationContext());
    messageManager.addListener(this);
    // Cursor 0 requests the first page.
    messageManager.requestType97Messages(0);
  }

  /**
   * Unregisters from the EventBus and the dispatcher before nulling messages, so later callbacks
   * do not reach the cleared fields.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.getInstance().unregister(this);
    if (messageManager != null) {
      messageManager.removeListener(this);
      messageManager = null;
    }
    if (messages != null) {
      messages.clear();
      messages = null;
    }
    if (cancelFocusDialog != null) {
      cancelFocusDialog.dismiss();
      cancelFocusDialog = null;
    }
    if (deleteDialog != null) {
      deleteDialog.dismiss();
      deleteDialog = null;
    }
  }

  @Override
  public void onLoadMore() {
    int msgId = 0;
    if (messages != null) {
      int count = messages.size();
      if (count != 0) {
        msgId = messages.get(count - 1).mId;
      }
    }
    if (messageManager != null) {
      messageManager.requestType97Messages(msgId);
    }
  }

  /**
   * The action button toggles following and the row body opens the sender's profile.
   */
  @Override
  public void onItemClick(int viewId, final int position) {
    switch (viewId) {
      case R.id.msg_list_item_action:
        // Checked before either branch, so offline taps neither follow nor open the confirmation
        // dialog.
        if (!NetworkMonitor.isNetworkConnected()) {
          ToastUtils.showText(HSingApplication.getInstance(),
              ResourceManager.getInstance().getString(R.string.net_is_invalid_tip));
          return;
        }
        final MessageItem item = messages.get(position);
        // Unfollowing needs confirmation, but following happens at once.
        if (FriendManager.getInstance().isFocused(item.mUid)) {
          if (cancelFocusDialog == null) {
            cancelFocusDialog = new ConfirmDialog(this);
            cancelFocusDialog.setContentGravity(Gravity.CENTER);
            cancelFocusDialog.setTitle(
                ResourceManager.getInstance().getString(R.string.cancel_focus));
            cancelFocusDialog.setMessage(
                ResourceManager.getInstance().getString(R.string.is_cancel_focus));
            cancelFocusDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no),
                new ItemSelectListener() {
                  @Override
                  public void onItemSelected(DialogHandle h, int idx) {
                    h.cancel();
                  }
                });
          }
          // Rebound on every tap because the listener captures this tap's item; the dialog itself
          // is built only once.
          cancelFocusDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes),
              new ItemSelectListener() {
                @Override
                public void onItemSelected(DialogHandle h, int idx) {
                  h.cancel();
                  FriendManager.getInstance().unfocusUser(item.mUid, 3304);
                }
              });
          cancelFocusDialog.show();
        } else {
          FriendManager.getInstance().focusUser(item.mUid, 3303);
        }
        break;
      case R.id.notice_rlayout:
        Intent intent = new Intent(this, UserSpaceActivity.class);
        intent.putExtra("uid", messages.get(position).mUid);
        ActivityNavigator.startActivitySafely(this, intent);
        break;
    }
  }

  /**
   * Every long press, whatever view it came from, offers deletion; the "yes" listener is rebound
   * each time to capture the current position.
   */
  @Override
  public void onItemLongClick(int viewId, final int position) {
    if (deleteDialog == null) {
      deleteDialog = new ConfirmDialog(this);
      deleteDialog.setContentGravity(Gravity.CENTER);
      deleteDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip_hsing));
      deleteDialog.setMessage(ResourceManager.getInstance().getString(R.string.delete_sure));
      deleteDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no),
          new ItemSelectListener() {
            @Override
            public void onItemSelected(DialogHandle h, int idx) {
              h.cancel();
            }
          });
    }
    deleteDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes),
        new ItemSelectListener() {
          @Override
          public void onItemSelected(DialogHandle h, int idx) {
            // The row is not removed here; onMessageSaved removes it from the list.
            messageManager.postMessageStore(messages.get(position));
            h.cancel();
          }
        });
    deleteDialog.show();
  }

  /**
   * Redraws every row for any of the four registered codes and ignores all others.
   */
  @Override
  public void onEvent(EventBus.EventMessage msg) {
    switch (msg.code) {
      case 3303:
      case 3103:
      case 3304:
      case 3203:
        adapter.notifyDataSetChanged();
        break;
    }
  }
}
