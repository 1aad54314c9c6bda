/*
 * Reads one user's stored works from SongFriendsCircleStore and posts them as an event whose code
 * depends on type: 202 for type 0, 212 for type 2, with the uid in extra.
 */
package com.quavovo.hsing.request;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.SongFriendsCircleStore;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.SongFriendsCircleItem;

import java.util.ArrayList;

public class FriendsCircleLoadTask implements Runnable {
	private EventMessage request;
	private int uid;
	private int type;
	public FriendsCircleLoadTask(int uid, int type) {
		this.uid = uid;
		this.type = type;
		if (type == 0) {
			request = new EventMessage(202);
		} else if (type == 2) {
			request = new EventMessage(212);
		}
		request.extra = uid;
	}
	@Override
	public void run() {
		request.success = false;
		ArrayList<SongFriendsCircleItem> works = SongFriendsCircleStore.getInstance(HSingApplication.getInstance()).getWorks(uid, type);
		// A null result from the store is posted with success false and no data.
		if (works != null) {
			request.success = true;
			request.data = works;
		}
		EventBus.getInstance().post(request);
	}
}
