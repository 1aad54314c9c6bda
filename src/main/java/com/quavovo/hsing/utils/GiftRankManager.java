/*
 * Keeps one shared gift-rank fetcher that asks the server for a singer's gift ranking and passes
 * the parsed result to registered listeners. requestUserGiftRank sends the request with this
 * object as the callback. onResult then parses the reply into song, ktv and radio lists of
 * FriendsSongMenuGiftItem and calls every listener with them. The listener list is shared by all
 * callers of getInstance, so adding and removing listeners decides who hears each reply.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftRankManager implements ApiClient.Callback {

	/**
	 * addListener keeps entries unique, so each reply reaches each listener only once.
	 */
	private ArrayList<GiftRankListener> listeners = new ArrayList<GiftRankListener>();

	private static volatile GiftRankManager instance;

	private GiftRankManager() {
	}

	/**
	 * Double-checked locking: the volatile field lets the first null check skip the lock once the
	 * instance exists. The second check inside the lock stops two racing threads from each
	 * building an instance.
	 */
	public static GiftRankManager getInstance() {
		if (instance == null) {
			synchronized (GiftRankManager.class) {
				if (instance == null) {
					instance = new GiftRankManager();
				}
			}
		}
		return instance;
	}

	public void addListener(GiftRankListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void requestUserGiftRank(int singerUid) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "GetUserGiftRankExt");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("singerUid", singerUid);
		// The type 1 and the boxed singerUid passed here are what onResult tests as type and casts
		// back from param to route the reply.
		ApiClient.request(ApiConfig.indexUrl, "GetUserGiftRankExt", ApiClient.HttpMethod.GET, params, this, 1,
				Integer.valueOf(singerUid));

	}

	public void removeListener(GiftRankListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onResult(int code, String result, int type, Object param) {
		// A non-200 reply is dropped without notifying listeners, so they get no callback at all
		// for it.
		if (code != 200)
			return;
		try {
			JSONObject json = new JSONObject(result);
			JSONObject response_data = null;
			if(json.has("response_data")) {
				response_data = json.getJSONObject("response_data");
			}
			// When hasNoCode reports false, the three lists below stay empty and listeners are
			// still called, with success false.
			boolean success = ResponseParser.hasNoCode(json);
			if (type == 1) {
				ArrayList<FriendsSongMenuGiftItem> songItems = new ArrayList<FriendsSongMenuGiftItem>();
				ArrayList<FriendsSongMenuGiftItem> ktvItems = new ArrayList<FriendsSongMenuGiftItem>();
				ArrayList<FriendsSongMenuGiftItem> radioItems = new ArrayList<FriendsSongMenuGiftItem>();
				if (success) {
					// Each key is optional, and a missing key leaves its list empty. For example,
					// {song:[a,b], radio:[c]} yields 2 song items, 0 ktv items and 1 radio item.
					if (response_data.has("song")) {
						JSONArray song = response_data.getJSONArray("song");
						int length = song.length();
						for (int i = 0; i < length; i++) {
							FriendsSongMenuGiftItem item = FriendsSongMenuGiftItem
									.parseFriendsSongMenuGiftItemFromJson(song.getJSONObject(i));
							songItems.add(item);
						}
					}
					if (response_data.has("ktv")) {
						JSONArray ktv = response_data.getJSONArray("ktv");
						int length = ktv.length();
						for (int i = 0; i < length; i++) {
							FriendsSongMenuGiftItem item = FriendsSongMenuGiftItem
									.parseFriendsSongMenuGiftItemFromJson(ktv.getJSONObject(i));
							ktvItems.add(item);
						}
					}
					if (response_data.has("radio")) {
						JSONArray radio = response_data.getJSONArray("radio");
						int length = radio.length();
						for (int i = 0; i < length; i++) {
							FriendsSongMenuGiftItem item = FriendsSongMenuGiftItem
									.parseFriendsSongMenuGiftItemFromJson(radio.getJSONObject(i));
							radioItems.add(item);
						}
					}
				}
				int singerUid = (Integer) param;
				for (GiftRankListener listener : listeners) {
					listener.onRankLoaded(success, singerUid, songItems, ktvItems, radioItems);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public interface GiftRankListener {
		public void onRankLoaded(boolean success, int singerUid, ArrayList<FriendsSongMenuGiftItem> songItems,
				ArrayList<FriendsSongMenuGiftItem> ktvItems, ArrayList<FriendsSongMenuGiftItem> radioItems);
	}
}
