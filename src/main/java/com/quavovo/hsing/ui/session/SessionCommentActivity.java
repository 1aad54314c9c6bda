/*
 * Shows the comment messages of one session as a paged list and lets the user reply to, open the
 * song of, or delete a comment. Pages arrive from the shared SessionDispatcher through
 * onType101Loaded, and onLoadMore asks for the next page using the last row's mId as the cursor.
 * Row clicks record selectedPosition, which the action menu, the reply hint and onMessageSend all
 * read later, so the row clicked last is the row being answered. A reply is posted over HTTP, and
 * on success it also sends a custom message to the commented user. The activity registers with the
 * dispatcher in initData and unregisters in onDestroy.
 */
package com.quavovo.hsing.ui.session;

import JNI.pack.ProtoInterface;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.BasicActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.database.SessionStore;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.listener.ItemClickListener;
import com.quavovo.hsing.listener.ItemLongClickListener;
import com.quavovo.hsing.listener.LoadMoreListener;
import com.quavovo.hsing.model.MessageItem;
import com.quavovo.hsing.model.SessionItem;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.KeyboardResizeHelper;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.ChatInputLayout;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.InterceptRelativeLayout;
import com.quavovo.hsing.views.LoadingDialog;
import com.quavovo.hsing.views.NoDataView2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionCommentActivity extends BasicActivity
    implements SessionDispatcher.SessionListener,
        ItemClickListener,
        ItemLongClickListener,
        InterceptRelativeLayout.TouchWatcher,
        ChatInputLayout.ChatCallback,
        LoadMoreListener {

  /**
   * Only long presses on the content area of a row are handled. The dialog and its "no" button are
   * built once, and later presses reuse them.
   */
  @Override
  public void onItemLongClick(int viewId, final int position) {
    switch (viewId) {
      case R.id.msg_list_item_content_layout:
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
        // The "yes" button is set again on every press because its listener captures this press's
        // position; reusing the first listener would delete the row pressed first.
        deleteDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes),
            new ItemSelectListener() {
              @Override
              public void onItemSelected(DialogHandle h, int idx) {
                // The row is not removed here. It is removed from the list in onMessageInserted
                // after the dispatcher is handed the item.
                messageManager.postMessageInsert(messages.get(position));
                h.cancel();
              }
            });
        deleteDialog.show();
        break;
    }
  }

  @Override public void onType96Loaded(ArrayList<MessageItem> data) {
  }

  /**
   * Receives one page of comment messages; the rows are appended, so later pages extend the list
   * rather than replace it.
   */
  @Override
  public void onType101Loaded(ArrayList<MessageItem> data) {
    // An empty page leaves the list untouched, and the empty view is then shown only if nothing
    // was loaded before either.
    if (!data.isEmpty()) {
      emptyView.setVisibility(View.INVISIBLE);
      messages.addAll(data);
      adapter.notifyDataSetChanged();
    }
    if (messages.isEmpty()) {
      emptyView.setVisibility(View.VISIBLE);
    }
    // 20 is treated as the page size: a page of 20 or more keeps the load-more footer active, and
    // a page of 19 or fewer turns it off.
    if (data.size() >= 20) {
      adapter.setHasMore(true);
    } else {
      adapter.setHasMore(false);
    }
  }

  @Override
  public void onType102Loaded(ArrayList<MessageItem> data) {

  }

  @Override
  public void onType103Loaded(ArrayList<MessageItem> data) {
  }

  @Override
  public void onType97Loaded(ArrayList<MessageItem> data) {
  }

  @Override
  public void onSessionsRefreshed(ArrayList<SessionItem> sessions) {
  }

  @Override
  public void onSessionListLoaded(ArrayList<SessionItem> sessions) {
  }

  @Override
  public void onMessageSynced(MessageItem message) {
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

  /**
   * Drops the item from the list with ArrayList.remove(Object), which removes only the first
   * element equal to it, then shows the empty view once the last row is gone.
   */
  @Override
  public void onMessageInserted(MessageItem message) {
    messages.remove(message);
    adapter.notifyDataSetChanged();
    if (messages.isEmpty()) {
      emptyView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onMessagesDeleted() {
  }

  @Override
  public void onSessionRemoved(SessionItem session) {
  }

  @Override
  public void onMessageSaved(MessageItem message) {
  }

  /**
   * Handles the action menu built in initData, where positions 0, 1 and 2 are reply, open song
   * page and delete. Position 3, cancel, matches no case and only closes the menu.
   */
  private final class MenuClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
        final long id) {
      // The list can shrink while the menu is open, for example through onMessageInserted. A stale
      // index then just closes the menu.
      if (selectedPosition >= messages.size()) {
        menuDialog.cancel();
        return;
      }
      switch (position) {
        case 0: {
          showReplyHint(messages.get(selectedPosition));
          break;
        }
        case 1: {
          Intent intent = new Intent(SessionCommentActivity.this, FriendsSongActivity.class);
          // The song page receives the song id of the row chosen before the menu opened, not of
          // the menu position.
          intent.putExtra("extra_song_id", messages.get(selectedPosition).mSongId);
          ActivityNavigator.startActivitySafely(SessionCommentActivity.this, intent);
          break;
        }
        // Delete from the menu goes through the same dispatcher call as the confirmed long press,
        // but without a confirmation dialog.
        case 2:
          messageManager.postMessageInsert(messages.get(selectedPosition));
          break;
      }

      menuDialog.cancel();
    }
  }

  private void showReplyHint(MessageItem item) {
    if (item.mName != null) {
      chatInput.editItem.getEditText().setHint(ResourceManager.getInstance()
          .getString(R.string.friends_song_comment_layout_answer) + " @" + item.mName + ":");
    } else {
      chatInput.editItem.getEditText()
          .setHint(ResourceManager.getInstance().getString(R.string.comment_hint));
    }
    chatInput.showInput(true, true);
  }

  private NoDataView2 emptyView;
  private RecyclerView recyclerView;
  private SessionCommentAdapter adapter;
  private ConfirmDialog deleteDialog;
  private SessionDispatcher messageManager;
  private ArrayList<MessageItem> messages;
  private MenuClickListener menuListener;
  private BaseDialog2 menuDialog;
  private ArrayList<ActionMenu.ActionMenuItem> menuItems;
  private LoadingDialog loadingDialog;
  private ChatInputLayout chatInput;
  private InterceptRelativeLayout interceptLayout;
  /**
   * Read from the launching intent; 0 when the extra is missing.
   */
  private int sessionId;
  /**
   * Index into messages of the row clicked last; it starts at 0, so before any click a send
   * targets the first row.
   */
  private int selectedPosition;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.session_comment);
    KeyboardResizeHelper.attach(this);
    ToolbarHelper.setTitleResourceWithListener(getToolbar(), this, R.string.comment, backListener);
    sessionId = getIntent().getIntExtra("extra_session_id", 0);
    // Opening the screen resets the session's unread counter to 0.
    SessionStore.getInstance(getApplicationContext()).updateUnreadCount(sessionId, 0);
    // Views, the list and the adapter must exist before initData registers the listener, because
    // the dispatcher's callbacks write into them.
    initViews();
    initData();
  }

  private void initViews() {
    chatInput = (ChatInputLayout) findViewById(R.id.chat_bottombar);
    chatInput.setChatCallback(this);
    loadingDialog = new LoadingDialog(this);
    messages = new ArrayList<>();
    adapter = new SessionCommentAdapter(this, messages, this);
    adapter.setLoadMoreListener(this);
    adapter.setLongClickListener(this);
    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.setHasFixedSize(true);
    recyclerView.setAdapter(adapter);
    emptyView = (NoDataView2) findViewById(R.id.empty);
    emptyView.setNoDataText(ResourceManager.getInstance().getString(R.string.no_comment));
    interceptLayout = (InterceptRelativeLayout) findViewById(R.id.intercept_main_layout);
    interceptLayout.setWatcher(this);
    interceptLayout.setWatchView(chatInput);
  }

  private void initData() {
    messageManager = SessionDispatcher.getInstance(getApplicationContext());
    messageManager.addListener(this);
    // 0 as the cursor asks for the first page; onLoadMore passes the last row's mId for later
    // pages.
    messageManager.requestType101Messages(0);
    // The order of these four items fixes the positions that MenuClickListener switches on.
    menuItems = new ArrayList<>();
    menuItems.add(new ActionMenu.ActionMenuItem(
        ResourceManager.getInstance().getString(R.string.friends_song_comment_layout_answer),
        false, 0));
    menuItems.add(
        new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.to_song_page),
            false, 0));
    menuItems.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.delete),
        false, 1));
    menuItems.add(
        new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.cancel),
            false, 0));
    menuListener = new MenuClickListener();
  }

  /**
   * Back closes one layer at a time: first the emoji panel, then the input bar, and only when
   * neither is visible does it leave the screen.
   */
  @Override
  public void onBackPressed() {
    if (chatInput.emojiLayout.getVisibility() == View.VISIBLE) {
      chatInput.emojiLayout.setVisibility(View.GONE);
    } else if (chatInput.getVisibility() == View.VISIBLE) {
      shouldIntercept();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The dispatcher comes from getInstance with the application context, so the listener is
    // removed here to stop callbacks reaching this finished screen, whose fields are nulled just
    // below.
    if (messageManager != null) {
      messageManager.removeListener(this);
      messageManager = null;
    }
    if (messages != null) {
      messages.clear();
      messages = null;
    }
    if (menuItems != null) {
      menuItems.clear();
      menuItems = null;
    }
    if (menuDialog != null) {
      menuDialog.dismiss();
      menuDialog = null;
    }
    if (deleteDialog != null) {
      deleteDialog.dismiss();
      deleteDialog = null;
    }
    if (loadingDialog != null) {
      loadingDialog.dismiss();
      loadingDialog = null;
    }
  }

  /**
   * Each handled click first records the row in selectedPosition, so a later menu action or send
   * applies to it.
   */
  @Override
  public void onItemClick(int viewId, int position) {
    switch (viewId) {
      case R.id.msg_list_item_portrait:
        selectedPosition = position;
        Intent intent = new Intent(this, UserSpaceActivity.class);
        intent.putExtra("uid", messages.get(position).mUid);
        ActivityNavigator.startActivitySafely(this, intent);
        break;
      case R.id.msg_list_item_answer:
        selectedPosition = position;
        // The answer click checks bounds before reading, whereas the portrait click reads
        // messages.get(position) directly.
        if (messages != null) {
          if (messages.size() > selectedPosition) {
            showReplyHint(messages.get(selectedPosition));
          }
        }
        break;
      case R.id.msg_list_item_content_layout:
        selectedPosition = position;
        // A new menu dialog is created on every click and replaces the reference to the previous
        // one.
        menuDialog = ActionMenu.createDialog(this, menuItems, menuListener);
        menuDialog.show();
        break;
    }
  }

  /**
   * Hides the input bar and always returns true. The intercept layout, back handling and
   * onMessageSend all call it.
   */
  @Override
  public boolean shouldIntercept() {
    chatInput.hideInputBar();
    return true;
  }

  @Override
  public void onPanelClosed() {
  }

  /**
   * The text passed in is not used; postComment reads the edit text itself.
   */
  @Override
  public void onMessageSend(final String comment) {
    // Covers an empty list or a selected row that was removed; nothing is sent and the input bar
    // stays open.
    if (selectedPosition >= messages.size()) {
      return;
    }
    MessageItem messageItem = messages.get(selectedPosition);
    postComment(messageItem);
    shouldIntercept();
  }

  private void postComment(MessageItem item) {
    // Collapses runs of line breaks. CRLF pairs go first, then lone CR runs, then LF runs, so
    // "a\n\n\nb" becomes "a\nb" and "a\r\n\r\nb" becomes "a\r\nb".
    final String comment =
        chatInput.editItem.getEditText().getText().toString().replaceAll("(\r\n){2,}", "\r\n")
            .replaceAll("\r{2,}", "\r").replaceAll("\n{2,}", "\n");
    // Checked before the loading dialog appears, so an offline attempt only shows a toast.
    if (!NetworkMonitor.isNetworkConnected()) {
      Toast.makeText(getApplicationContext(),
          ResourceManager.getInstance().getString(R.string.net_is_invalid_tip), Toast.LENGTH_SHORT)
          .show();
      return;
    }
    if (loadingDialog != null) {
      loadingDialog.show();
    }
    // Holds the item's fields for the response callback, which reads them back from this bundle
    // once the request completes.
    final Bundle extras = new Bundle();
    extras.putInt("extra_song_id", item.mSongId);
    extras.putString("extra_song_name", item.mSong);
    extras.putInt("extra_answer_uid", item.mUid);
    extras.putLong("extra_answer_id", item.mAnswerId);
    extras.putString("extra_answer", item.mComment);
    extras.putInt("extra_uid", item.mUid);
    extras.putString("extra_comment", comment);
    HashMap<String, Object> values = new HashMap<>();
    values.put("action", "PostComment");
    values.put("uid", HSingApplication.getInstance().getUid());
    values.put("token", HSingApplication.getInstance().getToken());
    values.put("songId", item.mSongId);
    values.put("comment", comment);
    values.put("answer_id", item.mAnswerId);
    values.put("answer", item.mComment);
    values.put("answer_nick", item.mAnswerNick);
    // toUid is sent only when the row carries a non-zero uid.
    if (item.mUid != 0) {
      values.put("toUid", item.mUid);
    }
    // The extras bundle is passed along with the request and is also captured by the callback
    // below.
    ApiClient.request(ApiConfig.indexUrl, "PostComment",
        ApiClient.HttpMethod.GET, values,
        new ApiClient.Callback() {
          @Override
          public void onResult(int status, String statusString, int errorCode, Object obj) {
            // The loading dialog is hidden for every result, but only status 200 triggers the
            // notification and the success toast; other statuses show nothing.
            if (loadingDialog != null) {
              loadingDialog.hide();
            }
            if (status == 200) {
              int songId = extras.getInt("extra_song_id", 0);
              String songName = extras.getString("extra_song_name");
              int answerUid = extras.getInt("extra_answer_uid", 0);
              long answerId = extras.getLong("extra_answer_id", 0);
              String answer = extras.getString("extra_answer");
              int uid = extras.getInt("extra_uid", 0);
              String comment = extras.getString("extra_comment");
              // Both extra_uid and extra_answer_uid hold item.mUid, so the target is that uid
              // whether or not this override runs; a 0 uid stays 0.
              if (answerUid != 0) {
                uid = answerUid;
              }
              // Notify the other user unless the comment targets the current user
              if (uid != UserInfoManager.getInstance().getCurrentUser().uid) {
                // The comment appears under both "comment" and "body"; if a put fails, the JSON
                // built so far is still sent.
                JSONObject json = new JSONObject();
                try {
                  json.put("song", songName);
                  json.put("song_id", songId);
                  json.put("comment", comment);
                  json.put("answer", answer);
                  json.put("answer_uid", answerUid);
                  json.put("answer_id", answerId);
                  json.put("name", UserInfoManager.getInstance().getCurrentUser().nick);
                  json.put("body", comment);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                // 101 is the message type passed with the notification, and the visible text is
                // the current user's nick, a space, and the comment.
                ProtoInterface.getInstance().getConfig().sendCustomMessage(uid,
                    101,
                    UserInfoManager.getInstance().getCurrentUser().nick + " " + comment,
                    json.toString());
              }
              ToastUtils.showCustom(getApplicationContext(), getResources().getDrawable(
                  R.drawable.ic_), null,
                  ResourceManager.getInstance()
                      .getString(R.string.friends_song_operator_comment_success));
            }
          }
        }, 0, extras);
  }

  /**
   * Uses the mId of the last loaded row as the cursor, or 0 when the list is empty, which requests
   * the first page again.
   */
  @Override
  public void onLoadMore() {
    int msgId = 0;
    if (messages != null) {
      int count = messages.size();
      if (count >= 1) {
        msgId = messages.get(count - 1).mId;
      }
    }
    if (messageManager != null) {
      messageManager.requestType101Messages(msgId);
    }
  }
}
