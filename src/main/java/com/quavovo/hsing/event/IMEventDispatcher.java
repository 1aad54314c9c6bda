/*
 * Receives JSON events from the native IM link and turns them into status changes, saved messages,
 * session entries and listener calls. dispatchEvent reacts to link up or down (method 1), routes
 * messages by type to clan, announcement, notice or chat handling (method 2), and forwards inner
 * JSON to raw text callbacks (method 4). Outgoing chat goes from sendTextMessage to sendToServer.
 * That method saves the message first, sends it on the group or private path, and records the send
 * id against the saved row id. On failure it marks the message failed, and private sends are
 * queued with FailIMManager so resendAll can retry them after the next login. The listener queues
 * are concurrent, so listeners can be added or removed while a notify loop iterates; the id maps
 * and the handler are plain fields created on first use.
 */
package com.quavovo.hsing.event;

import JNI.pack.ChatGroupInterface;
import JNI.pack.IMInterface;
import JNI.pack.KMicJNI;
import JNI.pack.ProtoInterface;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.ClanMsgDbHelper;
import com.quavovo.hsing.database.MessageStore;
import com.quavovo.hsing.dialog.CheckinSuccessDialog;
import com.quavovo.hsing.model.Announcement;
import com.quavovo.hsing.model.ClanMsgItem;
import com.quavovo.hsing.model.IMMessage;
import com.quavovo.hsing.model.ImToast;
import com.quavovo.hsing.model.KMicItem;
import com.quavovo.hsing.model.MessageItem;
import com.quavovo.hsing.ui.session.SessionDispatcher;
import com.quavovo.hsing.utils.ActivityNavigator;
import com.quavovo.hsing.utils.AppLogger;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.FailIMManager;
import com.quavovo.hsing.utils.FriendManager;
import com.quavovo.hsing.utils.IMMessageManager;
import com.quavovo.hsing.utils.PairKey;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.views.popup.ToastAltPopup;
import com.quavovo.hsing.views.popup.ToastPopup;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class IMEventDispatcher {

	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance to another thread.
	 */
	private static volatile IMEventDispatcher instance;
	/**
	 * Gets link status codes from notifyStatus and every chat message from notifyMessage.
	 */
	private ConcurrentLinkedQueue<MessageListener> messageListeners = new ConcurrentLinkedQueue<MessageListener>();
	/**
	 * Gets the ticks from notifyGroupUpdate; the TimerCallback add and remove methods also use
	 * this queue.
	 */
	private ConcurrentLinkedQueue<TimerCallback> groupListeners = new ConcurrentLinkedQueue<TimerCallback>();
	/**
	 * Gets the raw "conntent" string of method-4 events whose inner type is 202.
	 */
	private ConcurrentLinkedQueue<TextCallback> rawListeners = new ConcurrentLinkedQueue<TextCallback>();
	private HashMap<Integer, Long> sessionTimes;// 用于关联发送的消息和启动发送的消息
	/**
	 * Maps the send id returned by the group send path to the database row id of the saved
	 * message.
	 */
	private HashMap<Integer, Long> groupSessionTimes;
	/**
	 * On login each callback gets a new PairKey; on link close each gets null.
	 */
	private ConcurrentLinkedQueue<ResponseCallback> kMicListeners = new ConcurrentLinkedQueue<ResponseCallback>();
	/**
	 * Created on first use in notifyMessage and bound to the main looper, so toasts are always
	 * shown on the UI thread.
	 */
	private Handler handler;
	/**
	 * Holds a toast that could not be shown yet; only a successful show in showToast clears it,
	 * and callers read it through getPendingToast.
	 */
	private ImToast pendingToast = null;

	public ImToast getPendingToast() {
		return pendingToast;
	}

	/**
	 * Shows the toast at once or keeps it as pendingToast. A null toast is ignored. Outside a
	 * room, the toast is held while the first mic item is the user's own. It is shown only if the
	 * top activity is alive and the app is in the foreground. Type 0 shows a check-in dialog with
	 * "+num"; otherwise lv_type 0 picks ToastPopup and any other lv_type picks ToastAltPopup, so
	 * type 1 with lv_type 2 shows ToastAltPopup.
	 */
	public void showToast(ImToast toast, boolean isInRoom) {
		if (null == toast) {
			return;
		}

		KMicItem micItem = KMicJNI.fetchFirstMicItem();
		if (!isInRoom && micItem != null && micItem.isMyMic()) {
			pendingToast = toast;
			return;
		}

		Activity activity = ActivityNavigator.getTopActivity();
		if (activity != null && !activity.isFinishing()
				&& HSingApplication.getInstance().isAppForeground()) {
			// Cleared before showing; the catch below sets it again if the window token is no
			// longer valid.
			pendingToast = null;
			try {
				if (toast.getType() == 0) {
					CheckinSuccessDialog dialog = new CheckinSuccessDialog(
							activity);
					dialog.show("+" + toast.getNum(), toast.getTitle());
				} else if (toast.getLv_type() == 0) {
					ToastPopup toastPopup = new ToastPopup(activity);
					toastPopup.setData(toast.getNum(), toast.getFrom(),
							toast.getTo());
					toastPopup.showAtLocation(activity.getWindow()
							.getDecorView(), Gravity.CENTER, 0, 0);
				} else {
					ToastAltPopup toastAltPopup = new ToastAltPopup(activity);
					toastAltPopup.setData(toast.getNum(), toast.getFrom(),
							toast.getTo());
					toastAltPopup.showAtLocation(activity.getWindow()
							.getDecorView(), Gravity.CENTER, 0, 0);
				}
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
				pendingToast = toast;
			}
		} else {
			pendingToast = toast;
		}
	}

	public static IMEventDispatcher getInstance() {
		if (instance == null) {
			synchronized (IMEventDispatcher.class) {
				if (instance == null) {
					instance = new IMEventDispatcher();
				}
			}
		}
		return instance;
	}

	/**
	 * The map is created on first use, and a repeated send id replaces the row id stored before.
	 */
	public void putSessionTime(int sendId, long rowid) {
		if (sessionTimes == null) {
			sessionTimes = new HashMap<Integer, Long>();
		}
		sessionTimes.put(sendId, rowid);
	}

	public void removeSessionTime(int sendId) {
		if (null != sessionTimes) {
			sessionTimes.remove(sendId);
		}
	}

	private void putGroupSessionTime(int sendId, long rowid) {
		if (groupSessionTimes == null) {
			groupSessionTimes = new HashMap<Integer, Long>();
		}
		groupSessionTimes.put(sendId, rowid);
	}

	/**
	 * Returns 0 when nothing is stored, so 0 means no linked row; after putSessionTime(5, 42),
	 * getSessionTime(5) gives 42 and getSessionTime(6) gives 0.
	 */
	public long getSessionTime(int sendId) {
		long rowid = 0;
		if (sessionTimes != null) {
			Long id = sessionTimes.get(sendId);
			if (id != null) {
				rowid = id;
			}

		}

		return rowid;
	}

	/**
	 * A null listener is ignored. Removing before adding means a second registration moves the
	 * listener to the end of the queue instead of adding a copy.
	 */
	public void addMessageListener(MessageListener listener) {

		if (listener == null) {
			return;
		}

		messageListeners.remove(listener);
		messageListeners.add(listener);

	}

	public void removeMessageListener(MessageListener listener) {
		messageListeners.remove(listener);
	}

	public void removeGroupListener(TimerCallback listener) {
		groupListeners.remove(listener);
	}

	public void addGroupListener(TimerCallback listener) {
		if (listener == null) {
			return;
		}

		groupListeners.remove(listener);
		groupListeners.add(listener);
	}

	/**
	 * Alias for addGroupListener; both methods share the groupListeners queue.
	 */
	public void addTimerCallback(TimerCallback listener) {
		addGroupListener(listener);
	}

	public void removeTimerCallback(TimerCallback listener) {
		removeGroupListener(listener);
	}

	// mark the link as broken and relogin when needed
	public void onChatClosed() {
		HSingApplication.getInstance().setLinkConnected(false);
		// A relogin is scheduled only when counter is exactly 1; any other value is just logged as
		// a logout.
		if (HSingApplication.getInstance().counter == 1) {
			AppLogger.info("IMEventDispatcher", "chat close, link broken.");
			final ProtoInterface config = ProtoInterface.getInstance();

			if (config != null) {
				AppLogger.info("IMEventDispatcher", "ready to relogin.");
				config.scheduleRelogin();
			}
		} else {
			AppLogger.info("IMEventDispatcher", "chat close, logout.");
		}

        // This runs after the relogin decision, so the callbacks learn of the broken link
        // whichever branch ran.
        for (ResponseCallback callback : kMicListeners) {
            callback.onResponse(null);
        }
	}

	// receive message or notice from server
	public void dispatchEvent(JSONObject jobj) {
		IMMessage message;
		AppLogger.info("IMEventDispatcher", "===============" + jobj);

		try {
			// Method 1 is link status, 2 is a message or notice, 3 is ignored and 4 is inner JSON.
			// An unknown method is logged and skipped.
			switch (jobj.getInt("method")) {
			case 1:
				int sub_type = jobj.getInt("sub_type");
				if (sub_type == 1) {
					HSingApplication.getInstance().setLinkConnected(true);
					// tell JNI the current user's name after login
					JSONObject loginJson = new JSONObject();
					// The current user must be set at this point, because nick is read directly
					// from it.
					loginJson.put("name",UserInfoManager.getInstance().getCurrentUser().nick);
					IMInterface.setMyName(loginJson.toString());
					
					for (ResponseCallback callback : kMicListeners) {
						callback.onResponse(new PairKey());
					}

					// Queued failed sends are retried only after the link is marked connected and
					// the callbacks have been told.
					FailIMManager.getInstance().resendAll();
				} else if (sub_type == 0) {
					onChatClosed();
				} else {
					// Logged and skipped before notifyStatus, so listeners only see codes 0 and 1.
					AppLogger.info("IMEventDispatcher", "subtype undefined " + sub_type);
					break;
				}
				notifyStatus(sub_type);
				break;
			case 2:

				if (jobj != null && jobj.has("type")) {
					int subType = 0;
					boolean isOnline;
					// A missing sub_type stays 0 and so counts as online; only 0 and 2 are online,
					// so sub_type 1 marks the message offline.
					if (jobj.has("sub_type")) {
						subType = jobj.getInt("sub_type");
					}
					int sptype = subType;
					if (sptype == 0
							|| sptype == 2) {
						isOnline = true;
					} else {
						isOnline = false;
					}

					int messageType = jobj.getInt("type");
					IMMessageManager mgr = new IMMessageManager(HSingApplication.getInstance());

					// Types 94 and 95 and the five notice types have their own handlers; any other
					// type is parsed as a chat message.
					switch (messageType) {

					case 94:
						dispatchClanMessage(jobj, isOnline);
						break;
					case 95:
						dispatchAnnouncement(jobj, isOnline);
						break;
					case 96:
					case 97:
					case 101:
					case 102:
					case 103:
						dispatchNotice(jobj, isOnline);
						break;
					default:
						if (jobj != null) {
							AppLogger.info("IMEventDispatcher", "chat immessage " + jobj.toString());
						} 
						// If parsing fails, an empty IMMessage still goes through saving and
						// notifying.
						message = mgr.parseMessage(jobj);
						if (null == message) {
							message = new IMMessage();
						}
						// Every incoming chat message gets read 2 and status 2, whatever the
						// parser set.
						message.read = 2;
						message.status = 2;
						message.isOnLine = isOnline;
						handleChatMessage(message);
						break;
					}
				}
				break;
			case 3:
				// nothing to handle for this method
				break;
			case 4:
				if (jobj.has("conntent")) {
					// "conntent" holds a JSON string. It is parsed here only to check that its
					// type is 202, and the original string is what gets forwarded.
					JSONObject content = new JSONObject(jobj.getString("conntent"));
					if (content.has("type") && content.getInt("type") == 202) {
						dispatchInnerJson(jobj);
					}
				}
				break;
			default:
				AppLogger.info("IMEventDispatcher", "method undefined " + jobj.getInt("method"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the notice, then adds a session entry for it. For subtype 1033 the song name is added
	 * to the body in 《》, so body "x" with song "y" shows as "x《y》". Subtype 1032 also refreshes
	 * the friend list.
	 */
	private void dispatchNotice(JSONObject jobj, boolean isOnline) {
		MessageItem item = MessageItem.parseNoticeItemFromJson(jobj);
		MessageStore store = MessageStore.getInstance(HSingApplication.getInstance());
		store.insert(item);
		if (item.mSubType == 1033) {
			SessionDispatcher.getInstance(HSingApplication.getInstance()).addSessionMessage(item.mType, item.mName, item.mUid, item.mTime,
					item.mBody + "《" + item.mSong + "》", 0, isOnline, 0);
		} else {
			SessionDispatcher.getInstance(HSingApplication.getInstance()).addSessionMessage(item.mType, item.mName, item.mUid, item.mTime,
					item.mBody, 0, isOnline, 0);
		}
		if (item.mSubType == 1032) {
			FriendManager.getInstance().refreshList(3);
		}
	}

	/**
	 * Saves the item to the clan message database, then adds it to the session list as unread
	 * count 0.
	 */
	private void dispatchClanMessage(JSONObject jobj, boolean isOnline) {
		ClanMsgItem item = ClanMsgItem.parseFromJson(jobj);
		ClanMsgDbHelper.getInstance(HSingApplication.getInstance()).saveMessage(
				item);// 保存
		SessionDispatcher.getInstance(HSingApplication.getInstance()).addSessionMessage(item.mType, item.mName, item.mUid, item.mTime,
				item.mBody, 0, isOnline, 0);
	}

	private void dispatchInnerJson(JSONObject jobj) {
		try {
			notifyRawMessage(jobj.getString("conntent"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A message from a blacklisted sender is dropped before it is saved or notified. Type 63 also
	 * clears the closet preference flag.
	 */
	private void handleChatMessage(IMMessage message) {

		if (FriendManager.getInstance().isBlacklisted(message.oppositeId)) {
			return; 
		}
		if (message.type == 63) {
			AppPreferences.getInstance().putBoolean("key_avatar_my_closet_new_first", false);
		}
		
		IMMessageManager mgr = new IMMessageManager(HSingApplication.getInstance());
		mgr.saveMessage(message,false);

		notifyMessage(message);

	}

	/**
	 * Announcements are not saved here; they only create a session entry, with uid 0 and the
	 * parsed unread count.
	 */
	private void dispatchAnnouncement(JSONObject jobj, boolean isOnline) {
		Announcement item = Announcement.parseFromJson(jobj);

		SessionDispatcher.getInstance(HSingApplication.getInstance()).addSessionMessage(item.mType, item.mName, 0, item.mTime,
				item.mBody, 0, isOnline, item.mUnread);
	}

	// notify listeners of the IM link status
	private void notifyStatus(int code) {
		for (MessageListener listener : messageListeners) {
			if (listener != null) {
				listener.onIMCode(code);
			}
		}
	}

	private void notifyRawMessage(String text) {
		for (TextCallback callback : rawListeners) {
			if (callback != null) {
				callback.onText(text);
			}
		}
	}

	/**
	 * Listeners run on the caller's thread. The toast is posted to the main looper because
	 * showToast builds windows, and it is shown with isInRoom false, so the mic check can still
	 * hold it back.
	 */
	public void notifyMessage(final IMMessage message) {
		for (MessageListener listener : messageListeners) {
			if (listener != null) {
				listener.onIMMessage(message);
			}
		}
		if (null == handler) {
			handler = new Handler(Looper.getMainLooper());
		}

		if (message.toast != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showToast(message.toast, false);
				}
			});
		}
	}

	// send request to proto
	public int sendProtoRequest(int method, int sub_type, String body, String info) {
		final int sentid = IMInterface.sendRequest(method, sub_type, body, info);
		// A send id of 0 or less starts a relogin, but the failed id is still returned to the
		// caller.
		if (sentid <= 0) {
			ProtoInterface.getInstance().relogin();
		}
		return sentid;
	}

	// private message to the peer through the native link; returns the send id (> 0 queued)
	public int sendMessage(int oppositeId, int type, String body, String info) {
		return IMInterface.sendMessage(oppositeId, type, body, info);
	}

	// a notice to one user (gifts, focus) sent straight to the link, without a saved message
	public int pushMessage(int oppositeId, int type, String body, String info) {
		return sendMessage(oppositeId, type, body, info);
	}

	// hands a message made on this side (type, body, info JSON) to the same handling as one that
	// arrived from uid over the link
	public void receiveMessage(int uid, int type, String body, String info) {
		try {
			JSONObject json = new JSONObject();
			json.put("callback_type", 3);
			json.put("method", 2);
			json.put("type", type);
			// sub_type 0 makes dispatchEvent treat the message as online.
			json.put("sub_type", 0);
			json.put("uid", uid);
			json.put("body", body);
			json.put("info", info);
			json.put("timestamp", System.currentTimeMillis());
			dispatchEvent(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// an invite to one user sent straight to the link, without a saved message
	public int sendGroupMessage(int oppositeId, int type, String body, String info) {
		return sendMessage(oppositeId, type, body, info);
	}

	// a notice of the given type to one user, sent straight to the link
	public int sendCustomMessage(int oppositeId, int type, String body, String info) {
		return sendMessage(oppositeId, type, body, info);
	}

	// send text message to the peer using proto
	public void sendTextMessage(int oppositeId, int groupId, int msgId, int length, String msg,
			long duration, String path, String oppositeName, JSONObject xjo) {
		Analytics.reportImEvent(ResourceManager.getInstance().getString(R.string.send));
		long time = System.currentTimeMillis();
		IMMessage message = null;
		IMMessageManager mgr = new IMMessageManager(HSingApplication.getInstance());
		// A non-zero groupId builds the message with type 6, otherwise with type 7.
		if (groupId != 0) {
			message = mgr.createMessage(groupId, msgId, HSingApplication.getInstance().getUid(), 6, length, msg, duration, time,
					path);

		} else {
			message = mgr.createMessage(groupId, msgId, HSingApplication.getInstance().getUid(), 7, length, msg,
					duration, time, path);
		}

		message.SentMsgId = HSingApplication.getInstance().getUid();

		message.read = 1;

		// xjo must not be null; it is stored as the message info and passed on to sendToServer.
		message.info = xjo.toString();
		message.oppositeName = oppositeName;
		sendToServer(message, oppositeId, xjo);
	}

	/**
	 * Adds "name" to the caller's json object, which is then the info sent on the link and kept
	 * with a failed message. Listeners are told in every case, so the UI sees the sent or failed
	 * state.
	 */
	public void sendToServer(IMMessage message, int oppositeId, JSONObject json) {

		try {
			json.put("name", message.speakerName);
		} catch (JSONException e) {
			AppLogger.debug("IMEventDispatcher", "send im message , body jon package error" + message.toString());
			e.printStackTrace();
		}

		int sentId = 0;
		if (HSingApplication.getInstance().isLinkConnected()) {
			IMMessageManager mgr = new IMMessageManager(HSingApplication.getInstance());
			// Saved before sending so that there is a row id to link to the send id that comes
			// back.
			long rowid = mgr.saveMessage(message, true);
			message._id = rowid;

			if (message.isGroupChat()) {// for group chat
				AppLogger.info("IMEventDispatcher", "send group text");
				AppLogger.debug("IMEventDispatcher", "---------dandan----------" + message.toString());
				// The group path always sends type 35, whatever message.type is.
				sentId = ChatGroupInterface.speekInGroup(message.groupId,
						35, message.body, json.toString());
				AppLogger.debug("IMEventDispatcher", "group send " + message.toString() + ", sentid=" + sentId);
				// rowids is for linking the message
				this.putGroupSessionTime(sentId, rowid);
				// On the group path only -1 counts as a failure, and the message is not queued for
				// resending.
				if (sentId == -1) {
					markMessageFailed(message, false);
				}
			} else { // for personal chat
				AppLogger.info("IMEventDispatcher", "send friend text");
				sentId = ProtoInterface.getInstance().getConfig()
						.sendMessage(message.oppositeId, message.type, message.body, json.toString());
				AppLogger.debug("IMEventDispatcher", "send " + message.toString() + ", sentid=" + sentId);

				// rowids is for linking the message
				this.putSessionTime(sentId, rowid);
				// On the private path any id of 0 or less counts as a failure. The failed id has
				// already been linked to the row above.
				if (sentId <= 0) {
					markMessageFailed(message, false);
					Analytics.reportImEvent(ResourceManager.getInstance()
							.getString(R.string.send_fail)
							+ "-101");
					FailIMManager.getInstance().addFailMessage(message, json.toString());
				}
			}
		} else {
			AppLogger.debug("IMEventDispatcher", "link broken, no send.");
			ProtoInterface.getInstance().relogin();
			// The message was never saved on this path, so it is inserted with the failed status.
			markMessageFailed(message, true);
			Analytics.reportImEvent(ResourceManager.getInstance().getString(R.string.send_fail)
					+ "-101");
			FailIMManager.getInstance().addFailMessage(message, json.toString());
		}
		this.notifyMessage(message);
	}

	/**
	 * Sets status 6. When insert is true the message gets a new row; otherwise its existing row id
	 * and the new status are handed to the message manager.
	 */
	private void markMessageFailed(IMMessage message, boolean insert) {
		IMMessageManager mgr = new IMMessageManager(HSingApplication.getInstance());
		message.status = 6;
		
		if (insert) {
			mgr.saveMessage(message, true);
		} else {
			mgr.getMessageCountByType(message._id, message.status);
		}
	}

	/**
	 * Passes the same force flag, latest id and unread count to every registered TimerCallback.
	 */
	public void notifyGroupUpdate(boolean force, long latestMsgId, int unreadCount) {
		if (groupListeners != null) {
			for (TimerCallback listener : groupListeners) {
				listener.onTimerTick(force, latestMsgId, unreadCount);
			}
		}
	}
}
