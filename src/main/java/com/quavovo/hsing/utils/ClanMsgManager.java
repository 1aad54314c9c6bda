/*
 * Singleton that reads clan messages from ClanMsgDbHelper on the ThreadPoolManager short pool. It
 * hands each loaded batch to every registered listener on the main thread through a Handler.
 * Deletion also runs on the pool and refreshes the clan session afterwards, but it notifies no
 * listener.
 */
package com.quavovo.hsing.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.ClanMsgDbHelper;
import com.quavovo.hsing.database.SessionStore;
import com.quavovo.hsing.model.ClanMsgItem;
import com.quavovo.hsing.request.ThreadPoolManager;

import java.util.ArrayList;

public class ClanMsgManager implements Handler.Callback {

	private static volatile ClanMsgManager instance;
	private ArrayList<ClanMsgListener> listeners = new ArrayList<ClanMsgListener>();
	private Handler handler;
	
	private ClanMsgManager() {
		// Binding to the main looper makes handleMessage, and so every listener callback, run on
		// the UI thread.
		handler = new Handler(Looper.getMainLooper(), this);
	}
	
	public interface ClanMsgListener {
		void onClanMessagesLoaded(ArrayList<ClanMsgItem> messages);
	}
	
	public static ClanMsgManager getInstance() {
		if (instance == null) {
			synchronized(ClanMsgManager.class) {
				if (instance == null) {
					instance = new ClanMsgManager();
				}
			}
		}
		return instance;
	}
	
	public void addListener(ClanMsgListener listener) {
		// A listener that is already present is ignored, so it is never called twice for one
		// batch.
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
	}
	
	public void removeListener(ClanMsgListener listener) {
		listeners.remove(listener);
	}
	
	public void loadClanMessages(final int beforeId) {
		ThreadPoolManager.getInstance().executeShort(new Runnable() {
			@Override
			public void run() {
				ArrayList<ClanMsgItem> msgs = ClanMsgDbHelper.getInstance(HSingApplication.getInstance()).listMessagesBefore(beforeId);
				// what 1 is the only code handleMessage acts on; the list travels as msg.obj.
				Message.obtain(handler, 1, msgs).sendToTarget();
			}
		});
	}
	
	public void deleteClanMessage(final ClanMsgItem item) {
		ThreadPoolManager.getInstance().executeShort(new Runnable() {
			@Override
			public void run() {
				ClanMsgDbHelper.getInstance(HSingApplication.getInstance()).deleteMessage(item);
				// The session is updated only after the message is deleted.
				SessionStore.getInstance(HSingApplication.getInstance()).updateClanSession();
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			for (ClanMsgListener listener : listeners) {
				listener.onClanMessagesLoaded((ArrayList<ClanMsgItem>) msg.obj);
			}
		}
		// Returning true marks every message, including unknown codes, as handled.
		return true;
	}
}
