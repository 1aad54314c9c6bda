/*
 * Shows a one-to-one chat with the user whose uid arrives in the intent, keeping the conversation
 * in the messages list that backs the RecyclerView adapter. History is requested through
 * IMMessageManager once the partner's UserInfo is known, either at start or later in onResult, and
 * comes back as EventBus events 6004 (first page, replaces the list) and 6005 (older page,
 * prepended). After the first page answers, the activity subscribes to the protocol layer for
 * incoming messages and send results. Those callbacks repack their data as EventBus messages and
 * post them to a main-looper Handler, so the list changes they cause run on the UI thread through
 * onEvent. Long-press, resend and share-bubble actions act on list positions reported by the
 * adapter callbacks.
 */
package com.quavovo.hsing.activity;

import JNI.pack.ProtoInterface;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.adapter.PrivateChatAdapter;
import com.quavovo.hsing.database.IMMessageDbHelper;
import com.quavovo.hsing.database.SessionStore;
import com.quavovo.hsing.dialog.ItemSelectListener;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.MessageListener;
import com.quavovo.hsing.event.TimerCallback;
import com.quavovo.hsing.model.IMMessage;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.FailIMManager;
import com.quavovo.hsing.utils.GRoomJoinManager;
import com.quavovo.hsing.utils.IMMessageManager;
import com.quavovo.hsing.utils.KeyboardResizeHelper;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.utils.TimeFormatter;
import com.quavovo.hsing.utils.ToolbarHelper;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.ActionMenu;
import com.quavovo.hsing.views.AvatarWindowLayout;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.ChatInputLayout;
import com.quavovo.hsing.views.ConfirmDialog;
import com.quavovo.hsing.views.DialogHandle;
import com.quavovo.hsing.views.HSingSwipeRefreshLayout;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私人消息聊天
 *
 */
public class PrivateChatActivity extends BasicActivity implements MessageListener,
        TimerCallback, EventBus.EventSubscriber,
        ChatInputLayout.ChatCallback, PrivateChatAdapter.ChatActionListener, AdapterView.OnItemClickListener, ItemSelectListener,
        SwipeRefreshLayout.OnRefreshListener, UserInfoManager.UserInfoCallback, Handler.Callback {
    private AvatarWindowLayout avatarWindow;
    private AvatarWindowLayout avatarWindowReverse;
    private RecyclerView recyclerView;
    private HSingSwipeRefreshLayout refreshLayout;
    private ChatInputLayout inputLayout;
    /**
     * Backing list shared with messageAdapter; each insert, removal or clear below is followed by
     * an adapter notify call so the view matches it.
     */
    private ArrayList<IMMessage> messages;
    private PrivateChatAdapter messageAdapter;
    private LinearLayoutManager layoutManager;
    private int oppositeUid;
    private UserInfo oppositeUser;
    private String oppositeNick;
    /**
     * Main-looper handler whose callback is this activity; protocol callbacks use it to move their
     * events onto the UI thread.
     */
    private Handler handler;
    private int sessionId;
    private BaseDialog2 actionMenu;
    /**
     * Adapter position of the last long-pressed bubble, read by onItemClick when an action menu
     * entry is chosen.
     */
    private int selectedPosition = 0;
    /**
     * Stays -1 until a history page arrives; each loaded page stores its msg.extra here, the next
     * older-page request passes it back, and onResult uses -1 to tell that no page has been loaded
     * yet.
     */
    private long pageCursor = -1;
    private ScrollToBottomTask scrollTask;
    private ConfirmDialog confirmDialog;
    /**
     * Position of the failed bubble whose resend is waiting for the confirm dialog's answer.
     */
    private int pendingDeletePosition;
    /**
     * Layout counts refreshed by ScrollListener and scrollToBottomIfNeeded; onHistoryLoaded reuses
     * visibleCount to restore the view after prepending.
     */
    private int visibleCount, totalCount, firstVisibleIndex;
    private boolean isScrolling = false; // 正在滑动

    /**
     * Reads the partner uid, nick and session id from the intent; a uid of 0 shows an error toast
     * and finishes before the handler and scroll task are created. The intent nick is shown as the
     * title at once, then replaced by the UserInfo nick if one is returned here. messageAdapter
     * and both avatar windows must already exist, so initView has to run first.
     */
    private void registerLogoutReceiver() {
        Intent intent = getIntent();
        oppositeUid = intent.getIntExtra("opposite_uid", 0);
        oppositeNick = intent.getStringExtra("opposite_nick");
        sessionId = intent.getIntExtra("extra_session_id", 0);
        if (oppositeUid == 0) {
            ToastUtils.showText(getApplicationContext(), ResourceManager.getInstance().getString(R.string.error));
            finish();
            return;
        }

        if (oppositeNick != null) {
            ToolbarHelper.setTitleWithBackListener(getToolbar(), this, oppositeNick, backListener);
        }

        // When this returns null, the title and adapter user info stay unset here and are filled
        // in by onResult if that callback delivers a matching user.
        oppositeUser = UserInfoManager.getInstance().getUserInfoAsync(oppositeUid, this,null);
        if (oppositeUser != null) {
            ToolbarHelper.setTitleWithBackListener(getToolbar(), this, oppositeUser.nick, backListener);
            messageAdapter.setUserInfo(oppositeUser);
        }
        //头像装扮
        avatarWindow.loadPrefs("p", String.valueOf(HSingApplication.getInstance().getUid()));
        avatarWindow.showUser(HSingApplication.getInstance().getUid());
        avatarWindowReverse.loadPrefs("r", String.valueOf(oppositeUid));
        avatarWindowReverse.reloadAnimations();
        avatarWindowReverse.showUser(oppositeUid);
        // Created only after the uid check passes; the protocol listeners that post to it are
        // added later, in onSessionLoaded.
        handler = new Handler(Looper.getMainLooper(), this);
        scrollTask = new ScrollToBottomTask();

    }

    /**
     * Builds the long-press action menu and the resend confirm dialog, both answering to this
     * activity. Menu order matters: onItemClick treats index 0 as copy, 1 as delete one message
     * and 2 as delete the whole conversation. onCreate runs this even when the intent was
     * rejected, so onDestroy always has both dialogs to dismiss.
     */
    private void isActivityAlive() {
        List<ActionMenu.ActionMenuItem> actions = new ArrayList<>();
        actions.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.copy), false, 0));
        actions.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.delete), false, 0));
        actions.add(new ActionMenu.ActionMenuItem(ResourceManager.getInstance().getString(R.string.delete_all), false, 1));
        this.actionMenu = ActionMenu.createMenuDialog(this, actions, this);

        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setTitle(ResourceManager.getInstance().getString(R.string.tip_hsing));
        confirmDialog.setMessage(ResourceManager.getInstance().getString(R.string.cfm_resend_msg));
        confirmDialog.setPositiveButton(ResourceManager.getInstance().getString(R.string.yes), this);
        confirmDialog.setNegativeButton(ResourceManager.getInstance().getString(R.string.no), this);
    }

    /**
     * Handles event 6005 with an older page. The spinner stops for any result, but data is used
     * only for this partner and on success. Items are prepended and the cursor advanced, then the
     * list jumps near the messages seen before: with 20 items loaded and visibleCount 8, it
     * scrolls to position 19 + 6 = 25, just past the newly inserted block.
     */
    private void onHistoryLoaded(EventBus.EventMessage msg) {
        refreshLayout.setRefreshing(false);
        int uid = (int) msg.target;
        if (uid != oppositeUid || !msg.success)
            return;

        ArrayList<IMMessage> items = (ArrayList<IMMessage>) msg.data;
        this.pageCursor = (long) msg.extra;
        messages.addAll(0, items);
        messageAdapter.notifyDataSetChanged();

        //加载更早的消息后，定位到原先可见的位置附近
        recyclerView.scrollToPosition(items.size() - 1 + (this.visibleCount - 2));
    }

    /**
     * Handles event 6002 posted by onIMMessage. A message still held by FailIMManager is shown
     * with status 7. The time divider, when needed, is appended first so it sits directly above
     * the message.
     */
    private void onNewMessageEvent(EventBus.EventMessage msg) {
        if ((int) msg.target != this.oppositeUid) {
            return;
        }

        IMMessage message = (IMMessage) msg.data;
        if (FailIMManager.getInstance().containsMessage(message)) {
            message.status = 7;
        }

        //prepend a timestamp before message
        this.appendTimeDivider(message.timestamp);
        this.appendMessage(message);
    }

    /**
     * Finds the views and builds the adapter over the shared messages list; the input box gets a
     * 140 limit and action type 101.
     */
    private void initView() {
        refreshLayout = findViewById(R.id.activity_private_chat_sw);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = findViewById(R.id.activity_private_chat_recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new PrivateChatAdapter.SpaceItemDecoration());
        recyclerView.setOnScrollListener(new ScrollListener());
        inputLayout = findViewById(R.id.activity_private_chat_input_layout);
        inputLayout.setChatCallback(this);
        inputLayout.setMaxWords(140);
        inputLayout.setActionType(101);

        messages = new ArrayList<>();
        messageAdapter = new PrivateChatAdapter(messages);
        messageAdapter.setListener(this);
        recyclerView.setAdapter(messageAdapter);
        avatarWindow = (AvatarWindowLayout) findViewById(R.id.avatar_window);
        avatarWindowReverse = (AvatarWindowLayout) findViewById(R.id.avatar_window_reverse);

    }

    private void openUserSpace(int uid) {
        Intent intent = new Intent(PrivateChatActivity.this, UserSpaceActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("finish_activity", true);
        ActivityNavigator.startActivitySafely(PrivateChatActivity.this, intent);
    }

    /**
     * A finger-down inside the message list area closes the emoji and extra panels of the input
     * bar; the event is still passed to super, so the list receives the touch as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX(), y = (int) ev.getY();
            if (ScreenUtils.isPointInView(this.refreshLayout, x, y)) {
                inputLayout.hideEmojiPanel();
                inputLayout.isKeyboardVisible();
                inputLayout.hideExtraPanel();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onAvatarBubbleClick(View view, int position) {
        //跳转到装扮界面
        Intent intent = new Intent(PrivateChatActivity.this, AvatarActivity.class);
        intent.putExtra("extra_uid", HSingApplication.getInstance().getUid());
        PrivateChatActivity.this.startActivity(intent);
    }

    @Override
    public void onPortraitClick(boolean isMe) {
        if (isMe) {
            openUserSpace(HSingApplication.getInstance().getUid());
        } else {
            openUserSpace(oppositeUid);
        }
    }

    /**
     * Only remembers the failed bubble and asks for confirmation; onItemSelected does the removal
     * and resend.
     */
    @Override
    public void onSendFailedClick(View view, int position) {
        pendingDeletePosition = position;
        confirmDialog.show();
    }

    @Override
    public boolean handleMessage(Message msg) {
        Object obj = msg.obj;
        if (obj != null && obj instanceof EventBus.EventMessage) {
            this.onEvent((EventBus.EventMessage) obj);
        }

        return false;
    }

    /**
     * Parses the bubble's info JSON and acts on the first of the song, ktv or game keys present,
     * in that order. A ktv share with a nonzero rid is not opened here but posted as event 6601
     * with the room id, name and a notify flag; a pk value of 1 also reports an analytics event. A
     * bad position or malformed JSON is only logged.
     */
    @Override
    public void onShareBubbleClick(View view, int position) {
        try {
            IMMessage message = messages.get(position);
            JSONObject jsonObjectMsg = new JSONObject(message.info);
            if (jsonObjectMsg.has("song")) {
                JSONObject songObj = jsonObjectMsg.getJSONObject("song");
                int songId = 0;
                if (songObj.has("id")) {
                    songId = songObj.getInt("id");
                    Intent intent = new Intent(PrivateChatActivity.this,
                            FriendsSongActivity.class);
                    intent.putExtra("extra_song_id", songId);
                    ActivityNavigator.startActivitySafely(PrivateChatActivity.this, intent);
                }
            } else if (jsonObjectMsg.has("ktv")) {
                JSONObject obj = jsonObjectMsg.getJSONObject("ktv");
                int roomId = obj.optInt("rid");
                String roomName = obj.optString("rname");
                boolean fromPk = obj.optInt("pk") == 1;
                if (roomId != 0) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_kroom_id", roomId);
                    bundle.putString("extra_kroom_name", roomName);
                    bundle.putBoolean("extra_kroom_notify", true);
                    EventBus.EventMessage eventMessage = new EventBus.EventMessage(6601);
                    eventMessage.payloadI = bundle;
                    EventBus.getInstance().post(eventMessage);
                    
                    // 通过分享加入PK时上报
                    if (fromPk) {
                    	Analytics.reportTypedEvent("pk_share_join", "");
                    }
                }
            } else if (jsonObjectMsg.has("game")) {
                JSONObject obj = jsonObjectMsg.getJSONObject("game");
                int gameRoomId = obj.optInt("rid");
                if (gameRoomId!= 0) {
                    GRoomJoinManager.getInstance().joinRoom(1,false,gameRoomId);
                }
            }

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onInviteBubbleClick(View view, int position) {

    }

    /**
     * 判断是否需要滚动到底部
     */
    public void scrollToBottomIfNeeded(boolean hasSend) {
        // Counts are re-read here because an item was just inserted and the values from the last
        // scroll callback may be stale.
        visibleCount = layoutManager.getChildCount();
        totalCount = layoutManager.getItemCount();
        firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
        // The list counts as at the bottom when visibleCount + firstVisibleIndex >= totalCount -
        // 1. Example: 50 items, first visible 39 and 10 visible gives 49 >= 49, so it scrolls at
        // once; first visible 30 gives 40 < 49, so only an own sent message forces a scroll, after
        // 300 ms. Nothing happens while the user is scrolling.
        if (hasSend && (visibleCount + firstVisibleIndex) < totalCount - 1 && !isScrolling) {
            // 有正在滚动的不作处理
            handler.postDelayed(scrollTask, 300);
        } else if ((visibleCount + firstVisibleIndex) >= totalCount - 1 && !isScrolling) {
            recyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    /**
     * Order matters: views and adapter first, then event registration, intent parsing (which may
     * finish the activity), dialogs, and last the first-page load when the partner's info was
     * already returned; otherwise onResult triggers that load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_chat);
        KeyboardResizeHelper.attach(this);
        initView();
        // Codes 6002 and 6003 are not registered here. They arrive only through handler.
        EventBus.getInstance().register(this, new int[]{6004, 6005, 3103, 3203, -100});
        registerLogoutReceiver();
        isActivityAlive();
        if (this.oppositeUser != null) {
            // Code 6004 marks this as the first page; the reply replaces the list in
            // onSessionLoaded.
            IMMessageManager.loadHistoryAsync(6004, oppositeUid, pageCursor, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_group1, menu);
        menu.findItem(R.id.menu_chat_group1).setTitle(ResourceManager.getInstance().getString(R.string.space));
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Detaches from EventBus and both protocol listeners so no further callbacks reach this
     * activity, and dismisses both dialogs before the window goes away.
     */
    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        ProtoInterface.getInstance().getConfig().removeMessageListener((MessageListener) this);
        ProtoInterface.getInstance().getConfig().removeTimerCallback((TimerCallback) this);
        this.actionMenu.dismiss();
        confirmDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Applies the chosen menu entry to the message at selectedPosition. Deleting one removes it
     * from the database, refreshes the session's last message, then drops the first list entry
     * with the same _id; deleting all clears every stored message for that partner and the whole
     * list, time dividers included. A stale position is caught and only logged.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (this.actionMenu != null)
            this.actionMenu.dismiss();

        Context context = HSingApplication.getInstance();

        try {
            IMMessage message = messages.get(selectedPosition);

            switch (position) {
                case 0:
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setText(message.body);
                    Toast.makeText(context, ResourceManager.getInstance().getString(R.string.copied), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    IMMessageDbHelper.getInstance(context).deleteById(message._id);
                    SessionStore.getInstance(context).updateLastMessage(message.oppositeId);
                    for (int i = 0, size = messages.size(); i < size; i++) {
                        if (messages.get(i)._id == message._id) {
                            messages.remove(i);
                            messageAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
                case 2:
                    IMMessageDbHelper.getInstance(context).deleteByOppositeId(message.oppositeId);
                    SessionStore.getInstance(context).updateLastMessage(message.oppositeId);
                    this.messages.clear();
                    this.messageAdapter.notifyDataSetChanged();
                    break;
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_chat_group1:
                this.openUserSpace(this.oppositeUid);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving the screen resets the unread count of this session to 0.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SessionStore.getInstance(getApplicationContext()).updateUnreadCount(sessionId, 0);
    }

    /**
     * Adds to the end, notifies only that one insert, then lets scrollToBottomIfNeeded decide on
     * scrolling from whether the item is an own sent message.
     */
    private void appendMessage(IMMessage message) {
        this.messages.add(message);
        this.messageAdapter.notifyItemInserted(this.messages.size() - 1);
        scrollToBottomIfNeeded(message.isSent());
    }

    /**
     * Handles event 6004 with the newest page: on success it replaces the whole list, stores the
     * cursor and jumps to the last item. For this partner the protocol message and timer listeners
     * are added even when the load failed, so live messages and send results start arriving only
     * after the first page request has answered.
     */
    private void onSessionLoaded(EventBus.EventMessage msg) {
        if ((int) msg.target != oppositeUid) {
            return;
        }

        if (msg.success) {
            ArrayList<IMMessage> items = (ArrayList<IMMessage>) msg.data;
            this.pageCursor = (long) msg.extra;
            this.messages.clear();
            this.messages.addAll(items);
            this.messageAdapter.notifyDataSetChanged();

            //首次刷新完成，滚到底部
            recyclerView.scrollToPosition(items.size() - 1);
        }

        ProtoInterface.getInstance().getConfig().addMessageListener((MessageListener) this);
        ProtoInterface.getInstance().getConfig().addTimerCallback((TimerCallback) this);
    }

    /**
     * Maps the send outcome to status 3 on success or 6 on failure and posts it as event 6003
     * through the main-looper handler; the timestamp in extra is matched against message _id in
     * updateMessageStatus.
     */
    @Override
    public void onTimerTick(boolean sendSuccess, long timeStamp, int totalBytes) {
        int messageStatus = sendSuccess ? 3 : 6;
        EventBus.EventMessage eventMessage = new EventBus.EventMessage(6003);
        eventMessage.target = oppositeUid;
        eventMessage.data = messageStatus;
        eventMessage.extra = timeStamp;

        Message.obtain(this.handler, 0, eventMessage).sendToTarget();
    }

    /**
     * Adds a time row unless the last item is less than 600000 ms (ten minutes) older than the new
     * one. Example: last at 1,000,000 and new at 1,500,000 differ by 500,000, so no divider; new
     * at 1,700,000 differs by 700,000 and gets one. An empty list always gets a divider.
     */
    private void appendTimeDivider(long timestamp) {
        int size = this.messages.size();
        if (size > 0 && (timestamp - this.messages.get(size - 1).timestamp) < 600000)
            return;

        IMMessage divider = new IMMessage();
        divider.mItemViewType = 6;
        divider.body = TimeFormatter.formatRelativeWithTime(HSingApplication.getInstance(), timestamp);
        this.appendMessage(divider);
    }

    /**
     * Empty or null text is dropped. Text goes out as message type 35, the same type
     * onItemSelected checks before resending; the partner nick falls back to an empty string while
     * its UserInfo is unknown.
     */
    private void sendTextMessage(String content) {
        if (TextUtils.isEmpty(content))
            return;

        String senderName = UserInfoManager.getInstance().getCurrentUser().nick;
        JSONObject ret = new JSONObject();
        String toName = oppositeUser != null ? oppositeUser.nick : "";
        ProtoInterface.getInstance().getConfig().sendTextMessage(0, 0, oppositeUid, 35,
                content, 0l, senderName, toName, ret);
    }

    @Override
    public void onIMCode(int code) {

    }

    /**
     * Scrolls to the last item after a 300 ms delay, using the same task as own sent messages.
     */
    @Override
    public void onPanelClosed() {
        handler.postDelayed(scrollTask, 300);
    }

    /**
     * Only a successful result for the current partner is used: title and adapter info are
     * updated, and the first page is requested if pageCursor is still -1.
     */
    @Override
    public void onResult(boolean success, UserInfo user, Object targetHolder) {
        if (success) {
            if (user != null && user.uid == oppositeUid) {
                this.oppositeUser = user;
                ToolbarHelper.setTitleWithBackListener(getToolbar(), this, oppositeUser.nick, backListener);
                messageAdapter.setUserInfo(oppositeUser);
                if (pageCursor == -1) {
                    IMMessageManager.loadHistoryAsync(6004, oppositeUid, pageCursor,false);
                }
            }
        }
    }

    /**
     * Protocol callback for incoming messages. It keeps only this partner's non-group messages,
     * marks the conversation read in the database, sets the item view type, and posts the message
     * as event 6002 through the handler, so onNewMessageEvent changes the list on the main thread.
     */
    @Override
    public void onIMMessage(IMMessage message) {
        if (this.isFinishing())
            return;
        if (message == null || message.oppositeId != oppositeUid || message.isGroupChat()) {
            return;
        }

        //message has been read
        IMMessageDbHelper.getInstance(getApplicationContext()).markReadByOppositeId(oppositeUid);

        message.setItemViewType();
        EventBus.EventMessage eventMessage = new EventBus.EventMessage(6002);
        eventMessage.target = message.oppositeId;
        eventMessage.data = message;

        Message.obtain(this.handler, 0, eventMessage).sendToTarget();
    }

    /**
     * Stores the position for onItemClick before showing the menu.
     */
    @Override
    public void onBubbleLongClick(View view, int position) {
        selectedPosition = position;
        this.actionMenu.show();
    }

    /**
     * Opens the clan space from the bubble's info JSON; when the clan object or clan_id is
     * missing, the activity still opens with id 0.
     */
    @Override
    public void onShareClanBubbleClick(View view, int position) {
        IMMessage message = messages.get(position);
        try {
            JSONObject jsonObjectMsg = new JSONObject(message.info);
            int clanId = 0;
            if (jsonObjectMsg.has("clan")) {
                JSONObject clanObj = jsonObjectMsg.getJSONObject("clan");
                if (clanObj.has("clan_id")) {
                    clanId = clanObj.getInt("clan_id");
                }
            }

            Intent intent = new Intent(this, ClanSpaceActivity.class);
            intent.putExtra("extra_clan_id", clanId);
            this.startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Single dispatcher for EventBus deliveries and handler-posted events: 6002 new message, 6004
     * first page, 6005 older page, 6003 and -100 status updates, while 3103 and 3203 only redraw
     * the list. Events are dropped once the activity is finishing.
     */
    @Override
    public void onEvent(EventBus.EventMessage msg) {
        if (this.isFinishing())
            return;

        switch (msg.code) {
            case 6002:
                onNewMessageEvent(msg);
                break;
            case 6004:
                onSessionLoaded(msg);
                break;
            case 6005:
                onHistoryLoaded(msg);
                break;
            case 6003:
                this.updateMessageStatus(msg);
                break;
            case 3103:
            case 3203:
                this.messageAdapter.notifyDataSetChanged();
                break;
            case -100:
                this.updateMessageStatus(msg);
                break;
        }
    }

    /**
     * Finds the first message whose _id equals the timestamp in extra and sets its status from
     * data, redrawing only that row; with no match the list is left unchanged.
     */
    private void updateMessageStatus(EventBus.EventMessage msg) {
        if ((int) msg.target != oppositeUid)
            return;

        int messageStatus = (int) msg.data;
        long timeStamp = (long) msg.extra;
        for (int i = 0, size = messages.size(); i < size; i++) {
            IMMessage message = messages.get(i);
            if (message._id != timeStamp)
                continue;

            message.status = messageStatus;
            messageAdapter.notifyItemChanged(i);
            break;
        }
    }

    @Override
    public void onRefresh() {
        if (this.oppositeUser != null) {
            // Loads the page before pageCursor. Until the partner's info is known, only the
            // spinner is stopped.
            IMMessageManager.loadHistoryAsync(6005, oppositeUid, pageCursor, true);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * 发送消息
     */
    @Override
    public void onMessageSend(String content) {
        sendTextMessage(content);

    }

    /**
     * Answer of the resend confirm dialog. On yes, the failed message is removed, together with
     * the entry just before it when that entry has type 0, and a type 35 message is sent again
     * with the same body. The pendingDeletePosition > 0 check keeps the second removal in range;
     * an out-of-range position is only logged.
     */
    @Override
    public void onItemSelected(DialogHandle handle, int id) {
        handle.dismiss();
        if (id == R.id.rc_dialog_bottom_ok) {
            HSingApplication application = HSingApplication.getInstance();
            try {
                IMMessage message = messages.get(pendingDeletePosition);
                new IMMessageManager(application).getUnreadCount(message._id);
                messages.remove(pendingDeletePosition);
                if (pendingDeletePosition > 0 && messages.get(pendingDeletePosition - 1).type == 0) {
                    messages.remove(pendingDeletePosition - 1);
                }
                messageAdapter.notifyDataSetChanged();
                if (message.type == 35) {
                    sendTextMessage(message.body);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Jumps to the last item; the size check avoids scrolling to -1 on an empty list.
     */
    private class ScrollToBottomTask implements Runnable {
        @Override
        public void run() {
            if (messages.size() > 0)
                recyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    /**
     * Keeps the layout counts current for scrollToBottomIfNeeded and onHistoryLoaded, and sets
     * isScrolling for any non-idle state, dragging or settling.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            visibleCount = layoutManager.getChildCount();
            totalCount = layoutManager.getItemCount();
            firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                isScrolling = true;
            } else {
                isScrolling = false;
            }
        }
    }
}
