/*
 * Reads one user's locally stored album photos through PhotoAlbumDao and posts them as event 105,
 * with the user id in tag.
 */
package com.quavovo.hsing.request;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.PhotoAlbumDao;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.Photo;

import java.util.ArrayList;

public class PhotoLoadTask implements Runnable {
	private int userId;
	private EventMessage request;
	
	public PhotoLoadTask(int userId) {
		this.userId = userId;
		request = new EventMessage(105);
		request.tag = userId;
	}
	@Override
	public void run() {
		boolean loaded = false;//表明是否加载到数据
		request.success = loaded;
		ArrayList<Photo> photos = PhotoAlbumDao.getInstance(HSingApplication.getInstance()).getPhotosByUid(userId);
		// A null list is posted with success false; an empty list still counts as loaded.
		if (photos != null) {
			loaded = true;
			request.success = loaded;
			request.data = photos;
		}
		EventBus.getInstance().post(request);
	}
}
