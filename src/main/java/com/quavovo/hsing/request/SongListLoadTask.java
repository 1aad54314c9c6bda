/*
 * Reads a cached song list for one category and posts the parsed songs on the event bus under the
 * message's own code. run maps that code to a cache key and reads the cached JSON. It builds a
 * uid-to-user table from response_data.user, then attaches the matching user to each song parsed
 * from response_data.song.
 */
package com.quavovo.hsing.request;

import android.text.TextUtils;
import android.util.SparseArray;

import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.FileCacheStore;
import com.quavovo.hsing.utils.ZoneResolver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongListLoadTask implements Runnable {
	private EventMessage request;
	private String category;
	public SongListLoadTask(int eventId) {
		request = new EventMessage(eventId);
	}
	@Override
	public void run() {	
		int code = request.code;
		// Codes outside the six listed return without posting anything.
		switch(code) {
		case 501:
			category = "recommend";
			break;
		case 505:
			// The area comes from preferences, with the resolved zone as the default, and is also
			// put in extra so the receiver knows which area the list is for.
			String rankArea = AppPreferences.getInstance().getString("key_rank_area_name", ZoneResolver.getZone());
			category = "area_song_" + rankArea;	
			request.extra = rankArea;
			break;
		case 507:
			category = "official_song";
			break;
		case 509:
			category = "chorus_song";
			break;
		case 519:
			category = "mv_song";
			break;
		case 503:
			category = "new_song";
			break;
		default:
			return;
		}
		
		String content = FileCacheStore.readCache(category);
		request.success = false;
		if (TextUtils.isEmpty(content)) {
			EventBus.getInstance().post(request);
			return;
		}
		try {
			JSONObject object = new JSONObject(content);
			JSONObject dataObject = object.getJSONObject("response_data");
			SparseArray<UserInfo> users = new SparseArray<UserInfo>();
			if (dataObject.has("user")) {
				JSONArray userArray = dataObject.getJSONArray("user");
				for (int i = 0; i < userArray.length(); i++) {
					JSONObject userObj = userArray.getJSONObject(i);
					UserInfo userInfo = UserInfo.parseFromJson(userObj);
					users.put(userInfo.uid, userInfo);
				}
			}
			
			if (dataObject.has("song")) {
				JSONArray songArray = dataObject.getJSONArray("song");
				if (songArray.length() > 0) {
					ArrayList<SongFriendsCircleItem> songItems = new ArrayList<SongFriendsCircleItem>();
					for (int i = 0; i < songArray.length(); i++) {
						JSONObject workObj = songArray.getJSONObject(i);
						SongFriendsCircleItem item = SongFriendsCircleItem.parseSongFriendsItemFromJson(workObj);
						if (item != null) {
							// A song whose uid is missing from the user array gets a null user.
							item.mUserInfo = users.get(item.mUid);
							songItems.add(item);
						}
					}
					// success needs at least one parsed song: an empty song array, or items that
					// all fail to parse, leave it false.
					if (songItems.size() > 0) {
						request.success = true;
						request.data = songItems;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		EventBus.getInstance().post(request);
	}
}
