/*
 * Sends three KTV requests to ApiConfig.indexUrl and passes each parsed reply to every registered
 * listener. Request code 1 loads live rooms and offline anchors, code 2 loads the anchor
 * tips-switch list, and code 3 switches tips for one anchor. Each request carries the current uid
 * and token, and its last argument comes back as subObject in onResult, so the caller's flag,
 * position or Bundle reaches the listener unchanged. Listeners are held in a plain list until
 * removeListener, and duplicates are skipped.
 */
package com.quavovo.hsing.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.LiveKRoom;
import com.quavovo.hsing.model.LiverInfo;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.model.UserItem;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KtvAnchorManager implements ApiClient.Callback {
	public interface KtvAnchorListener {
		public void onAnchorsLoaded(boolean success, ArrayList<LiverInfo> anchors, int flag);
		public void onLiveRoomsLoaded(boolean success, ArrayList<LiveKRoom> rooms, ArrayList<UserItem> anchors, int flag);
		public void onTipsSwitched(boolean success, Object extra);
	}
	private static volatile KtvAnchorManager instance;

	public static KtvAnchorManager getInstance() {
		if (instance == null) {
			synchronized (KtvAnchorManager.class) {
				if (instance == null) {
					instance = new KtvAnchorManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Holds strong references, so a listener must remove itself or it stays reachable from the
	 * singleton.
	 */
	private ArrayList<KtvAnchorListener> listeners = new ArrayList<KtvAnchorListener>();

	private KtvAnchorManager() {

	}

	public void addListener(KtvAnchorListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void getAnchorTipsSwitch(int flag) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "KTV.GetAnchorTipsSwitch");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		// Request code 2; flag comes back unchanged as the flag argument of onAnchorsLoaded.
		ApiClient.request(ApiConfig.indexUrl, "KTV.GetAnchorTipsSwitch", ApiClient.HttpMethod.GET, params, this, 2, flag);
	}

	public void removeListener(KtvAnchorListener listener) {
		listeners.remove(listener);
	}

	public void switchAnchorTips(boolean isSwitchOn, int anchorUid, int position, int flag) {
		// The Bundle only travels back to onTipsSwitched as its extra. The server receives just
		// switch and anchor.
		Bundle b = new Bundle();
		b.putInt("uid", anchorUid);

		b.putInt("status", isSwitchOn ? 1 : 0);
		b.putInt("position", position);
		b.putInt("flag", flag);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "KTV.SwitchAnchorTips");
		params.put("switch", isSwitchOn ? 1 : 0);
		params.put("anchor", b.getInt("uid"));
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		ApiClient.request(ApiConfig.indexUrl, "KTV.SwitchAnchorTips", ApiClient.HttpMethod.GET, params, this, 3, b);
	}

	public void focusAnchor(int position) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "KTV.focusAnchor2");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		// Request code 1; position comes back as the flag argument of onLiveRoomsLoaded.
		ApiClient.request(ApiConfig.indexUrl, "KTV.focusAnchor2", ApiClient.HttpMethod.GET, params, this, 1, position);
	}

	@Override
	public void onResult(int resultCode, String response, int requestCode, Object subObject) {
		if (requestCode == 1) {
			try {
				// On a non-200 status or an empty body, codes 1 and 2 notify no listener at all,
				// while code 3 below reports false.
				if (resultCode == 200 && !TextUtils.isEmpty(response)) {
					JSONObject jsonObject = new JSONObject(response);
					boolean success = ResponseParser.hasNoCode(jsonObject);
					ArrayList<LiveKRoom> rooms = new ArrayList<LiveKRoom>();
					ArrayList<UserItem> anchors = new ArrayList<UserItem>();
					if (success) {
						// A missing "live" or "liveout" array leaves that list empty rather than
						// null.
						JSONObject om = jsonObject.getJSONObject("response_data");
						if (om.has("live")) {
							JSONArray ja = om.getJSONArray("live");
							for (int i = 0, count = ja.length(); i < count; i++) {
								rooms.add(LiveKRoom.parseLiveKRoomFromJson(ja.getJSONObject(i)));
							}
						}
						if (om.has("liveout")) {
							JSONArray ja = om.getJSONArray("liveout");
							for (int i = 0, count = ja.length(); i < count; i++) {
								// Each offline anchor is wrapped in a UserItem carrying only its
								// UserInfo.
								UserInfo userInfo = UserInfo.parseFromJson(ja.getJSONObject(i));
								UserItem userItem = new UserItem();
								userItem.mUserInfo = userInfo;
								anchors.add(userItem);

							}

						}

					}
					for (KtvAnchorListener listener : listeners) {
						// On failure the lists are empty, not null; subObject must be an Integer,
						// which focusAnchor guarantees.
						listener.onLiveRoomsLoaded(success, rooms, anchors, ((Integer) subObject).intValue());
					}
				}
			}
			catch (JSONException e) {
				// A parse error at any point drops the whole reply, and no listener is called.
				e.printStackTrace();
			}

		}
		else if (requestCode == 2) {
			try {
				if (resultCode == 200 && !TextUtils.isEmpty(response)) {
					JSONObject jsonObject = new JSONObject(response);
					boolean success = ResponseParser.hasNoCode(jsonObject);
					// Stays null when the server reports an error, so onAnchorsLoaded
					// implementations must check for null before using it.
					ArrayList<LiverInfo> anchors = null;
					if (success) {
						anchors = new ArrayList<LiverInfo>();
						JSONArray ja = jsonObject.getJSONArray("response_data");
						for (int i = 0, count = ja.length(); i < count; i++) {
							anchors.add(LiverInfo.parseFromJson(ja.getJSONObject(i)));
						}
					}
					for (KtvAnchorListener listener : listeners) {
						listener.onAnchorsLoaded(success, anchors, (Integer) subObject);
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if (requestCode == 3) {
			try {
				// Code 3 always notifies listeners unless JSON parsing throws: false for HTTP
				// errors or an empty body, otherwise the hasNoCode result.
				boolean success = false;
				if (resultCode == 200 && !TextUtils.isEmpty(response)) {
					success = ResponseParser.hasNoCode(new JSONObject(response));
				}
				for (KtvAnchorListener l : listeners) {
					l.onTipsSwitched(success, subObject);
				}

			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
