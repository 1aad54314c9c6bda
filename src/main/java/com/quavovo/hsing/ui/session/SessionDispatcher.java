/*
 * Funnels session and message work onto the main thread through a process-wide singleton. The
 * public request and post methods wrap their arguments in Messages for a Handler on the main
 * looper, and handleMessage runs the matching SessionStore, MessageStore or ClanMsgDbHelper call.
 * It then passes the result to the matching SessionListener method on every registered listener.
 * addSessionMessage saves a session on the caller's thread, queues follow-up reloads and may raise
 * a system notification through notifyIncomingMessage. checkNotices queries a notice endpoint
 * through ApiClient. onResult keeps the returned time for the next query and, when the count is
 * positive, hands a type-95 message to the native message client.
 */
package com.quavovo.hsing.ui.session;

import JNI.pack.ProtoInterface;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.ClanMsgDbHelper;
import com.quavovo.hsing.database.MessageStore;
import com.quavovo.hsing.database.SessionStore;
import com.quavovo.hsing.model.IMMessage;
import com.quavovo.hsing.model.MessageItem;
import com.quavovo.hsing.model.SessionItem;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.MsgNotifyManager;
import com.quavovo.hsing.utils.NotificationHelper;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionDispatcher implements Handler.Callback, ApiClient.Callback {

    /**
     * Passed to ApiClient as the request type and echoed back in onResult to identify the notice
     * response.
     */
    private static final int CHECK_NOTICES_TYPE = 1;
    /**
     * volatile so the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    private static volatile SessionDispatcher instance;
    /**
     * The context from the first getInstance call is kept for the singleton's whole life; later
     * calls' contexts are ignored.
     */
    private Context context;
    private Handler handler;
    /**
     * Created lazily by addListener and set back to null when the last listener is removed, which
     * is why every broadcast checks for null.
     */
    private ArrayList<SessionListener> listeners;
    /**
     * Ensures at most one delayed offline notification is pending at a time; cleared when one is
     * scheduled and set again when it runs.
     */
    private boolean canNotify = true;

    private SessionDispatcher(Context context) {
        this.context = context;
        // Binding to the main looper makes every handleMessage case, including its database reads,
        // run on the main thread.
        this.handler = new Handler(Looper.getMainLooper(), this);
    }

    public static SessionDispatcher getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionDispatcher.class) {
                if (instance == null) {
                    instance = new SessionDispatcher(context);
                }
            }
        }
        return instance;
    }

    public void checkNotices() {
        // Sends the last stored notice time, 0 before any response, so the server can report
        // notices since then.
        long noticeTime = AppPreferences.getInstance().getLong("key_notice_time", 0L);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "notice.checkNotice");
        params.put("time", noticeTime);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "notice.checkNotice",
                ApiClient.HttpMethod.POST, params, this, CHECK_NOTICES_TYPE, null);
    }

    public void addListener(SessionListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<SessionListener>();
        }
        // Duplicates, judged by equals, are ignored, so a listener is notified once per event
        // however often it registers.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SessionListener listener) {
        // Must follow addListener, since the list exists only while at least one listener is
        // registered.
        listeners.remove(listener);
        if (listeners.size() == 0) {
            listeners.clear();
            listeners = null;
        }
    }

    /**
     * 加载session列表([0])
     */
    public void loadSessions() {
        // Type 0 reloads the non-hi sessions in handleMessage.
        handler.sendEmptyMessage(0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each what value matches one public method: 0 loadSessions, 1 to 3 and 12 and 14 the
        // requestType methods, 4 and 10 postSessionChange, 5 to 7, 13 and 15 the post methods, 8
        // addSessionMessage, 9 loadSessionList, 11 deleteMessages.
        switch (msg.what) {
            case 0: {
                ArrayList<SessionItem> items = SessionStore.getInstance(context).getNonHiSessions();
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onSessionsRefreshed(items);
                    }
                }
                break;
            }
            case 1: {
                ArrayList<MessageItem> items = new ArrayList<>();
                // arg1 holds the start given to the request method and 20 is the count argument;
                // requestType101Messages(40) thus calls loadList(101, 40, 20).
                items.addAll(MessageStore.getInstance(context).loadList(101, msg.arg1, 20));
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onType101Loaded(items);
                    }
                }
                break;
            }
            case 2: {
                ArrayList<MessageItem> items = new ArrayList<>();
                items.addAll(MessageStore.getInstance(context).loadList(102, msg.arg1, 20));
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onType102Loaded(items);
                    }
                }
                break;
            }
            case 3: {
                ArrayList<MessageItem> items = new ArrayList<>();
                items.addAll(MessageStore.getInstance(context).loadList(103, msg.arg1, 20));
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onType103Loaded(items);
                    }
                }
                break;
            }
            case 4: {
                // Deleting a type-99 session also deletes every hi session, and deleting a type-94
                // session also clears the clan message database.
                SessionItem item = (SessionItem) msg.obj;
                SessionStore sessionStore = SessionStore.getInstance(context);
                sessionStore.deleteSession(item.mId);
                if (item.mType == 99) {
                    ArrayList<SessionItem> sessionItems = sessionStore.getHiSessions();
                    for (SessionItem i : sessionItems) {
                        sessionStore.deleteSession(i.mId);
                    }
                } else if (item.mType == 94) {
                    ClanMsgDbHelper.getInstance(context).deleteAllMessages();
                }
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onSessionUpdated(item);
                    }
                }
                break;
            }
            case 5: {
                MessageItem item = (MessageItem) msg.obj;
                MessageStore.getInstance(context).delete(item);
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onMessageInserted(item);
                    }
                }
                break;
            }
            case 6: {
                MessageItem item = (MessageItem) msg.obj;
                MessageStore.getInstance(context).delete(item);
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onMessageSynced(item);
                    }
                }
                break;
            }
            case 7: {
                MessageItem item = (MessageItem) msg.obj;
                MessageStore.getInstance(context).delete(item);
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onMessageUpdated(item);
                    }
                }
                break;
            }
            case 8: {
                SessionItem item = (SessionItem) msg.obj;
                // Posted by addSessionMessage only after a successful save. A session other than
                // type 99 is re-added as type 99 with the body prefixed by the name, so name "Ann"
                // and body "hi" give "Ann: hi". The speaker is 0 and isOnLine is true.
                if (item.mType != 99) {
                    addSessionMessage(99, item.mName, item.mUid, item.mTime, item.mName + ": " + item.mBody, 0, true, 0);
                }
                break;
            }
            case 9: {
                ArrayList<SessionItem> items = new ArrayList<>();
                // Copied into a new list so listeners receive their own ArrayList.
                items.addAll(SessionStore.getInstance(context).getHiSessions());
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onSessionListLoaded(items);
                    }
                }
                break;
            }
            case 10: {
                SessionItem item = (SessionItem) msg.obj;
                // Removes one session, then calls updateHiSession with 0 before telling listeners.
                SessionStore.getInstance(context).deleteSession(item.mId);
                SessionStore.getInstance(context).updateHiSession(0);
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onSessionRemoved(item);
                    }
                }
                break;
            }
            case 11: {
                // Only a broadcast: deleteMessages posts this after its background work has
                // finished.
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onMessagesDeleted();
                    }
                }
                break;
            }
            case 12: {
                ArrayList<MessageItem> items = new ArrayList<>();
                items.addAll(MessageStore.getInstance(context).loadList(97, msg.arg1, 20));
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onType97Loaded(items);
                    }
                }
                break;
            }
            case 13: {
                MessageItem messageItem = (MessageItem) msg.obj;
                // Types 13 and 15 both update the session summary from the message after the store
                // call, so the session list reflects the change before listeners hear of it.
                MessageStore.getInstance(context).delete(messageItem);
                SessionStore.getInstance(context).updateFromMessage(messageItem);
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onMessageSaved(messageItem);
                    }
                }
                break;
            }
            case 14: {
                ArrayList<MessageItem> items = new ArrayList<>();
                items.addAll(MessageStore.getInstance(context).loadList(96, msg.arg1, 20));
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onType96Loaded(items);
                    }
                }
                break;
            }
            case 15: {
                MessageItem messageItem = (MessageItem) msg.obj;
                MessageStore.getInstance(context).delete(messageItem);
                SessionStore.getInstance(context).updateFromMessage(messageItem);
                if (listeners != null) {
                    for (SessionListener listener : listeners) {
                        listener.onMessageDeleted(messageItem);
                    }
                }
                break;
            }
        }
        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;
    }

    /**
     * 加载session list([9])
     */
    public void loadSessionList() {
        handler.sendEmptyMessage(9);
    }

    /**
     * 添加session消息或更新时间
     *
     * @param type
     * @param name
     * @param uid
     * @param lastUpdateTime
     * @param body
     */
    public void addSessionMessage(int type, String name, int uid, long lastUpdateTime, String body, int speakerId,
                                  boolean isOnLine, int unReadCount) {
        // Runs on the caller's thread: save writes synchronously, while listeners are only told
        // later through queued messages.
        SessionItem item = new SessionItem();
        item.mType = type;
        item.mName = name;
        item.mUid = uid;
        item.mTime = lastUpdateTime;
        item.mBody = body;
        item.mSpeakUid = speakerId;
        item.mUnReadCount = unReadCount;
        boolean result = SessionStore.getInstance(context).save(item);
        // Only a successful save posts type 8. That re-adds a non-99 session as type 99, and the
        // copy does not post again because case 8 skips type 99.
        if (result) {
            Message msg = Message.obtain(handler, 8, item);
            handler.sendMessage(msg);
        }
        // The session reload is queued whether or not the save succeeded; type 99 also refreshes
        // the hi list.
        loadSessions();

        switch (type) {
            case 99:
                loadSessionList();
                break;
        }

        // Messages spoken by the current user raise no notification. The type-99 copy from case 8
        // has speaker 0, so it reaches notification unless the current uid is 0.
        if (speakerId == HSingApplication.getInstance().getUid()) {
            return;
        }
        IMMessage imMessage = new IMMessage();
        imMessage.body = body;
        imMessage.groupId = 0;
        imMessage.oppositeId = uid;
        imMessage.type = type;
        imMessage.speakerName = name;
        imMessage.isOnLine = isOnLine;
        notifyIncomingMessage(imMessage);
    }

    private void notifyIncomingMessage(IMMessage message) {
        // Types 101, 103, 102 and 94 are checked against flags 2, 1, 4 and 8, and the message is
        // dropped unless isFlagClear returns true; other types skip the check.
        switch (message.type) {
            case 101:
                if (!MsgNotifyManager.getInstance().isFlagClear(2)) {
                    return;
                }
                break;
            case 103:
                if (!MsgNotifyManager.getInstance().isFlagClear(1)) {
                    return;
                }
                break;
            case 102:
                if (!MsgNotifyManager.getInstance().isFlagClear(4)) {
                    return;
                }
                break;
            case 94:
                if (!MsgNotifyManager.getInstance().isFlagClear(8)) {
                    return;
                }
                break;
        }

        // Notifies only while the app is in the background. Online messages notify at once, and
        // offline ones are batched.
        if (!HSingApplication.getInstance().isAppForeground()) {
            if (message.isOnLine) {
                NotificationHelper.showNewMessage(message,
                        NotificationHelper.CHAT_NOTIFY_ID);
                NotificationHelper.updateStateOnChange(false);
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                if (canNotify) {
                    // Cleared before posting and set again inside the runnable, so offline
                    // messages arriving within the 3000 ms window share one notification. That
                    // notification is built from the latest stored session, not from the message
                    // that scheduled it.
                    canNotify = false;
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            canNotify = true;
                            SessionItem item = SessionStore.getInstance(context)
                                    .getLatest(false);
                            if (item != null) {
                                IMMessage message = new IMMessage();
                                message.body = item.mBody;
                                message.groupId = 0;
                                message.oppositeId = item.mUid;
                                message.type = item.mType;
                                message.speakerName = item.mName;
                                NotificationHelper.showNewMessage(message,
                                        NotificationHelper.CHAT_NOTIFY_ID);
                                NotificationHelper
                                        .updateStateOnChange(false);
                            }
                        }
                    }, 3000);
                }
            }
        }
    }

    public void requestType101Messages(int start) {
        // The start offset travels in arg1 and is read back in case 1 of handleMessage.
        Message msg = Message.obtain(handler, 1, start, 0);
        msg.sendToTarget();
    }

    public void requestType102Messages(int start) {
        Message msg = Message.obtain(handler, 2, start, 0);
        msg.sendToTarget();
    }

    public void requestType103Messages(int start) {
        Message msg = Message.obtain(handler, 3, start, 0);
        msg.sendToTarget();
    }

    /**
     * 删除messages([11])
     */
    public void deleteMessages(final ArrayList<Integer> uids) {
        // Runs on the thread pool's long-task executor; type 11 is posted only after getUserInfos
        // returns, so listeners hear of it on the main thread.
        ThreadPoolManager.getInstance().executeLong(new Runnable() {
            @Override
            public void run() {
                UserInfoManager.getInstance().getUserInfos(uids);
                handler.sendEmptyMessage(11);
            }
        });
    }

    /**
     * 删除session
     *
     * @param action 0:[4], 其他:[10]
     * @param item
     */
    public void postSessionChange(int action, SessionItem item) {
        Message msg;
        // Action 0 goes to case 4, which also deletes related data for types 99 and 94; any other
        // value goes to case 10.
        if (action == 0) {
            msg = Message.obtain(handler, 4, item);
        } else {
            msg = Message.obtain(handler, 10, item);
        }
        msg.sendToTarget();
    }

    public void postMessageInsert(MessageItem item) {
        // Types 5, 6, 7 and 13 each carry the MessageItem in obj and differ only in which listener
        // method handleMessage calls.
        Message msg = Message.obtain(handler, 5, item);
        msg.sendToTarget();
    }

    public void postMessageSync(MessageItem item) {
        Message msg = Message.obtain(handler, 6, item);
        msg.sendToTarget();
    }

    public void postMessageMark(MessageItem item) {
        Message msg = Message.obtain(handler, 7, item);
        msg.sendToTarget();
    }

    public void postMessageStore(MessageItem item) {
        Message msg = Message.obtain(handler, 13, item);
        msg.sendToTarget();
    }

    public void requestType97Messages(int start) {
        Message msg = Message.obtain(handler, 12, start, 0);
        msg.sendToTarget();
    }

    public void requestType96Messages(int start) {
        Message msg = Message.obtain(handler, 14, start, 0);
        msg.sendToTarget();
    }

    @Override
    public void onResult(int code, String message, int type, Object param) {
        // Only the notice check is handled; a code other than 200 is ignored.
        switch (type) {
            case CHECK_NOTICES_TYPE: {
                if (code == 200) {
                    try {
                        JSONObject responseObj = new JSONObject(message);
                        // Data is read only when hasNoCode reports true for the response.
                        if (ResponseParser.hasNoCode(responseObj)) {
                            JSONObject jsonObject = ResponseParser
                                    .getResponseData(responseObj);
                            int unRead = jsonObject.optInt("count");
                            String title = jsonObject.optString("title");
                            // optLong gives 0 when "time" is missing, and that 0 is stored, so the
                            // next check starts again from 0.
                            long time = jsonObject.optLong("time");
                            AppPreferences.getInstance().putLong2(
                                    "key_notice_time",
                                    time);

                            JSONObject jObject = new JSONObject();
                            // The payload is a JSON object such as {"unread":3} for a count of 3.
                            jObject.put("unread", unRead);
                            // Only a positive count is forwarded, passing the current uid, type
                            // 95, the title and the payload.
                            if (unRead > 0) {
                                ProtoInterface.getInstance()
                                        .getMessageClient()
                                        .receiveMessage(HSingApplication.getInstance().getUid(),
                                                95, title,
                                                jObject.toString());
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure before putLong2 leaves the stored time unchanged, so the
                        // next check sends the previous time again.
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * Every method is called on the main thread from handleMessage, one per what value; type 8 has
     * no callback.
     */
    public static interface SessionListener {
        void onSessionsRefreshed(ArrayList<SessionItem> items);

        void onType101Loaded(ArrayList<MessageItem> items);

        void onType102Loaded(ArrayList<MessageItem> items);

        void onType103Loaded(ArrayList<MessageItem> items);

        void onSessionUpdated(SessionItem sessionItem);

        void onMessageInserted(MessageItem messageItem);

        void onMessageSynced(MessageItem messageItem);

        void onSessionListLoaded(ArrayList<SessionItem> items);

        void onSessionRemoved(SessionItem item);

        void onMessagesDeleted();

        void onMessageUpdated(MessageItem messageItem);

        void onType97Loaded(ArrayList<MessageItem> items);

        void onMessageSaved(MessageItem messageItem);

        void onType96Loaded(ArrayList<MessageItem> items);

        void onMessageDeleted(MessageItem messageItem);
    }
}
