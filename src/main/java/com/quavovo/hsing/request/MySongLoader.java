/*
 * Fetches one page of up to 20 songs for a user, parses them, and caches each parsed song in
 * SongCache. On the first page (songId 0) it also replaces the user's stored works for the
 * sub-type, or deletes them when the page is empty. All outcome flags and the item list go onto
 * the single EventMessage built in the constructor. That message is posted once per load() after
 * parsing runs on a short-task thread, so each call reuses and mutates the same message.
 */
package com.quavovo.hsing.request;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.SongFriendsCircleStore;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.SongCache;
import com.quavovo.hsing.utils.http.ApiClient;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySongLoader {
	/**
	 * type holds the constructor's subType, which is sent as the "type" parameter and used as the
	 * store key; songId is the paging cursor, where 0 means the first page.
	 */
	private int uid, type, songId;

	private EventMessage request;

	public MySongLoader(int uid, int songId, int type, int subType) {
		this.uid = uid;
		this.type = subType;
		this.songId = songId;
		// The constructor's type argument becomes the event code that subscribers match on; it is
		// kept apart from the sub-type in the field.
		request = new EventMessage(type);
		request.payloadH = uid;
		request.arg = uid; // UserWorksFragment reads the uid here
	}

	public void load() {
		String action = "GetMySong";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", action);
		params.put("uid", uid);
		params.put("songId", songId);
		params.put("qty", 20);
		params.put("selfUid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("type", type);
		params.put("stick", 1);
		ApiClient.HttpMethod method = ApiClient.HttpMethod.POST;

		ApiClient.request(ApiConfig.indexUrl, action, method, params, new ApiClient.Callback() {

			@Override
			public void onResult(int status, final String message, int requestTime, Object extraData) {
				// Parsing and database writes are moved off the callback thread onto the
				// short-task pool.
				ThreadPoolManager.getInstance().executeShort(new Runnable() {

					@Override
					public void run() {
						if (status == HttpURLConnection.HTTP_OK) {
							String s = new String(message);
							// success stays false unless at least one item parses, so a non-empty
							// array whose entries all fail to parse is posted with no flag set.
							request.success = false;
							// 解析JSON
							try {
								JSONArray songJsons = new JSONObject(s).getJSONArray("response_data");
								if (songJsons.length() > 0) {
									ArrayList<SongFriendsCircleItem> circleItems = new ArrayList<SongFriendsCircleItem>();
									SongFriendsCircleItem item;
									for (int i = 0; i < songJsons.length(); i++) {
										item = SongFriendsCircleItem.parseSongFriendsItemFromJson(songJsons
												.getJSONObject(i));
										if (item != null) {
											circleItems.add(item);
											SongCache.getInstance().saveSong(item);
										}
									}
									if (circleItems.size() > 0) {
										request.success = true;
										request.data = circleItems;
										// Both fields take the raw array length, counting entries
										// that failed to parse: 20 entries with 2 null parses give
										// 18 items in data but a count of 20.
										request.payloadI = songJsons.length();
										request.count = songJsons.length(); // and the length here
										if (songId == 0) {
											// 第一页 清除之前本地保存的数据
											SongFriendsCircleStore.getInstance(HSingApplication.getInstance())
													.replaceWorks(uid, circleItems, type);
										}
									}
								} else {
									if (songId == 0) {
										request.empty = true;
										// 如果返回数据空，而且第一页，就清除之前本地数据
										SongFriendsCircleStore.getInstance(HSingApplication.getInstance())
												.deleteWorks(uid, type);
									} else {
										// A later page that comes back empty sets extra instead of
										// empty and leaves stored data alone.
										request.extra = true;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								request.parseError = true;
							}
						} else {
							// Any non-200 status skips parsing entirely.
							request.netInvalid = true;
						}
						// Reached in every branch, so exactly one event is posted per response,
						// including after a parse error.
						EventBus.getInstance().post(request);
					}
				});
			}
		}, 0, null);
	}
}
