/*
 * Fetches user and room rank lists from the server, keeps a file cache of each response, and hands
 * the parsed lists to registered RankCallback listeners. requestRank picks the API action, sends a
 * GET, and passes a Bundle of its arguments as the request tag. That Bundle comes back to
 * onResult, which routes it to parseCharmRank or parseRoomRank; these notify listeners through the
 * "Appended" callbacks and then write the cache. loadRank reads the same cache key without any
 * network call and notifies through the "Replaced" callbacks. Award lists and award history bypass
 * the listeners and are posted as EventBus events 6503 and 6504.
 */
package com.quavovo.hsing.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.CharmItem;
import com.quavovo.hsing.model.CharmUserItem;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.RankReward;
import com.quavovo.hsing.model.RewardHistory;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton that is its own ApiClient.Callback, so the response to every
 * requestRank call comes back to onResult on this object.
 */
public class RankManager implements ApiClient.Callback {
	/**
	 * volatile so that double-checked locking in getInstance never publishes a partly constructed
	 * instance to another thread.
	 */
	public static volatile RankManager instance;
	/**
	 * A plain ArrayList with no locking. The notify loops capture its size first and then index
	 * into it, so the list should not change while a notification is running.
	 */
	private ArrayList<RankCallback> listeners = new ArrayList<RankCallback>();

	/**
	 * The first null check avoids locking once the instance exists. The second check, inside the
	 * lock, stops two racing threads from each creating an instance.
	 */
	public static RankManager getInstance() {
		if (instance == null) {
			synchronized (RankManager.class) {
				if (instance == null) {
					instance = new RankManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Null is ignored, but duplicates are not checked, so a listener added twice gets every
	 * notification twice.
	 */
	public void addListener(RankCallback listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Replays the last cached response for these arguments. It builds the same five-key Bundle as
	 * requestRank so that buildCacheKey yields the key that parseRoomRank or parseCharmRank wrote
	 * to.
	 */
	public void loadRank(String type, int fromType, int isFirstTap, int rid, int singer) {
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putInt("fromType", fromType);
		bundle.putInt("isFirstTap", isFirstTap);
		bundle.putInt("rid", rid);
		bundle.putInt("singer", singer);
		String cacheKey = buildCacheKey(bundle);

		String result = FileCacheStore.readCache(cacheKey);
		try {
			// Types "1" to "4" are cached as the whole response_data object, and every other type
			// as a bare array. This matches what the two parse methods write.
			switch (type) {
			case "1":
			case "2":
			case "3":
			case "4":
				JSONObject joResult = new JSONObject(result);
				JSONArray jaKroomUsers = joResult.getJSONArray("rank");
				// These defaults reach listeners whenever the cached object lacks the matching
				// keys: "--" for the rank and "0" for the score.
				String rank = "--", scoreOrCharm = "0", rname = null;
				int owner = 0;
				String owner_nick = null;
				String pic_url = null;

				// Same rank choice as parseRoomRank. Example: fromType 2 with isFirstTap 1 uses
				// user_rank even when room_rank is also present, while fromType 1 with isFirstTap
				// 1 tries user_rank_precise and then room_rank.
				if ((fromType == 2 || fromType == 3 || fromType == 5) && isFirstTap != 0) {
					if (joResult.has("user_rank")) {
						rank = joResult.getString("user_rank");
					}
				} else {
					if (joResult.has("user_rank_precise")) {
						rank = joResult.getString("user_rank_precise");
					} else if (joResult.has("room_rank")) {
						rank = joResult.getString("room_rank");
					}
				}

				// The first key present wins, in the order user_charm, room_score, user_score. The
				// result is stored under "charmValue" whatever its source.
				if (joResult.has("user_charm")) {
					scoreOrCharm = joResult.getString("user_charm");
				} else if (joResult.has("room_score")) {
					scoreOrCharm = joResult.getString("room_score");
				} else if (joResult.has("user_score")) {
					scoreOrCharm = joResult.getString("user_score");
				}

				if (joResult.has("rname")) {
					rname = joResult.getString("rname");
				}

				if (joResult.has("owner")) {
					owner = joResult.getInt("owner");
				}

				if (joResult.has("owner_nick")) {
					owner_nick = joResult.getString("owner_nick");
				}

				if (joResult.has("pic_url")) {
					pic_url = joResult.getString("pic_url");
				}

				Bundle rankBundle = new Bundle();
				rankBundle.putString("rank", rank);
				rankBundle.putString("charmValue", scoreOrCharm);
				rankBundle.putString("rname", rname);
				rankBundle.putInt("owner", owner);
				rankBundle.putString("owner_nick", owner_nick);
				rankBundle.putString("pic_url", pic_url);
				// isCache true makes notifyRankItems use the "Replaced" callbacks. rankBundle is
				// passed on as the listeners' last argument.
				notifyRankItems(!TextUtils.isEmpty(result), bundle, rankBundle, jaKroomUsers, true);
				break;
			default:
				JSONArray jaCharmRanks = new JSONArray(result);
				boolean hasValidCache = !TextUtils.isEmpty(result);
				notifyCharmUsers(hasValidCache, bundle, jaCharmRanks, true);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			int listenerCount = listeners.size();
			switch (type) {
			case "1":
			case "2":
			case "3":
			case "4":
				for (int i = 0; i < listenerCount; i++) {
					RankCallback listener = listeners.get(i);
					if (isFirstTap == 0) {
						if (fromType == 1 || fromType == 4) {
							listener.onCharmUsersReplaced(false, null, bundle, null);
						} else if (fromType == 2) {
							listener.onRoomsReplaced(false, null, bundle, null);
						} else if (fromType == 3 || fromType == 5) {
							listener.onCharmUsersReplaced(false, null, bundle, null);
						}
					} else {
						if (fromType == 1 || fromType == 4) {
							if (isFirstTap == 1) {
								listener.onRoomsReplaced(false, null, bundle, null);
							} else {
								listener.onCharmUsersReplaced(false, null, bundle, null);
							}
						} else if (fromType == 2) {
							listener.onCharmUsersReplaced(false, null, bundle, null);
						} else if (fromType == 3 || fromType == 5) {
							listener.onCharmUsersReplaced(false, null, bundle, null);
						}
					}

				}
				break;
			default:
				for (int i = 0; i < listenerCount; i++) {
					listeners.get(i).onCharmUsersReplaced(false, null, bundle, null);
				}
				break;
			}
		}
	}

	/**
	 * ArrayList.remove(Object) drops only the first matching entry, so a listener added twice must
	 * be removed twice.
	 */
	public void removeListener(RankCallback listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	public void requestRank(String type, int fromType, int isFirstTap, int rid, int singer) {

		// Maps both the word and the digit forms to 1–3, for example "weekly" or "2" to 2. Type
		// "4" and unknown types stay 0. typeNo is sent as bang_sub_type for word types and to
		// loadAwards.
		int typeNo = 0;
		String apiFunction = "";
		if (type.equals("daily") || type.equals("1")) {
			typeNo = 1;
		} else if (type.equals("weekly") || type.equals("2")) {
			typeNo = 2;
		} else if (type.equals("monthly") || type.equals("3")) {
			typeNo = 3;
		}

		HashMap<String, Object> params = new HashMap<>();
		// The default branch below overwrites this entry with "daily".
		params.put("type", type);

		switch (type) {
		case "1":
		case "2":
		case "3":
		case "4":
			// Example: fromType 1 with isFirstTap 2 calls Bang.GetSenderGiftRank with bang_type 2
			// and the digit string itself as bang_sub_type. With isFirstTap 1 it calls
			// KTV.PopularRank.
			if (fromType == 1) {
				if (isFirstTap == 0) {
					apiFunction = "KTV.CharmRank";
				} else if (isFirstTap != 1) {
					apiFunction = "Bang.GetSenderGiftRank";
					params.put("bang_type", 2);
					params.put("bang_sub_type", type);
				} else {
					apiFunction = "KTV.PopularRank";
				}
			} else if (fromType == 2) {
				params.put("rid", rid);
				if (isFirstTap == 0) {
					apiFunction = "KTV.PopularRank";
				} else {
					apiFunction = "KTV.RoomFansRank";
				}
			} else if (fromType == 3) {
				if (isFirstTap == 0) {
					apiFunction = "KTV.CharmRank";
					params.put("queryUid", singer);
				} else {
					apiFunction = "KTV.UserFansRank";
					params.put("singer", singer);
				}
			} else if (fromType == 4) {
				if (isFirstTap == 0) {
					apiFunction = "Radio.CharmRank";
				} else {
					apiFunction = "KTV.PopularRank";
				}
			} else if (fromType == 5) {
				if (isFirstTap == 0) {
					apiFunction = "Radio.CharmRank";
					params.put("queryUid", singer);
				} else {
					apiFunction = "Radio.UserFansRank";
					params.put("singer", singer);
				}
			}
			break;

		case "daily":
		case "weekly":
		case "monthly":
			// Tab 0 asks for the charm ranking with the word type unchanged. Any other tab asks
			// for sender gift ranks with bang_type 4 and the numeric form, for example "monthly"
			// becoming bang_sub_type 3.
			if (isFirstTap == 0) {
				apiFunction = "GetUserCharmRanking";
			} else {
				apiFunction = "Bang.GetSenderGiftRank";
				params.put("bang_type", 4);
				params.put("bang_sub_type", typeNo);
			}
			break;

		// Only the request parameter is forced to "daily". The bundle keeps the original type, so
		// onResult parses it as a charm list through its default branch.
		default:
			apiFunction = "GetUserCharmRanking";
			params.put("type", "daily");
			break;
		}

		// Added after the switch so that every branch sends the action name and the current
		// session's uid and token.
		params.put("action", apiFunction);
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		// This Bundle is the tag that onResult receives. Its keys must stay in step with loadRank
		// and buildCacheKey, or cached and fresh results land under different keys.
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putInt("fromType", fromType);
		bundle.putInt("isFirstTap", isFirstTap);
		bundle.putInt("rid", rid);
		bundle.putInt("singer", singer);
		ApiClient.request(ApiConfig.indexUrl, apiFunction, ApiClient.HttpMethod.GET, params, this, 0, bundle);

		// Awards are fetched beside the rank request only for these cases: fromType 1 with tab 0
		// or 2 (bang_type 1 or 2), and fromType 0 with tab 0 or any other tab (bang_type 3 or 4).
		// Example: requestRank("weekly", 0, 1, 0, 0) also calls loadAwards(4, 2, bundle).
		if (fromType == 1) {
			if (isFirstTap == 0) {
				loadAwards(1, typeNo, bundle);
			} else if (isFirstTap == 2) {
				loadAwards(2, typeNo, bundle);
			}
		} else if (fromType == 0) {
			if (isFirstTap == 0) {
				loadAwards(3, typeNo, bundle);
			} else {
				loadAwards(4, typeNo, bundle);
			}
		}
	}

	/**
	 * Expects the envelope {response_status, response_data}. If response_status has a "code" key,
	 * nothing is notified and the cache is left as it was.
	 */
	private void parseRoomRank(String response, Bundle bundle) throws JSONException {

		int fromType = bundle.getInt("fromType");
		int isFirstTap = bundle.getInt("isFirstTap");

		JSONObject joResult = new JSONObject(response);

		JSONObject jsonRoot = joResult.getJSONObject("response_status");
		if (!jsonRoot.has("code")) {
			JSONObject jsonData = joResult.getJSONObject("response_data");
			JSONArray jaKroomUsers = jsonData.getJSONArray("rank");
			String rank = "--", scoreOrCharm = "0", rname = null;
			int owner = 0;
			String owner_nick = null;
			String pic_url = null;

			if ((fromType == 2 || fromType == 3 || fromType == 5) && isFirstTap != 0) {
				if (jsonData.has("user_rank")) {
					rank = jsonData.getString("user_rank");
				}
			} else {
				if (jsonData.has("user_rank_precise")) {
					rank = jsonData.getString("user_rank_precise");
				} else if (jsonData.has("room_rank")) {
					rank = jsonData.getString("room_rank");
				}
			}

			if (jsonData.has("user_charm")) {
				scoreOrCharm = jsonData.getString("user_charm");
			} else if (jsonData.has("room_score")) {
				scoreOrCharm = jsonData.getString("room_score");
			} else if (jsonData.has("user_score")) {
				scoreOrCharm = jsonData.getString("user_score");
			}

			if (jsonData.has("rname")) {
				rname = jsonData.getString("rname");
			}

			if (jsonData.has("owner")) {
				owner = jsonData.getInt("owner");
			}

			if (jsonData.has("owner_nick")) {
				owner_nick = jsonData.getString("owner_nick");
			}

			if (jsonData.has("pic_url")) {
				pic_url = jsonData.getString("pic_url");
			}

			Bundle rankBundle = new Bundle();
			rankBundle.putString("rank", rank);
			rankBundle.putString("charmValue", scoreOrCharm);
			rankBundle.putString("rname", rname);
			rankBundle.putInt("owner", owner);
			rankBundle.putString("owner_nick", owner_nick);
			rankBundle.putString("pic_url", pic_url);
			// isCache false selects the "Appended" callbacks. hasValidCache is passed as true
			// because fresh data has just arrived.
			notifyRankItems(true, bundle, rankBundle, jaKroomUsers, false);
			String cacheKey = buildCacheKey(bundle);
			// Stores only response_data, which is the shape loadRank parses back directly. The
			// write happens after every listener has returned.
			FileCacheStore.writeCache(cacheKey, jsonData.toString());
		}

	}

	/**
	 * Word types and unknown types are keyed only by isFirstTap, and digit types append fromType,
	 * isFirstTap, rid and singer without separators. Example: type "2", fromType 2, isFirstTap 1,
	 * rid 35, singer 0 gives "cache_kroom_charm_rank_weekly21350".
	 */
	private String buildCacheKey(Bundle bundle) {
		String type = bundle.getString("type");
		int fromType = bundle.getInt("fromType");
		int isFirstTap = bundle.getInt("isFirstTap");
		int rid = bundle.getInt("rid");
		int singer = bundle.getInt("singer");
		String cacheKey = "";

		switch (type) {

		case "daily":
			cacheKey = "cache_charm_rank_daily" + isFirstTap;
			break;
		case "weekly":
			cacheKey = "cache_charm_rank_weekly" + isFirstTap;
			break;
		case "monthly":
			cacheKey = "cache_charm_rank_monthly" + isFirstTap;
			break;
		case "1":
			cacheKey = "cache_kroom_charm_rank_daily" + fromType + isFirstTap + rid + singer;
			break;
		case "2":
			cacheKey = "cache_kroom_charm_rank_weekly" + fromType + isFirstTap + rid + singer;
			break;
		case "3":
			cacheKey = "cache_kroom_charm_rank_monthly" + fromType + isFirstTap + rid + singer;
			break;
		case "4":
			cacheKey = "cache_kroom_charm_rank_totally" + fromType + isFirstTap + rid + singer;
			break;
		default:
			// Unknown types share the daily key, which matches requestRank sending them as a
			// "daily" request.
			cacheKey = "cache_charm_rank_daily" + isFirstTap;
			break;
		}

		return cacheKey;
	}

	@Override
	public void onResult(int statusCode, String response, int what, Object object) {
		// Responses other than 200 are dropped here, and listeners get no callback for them.
		if (statusCode == 200) {

			try {
				// The tag is always the Bundle built in requestRank, because that is the only
				// request sent with this object as its callback.
				Bundle bundle = (Bundle) object;
				String type = bundle.getString("type");

				String cacheKey = buildCacheKey(bundle);
				// The flag is cleared before parsing and set again only if parsing finishes. A
				// JSONException skips setCacheFlag and leaves the key without its flag.
				FileCacheStore.clearCacheFlag(cacheKey);
				switch (type) {
				case "daily":
				case "weekly":
				case "monthly":
					parseCharmRank(response, bundle);
					break;
				case "1":
				case "2":
				case "3":
				case "4":
					parseRoomRank(response, bundle);
					break;
				default:
					parseCharmRank(response, bundle);
					break;
				}

				FileCacheStore.setCacheFlag(cacheKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * On tab 0 response_data is the array itself. On other tabs it is an object whose "rank" field
	 * holds the array. Either way only the array is cached, which is what loadRank's default
	 * branch parses.
	 */
	private void parseCharmRank(String response, Bundle bundle) throws JSONException {

		JSONObject joResult = new JSONObject(response);

		JSONObject jsonRoot = joResult.getJSONObject("response_status");
		if (!jsonRoot.has("code")) {
			JSONArray jaCharmRanks = null;
			if (bundle.getInt("isFirstTap") == 0) {
				jaCharmRanks = joResult.getJSONArray("response_data");
			} else {
				JSONObject jsonData = ResponseParser.getResponseData(joResult);
				jaCharmRanks = jsonData.getJSONArray("rank");
			}
			notifyCharmUsers(true, bundle, jaCharmRanks, false);
			String cacheKey = buildCacheKey(bundle);
			FileCacheStore.writeCache(cacheKey, jaCharmRanks.toString());
		}
	}

	/**
	 * Every item is parsed before any listener is called, so one malformed entry throws before
	 * anyone is notified. All listeners receive the same list instance.
	 */
	private void notifyCharmUsers(boolean hasValidCache, Bundle bundle, JSONArray jaCharmRanks, boolean isCache)
			throws JSONException {
		ArrayList<CharmUserItem> charmUers = new ArrayList<>();
		int charmUserCount = jaCharmRanks.length();
		for (int i = 0; i < charmUserCount; i++) {
			CharmUserItem userItem = CharmItem.parseFromJson(jaCharmRanks.getJSONObject(i));
			charmUers.add(userItem);
		}

		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++) {
			RankCallback listener = listeners.get(i);
			if (isCache) {
				listener.onCharmUsersReplaced(hasValidCache, charmUers, bundle, null);
			} else {
				listener.onCharmUsersAppended(hasValidCache, charmUers, bundle, null);
			}
		}
	}

	/**
	 * Routing table: KRoom lists go only to fromType 1 or 4 with isFirstTap 1, and to fromType 2
	 * with isFirstTap 0. Every other case with fromType 1–5 gets CharmUserItem lists. Any other
	 * fromType notifies nobody.
	 */
	private void notifyRankItems(boolean hasValidCache, Bundle bundle, Bundle otherBundle, JSONArray jaRankItems,
			boolean isCache) throws JSONException {
		String type = bundle.getString("type");
		int fromType = bundle.getInt("fromType");
		int isFirstTap = bundle.getInt("isFirstTap");

		if (fromType == 1 || fromType == 4) {
			if (isFirstTap == 0) {
				ArrayList<CharmUserItem> charmUers = new ArrayList<CharmUserItem>();
				int charmUserCount = jaRankItems.length();
				for (int i = 0; i < charmUserCount; i++) {
					CharmUserItem userItem = CharmItem.parseFromJson(jaRankItems.getJSONObject(i));
					charmUers.add(userItem);
				}

				int listenerCount = listeners.size();
				for (int i = 0; i < listenerCount; i++) {
					RankCallback listener = listeners.get(i);
					if (isCache) {
						listener.onCharmUsersReplaced(hasValidCache, charmUers, bundle, otherBundle);
					} else {
						listener.onCharmUsersAppended(hasValidCache, charmUers, bundle, otherBundle);
					}
				}
			} else if (isFirstTap == 1) {
				ArrayList<KRoom> kroomRanks = new ArrayList<KRoom>();
				int kroomRankCount = jaRankItems.length();
				for (int i = 0; i < kroomRankCount; i++) {
					KRoom kroomRank = KRoom.parseToKRoom(jaRankItems.getJSONObject(i));
					kroomRanks.add(kroomRank);
				}

				int listenerCount = listeners.size();
				for (int i = 0; i < listenerCount; i++) {
					RankCallback listener = listeners.get(i);
					if (isCache) {
						listener.onRoomsReplaced(hasValidCache, kroomRanks, bundle, otherBundle);
					} else {
						listener.onRoomsAppended(hasValidCache, kroomRanks, bundle, otherBundle);
					}
				}
			} else {
				ArrayList<CharmUserItem> charmUers = new ArrayList<CharmUserItem>();
				int charmUserCount = jaRankItems.length();
				for (int i = 0; i < charmUserCount; i++) {
					CharmUserItem userItem = CharmItem.parseFromJson(jaRankItems.getJSONObject(i));
					charmUers.add(userItem);
				}

				int listenerCount = listeners.size();
				for (int i = 0; i < listenerCount; i++) {
					RankCallback listener = listeners.get(i);
					if (isCache) {
						listener.onCharmUsersReplaced(hasValidCache, charmUers, bundle, otherBundle);
					} else {
						listener.onCharmUsersAppended(hasValidCache, charmUers, bundle, otherBundle);
					}
				}
			}
		} else if (fromType == 2) {
			if (isFirstTap == 0) {
				ArrayList<KRoom> kroomRanks = new ArrayList<KRoom>();
				int kroomRankCount = jaRankItems.length();
				for (int i = 0; i < kroomRankCount; i++) {
					KRoom kroomRank = KRoom.parseToKRoom(jaRankItems.getJSONObject(i));
					kroomRanks.add(kroomRank);
				}

				int listenerCount = listeners.size();
				for (int i = 0; i < listenerCount; i++) {
					RankCallback listener = listeners.get(i);
					if (isCache) {
						listener.onRoomsReplaced(hasValidCache, kroomRanks, bundle, otherBundle);
					} else {
						listener.onRoomsAppended(hasValidCache, kroomRanks, bundle, otherBundle);
					}
				}
			} else {
				ArrayList<CharmUserItem> charmUers = new ArrayList<CharmUserItem>();
				int charmUserCount = jaRankItems.length();
				for (int i = 0; i < charmUserCount; i++) {
					CharmUserItem userItem = CharmItem.parseFromJson(jaRankItems.getJSONObject(i));
					charmUers.add(userItem);
				}

				int listenerCount = listeners.size();
				for (int i = 0; i < listenerCount; i++) {
					RankCallback listener = listeners.get(i);
					if (isCache) {
						listener.onCharmUsersReplaced(hasValidCache, charmUers, bundle, otherBundle);
					} else {
						listener.onCharmUsersAppended(hasValidCache, charmUers, bundle, otherBundle);
					}
				}
			}
		} else if (fromType == 3 || fromType == 5) {
			if (isFirstTap == 0) {
				ArrayList<CharmUserItem> charmUers = new ArrayList<CharmUserItem>();
				int charmUserCount = jaRankItems.length();
				for (int i = 0; i < charmUserCount; i++) {
					CharmUserItem userItem = CharmItem.parseFromJson(jaRankItems.getJSONObject(i));
					charmUers.add(userItem);
				}

				int listenerCount = listeners.size();
				for (int i = 0; i < listenerCount; i++) {
					RankCallback listener = listeners.get(i);
					if (isCache) {
						listener.onCharmUsersReplaced(hasValidCache, charmUers, bundle, otherBundle);
					} else {
						listener.onCharmUsersAppended(hasValidCache, charmUers, bundle, otherBundle);
					}
				}
			} else {
				ArrayList<CharmUserItem> charmUers = new ArrayList<CharmUserItem>();
				int charmUserCount = jaRankItems.length();
				for (int i = 0; i < charmUserCount; i++) {
					CharmUserItem userItem = CharmItem.parseFromJson(jaRankItems.getJSONObject(i));
					charmUers.add(userItem);
				}

				int listenerCount = listeners.size();
				for (int i = 0; i < listenerCount; i++) {
					RankCallback listener = listeners.get(i);
					if (isCache) {
						listener.onCharmUsersReplaced(hasValidCache, charmUers, bundle, otherBundle);
					} else {
						listener.onCharmUsersAppended(hasValidCache, charmUers, bundle, otherBundle);
					}
				}
			}
		}

	}

	/**
	 * Results go out as EventBus event 6503, not to the listeners. The given Bundle is carried as
	 * extra so a receiver can match the awards to the rank request that triggered them.
	 */
	public void loadAwards(final int bang_type, final int bang_sub_type, final Bundle bundle) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("action", "Bang.getAwards");
		params.put("bang_type", bang_type);
		params.put("bang_sub_type", bang_sub_type);
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());

		ApiClient.Callback callback = new ApiClient.Callback() {

			@Override
			public void onResult(int statusCode, String response, int what, Object object) {
				EventBus.EventMessage eventMessage = new EventBus.EventMessage(6503);
				// success starts false and turns true only when the response has no code and
				// carries an array. parseError marks a JSON failure and netInvalid marks a status
				// other than 200.
				eventMessage.success = false;
				eventMessage.extra = bundle;

				if (statusCode == 200) {
					try {
						JSONObject joResult = new JSONObject(response);

						if (ResponseParser.hasNoCode(joResult)) {

							ArrayList<RankReward> awards = new ArrayList<>();
							JSONArray jaAwards = ResponseParser.getResponseArray(joResult);
							// A missing array leaves success false with neither error flag set, so
							// receivers see a failure that has no cause marked.
							if (jaAwards != null) {

								int awardCount = jaAwards.length();
								for (int i = 0; i < awardCount; i++) {
									JSONObject joAward = jaAwards.getJSONObject(i);
									// Null entries are skipped, so the award list can be shorter
									// than the array.
									if (joAward != null) {
										RankReward award = RankReward.parseFromJson(joAward);
										awards.add(award);
									}
								}
								eventMessage.success = true;
								eventMessage.data = awards;
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
						eventMessage.parseError = true;
					}
				} else {
					eventMessage.netInvalid = true;
				}

				EventBus.getInstance().post(eventMessage);

			}
		};
		// The Bundle reaches the callback through the closure, so the request tag passed here is
		// null.
		ApiClient.request(ApiConfig.indexUrl, "Bang.getAwards", ApiClient.HttpMethod.POST, params, callback, 0, null);
	}

	/**
	 * Sends a POST for the award history of one board and reports the parsed RewardHistory through
	 * EventBus. The event is marked successful only when the response carries no error code.
	 */
	public void loadAwardHistory(final int bang_type) {
		HashMap<String, Object> params = new HashMap<>();
		params.put("action", "Bang.GetAwardHistory");
		params.put("bang_type", bang_type);
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());

		ApiClient.Callback callback = new ApiClient.Callback() {

			@Override
			public void onResult(int statusCode, String response, int what, Object object) {
				// Event 6504 is always posted, with extra carrying bang_type so receivers can
				// tell which board the history belongs to.
				EventBus.EventMessage eventMessage = new EventBus.EventMessage(6504);
				eventMessage.extra = bang_type;
				eventMessage.success = false;

				if (statusCode == 200) {
					try {
						JSONObject joResult = new JSONObject(response);
						if (ResponseParser.hasNoCode(joResult)) {
							JSONObject joHistory = ResponseParser.getResponseData(joResult);
							RewardHistory rewardHistory = RewardHistory.parseFromJson(joHistory);
							eventMessage.success = true;
							eventMessage.data = rewardHistory;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						eventMessage.parseError = true;
					}
				} else {
					eventMessage.netInvalid = true;
				}

				EventBus.getInstance().post(eventMessage);
			}
		};
		ApiClient.request(ApiConfig.indexUrl, "Bang.GetAwardHistory", ApiClient.HttpMethod.POST, params, callback, 0, null);
	}

	/**
	 * "Replaced" calls come from cache loads in loadRank, including its failure path with a null
	 * list and hasValidCache false. "Appended" calls come from network responses. The third
	 * argument is the request Bundle, and the last is the rank summary Bundle, which is null for
	 * charm lists and for failures.
	 */
	public interface RankCallback {
		public void onCharmUsersReplaced(boolean hasValidCache, ArrayList<CharmUserItem> charmUsers, Object object, Bundle bundle);

		public void onRoomsReplaced(boolean hasValidCache, ArrayList<KRoom> kroomRanks, Object object, Bundle bundle);

		public void onCharmUsersAppended(boolean hasValidCache, ArrayList<CharmUserItem> charmUsers, Object object, Bundle bundle);

		public void onRoomsAppended(boolean hasValidCache, ArrayList<KRoom> kroomRanks, Object object, Bundle bundle);
	}
}
