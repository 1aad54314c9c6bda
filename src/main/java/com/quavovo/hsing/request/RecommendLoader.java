/*
 * Loads recommendation content, with the worker chosen by the code given to the constructor. The
 * codes are 512 for the home page from the network, 513 for the home page from cache, 514 and 521
 * for a category page from the network, 515 for that page from cache, and 522 for the KTV room
 * list. Network loaders post to apiBaseUrl plus the action, parse the response, save it to
 * FileCacheStore on success and post the shared EventMessage. Cache loaders parse the same saved
 * JSON with the same parsing steps, so cached and live results have the same shape. Home results
 * put an optional room module at index 0 ahead of the boards parsed by parseBoards.
 */
package com.quavovo.hsing.request;

import android.text.TextUtils;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.KRoom;
import com.quavovo.hsing.model.RecomModule;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.FileCacheStore;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.http.ApiClient;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendLoader {
	/**
	 * type is both the selector in load() and the code of the posted event.
	 */
	private int type;
	/**
	 * Set only by the two-argument constructor and 0 otherwise; it is sent as fid and appended to
	 * the cache key, so category 7 uses "recommend_module_json7".
	 */
	private int categoryId;
	private EventMessage request;

	public RecommendLoader(int type) {
		this.type = type;
		this.request = new EventMessage(type);
	}

	public RecommendLoader(int type, int categoryId) {
		this.type = type;
		this.request = new EventMessage(type);
		this.categoryId = categoryId;
	}

	/**
	 * Codes without a case do nothing and post no event.
	 */
	public void load() {
		switch (this.type) {
		case 512:
			// Network loads for home and category pages use the long-task pool, while cache reads
			// and the room list use the short-task pool.
			ThreadPoolManager.getInstance().executeLong(new Runnable() {
				@Override
				public void run() {
					loadHome();
				}
			});
			break;
		case 513:
			ThreadPoolManager.getInstance().executeShort(new Runnable() {

				@Override
				public void run() {
					loadHomeCache();
				}
			});
			break;
		case 514:
			ThreadPoolManager.getInstance().executeLong(new Runnable() {

				@Override
				public void run() {
					loadMore();
				}
			});
			break;
		case 515:
			ThreadPoolManager.getInstance().executeShort(new Runnable() {

				@Override
				public void run() {
					loadMoreCache();
				}
			});
			break;
		case 521:
			ThreadPoolManager.getInstance().executeLong(new Runnable() {

				@Override
				public void run() {
					loadMore();
				}
			});
			break;
		case 522:
			ThreadPoolManager.getInstance().executeShort(new Runnable() {

				@Override
				public void run() {
					loadKtvRooms();
				}
			});
			break;
		default:
			break;
		}
	}

	public void loadHome() {
		// Reset because the same message object is reused for every load.
		request.success = false;
		String action = "recommend/homev2";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", HSingApplication.getInstance().getUid() + "");
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("mvcho", 1);
		params.put("choui", 1);
		ApiClient.HttpMethod method = ApiClient.HttpMethod.POST;

		ApiClient.request(ApiConfig.apiBaseUrl + action, action, method, params, new ApiClient.Callback() {
			@Override
			public void onResult(final int status, final String message, int requestTime, Object extraData) {
				ThreadPoolManager.getInstance().executeShort(new Runnable() {
					@Override
					public void run() {
						if (status == HttpURLConnection.HTTP_OK) {
							// 解析数据
							try {
								// Cleared before parsing and set again below only if no
								// JSONException occurs.
								FileCacheStore.clearCacheFlag("recommend_module_json");
								JSONObject jsonObj = new JSONObject(message);
								if (jsonObj.has("response_data")) {
									JSONObject resObj = jsonObj.getJSONObject("response_data");

									/*recom Ktv*/
                                    //获取推荐包房
                                    ArrayList<KRoom> kRoomItems = new ArrayList<KRoom>();
                                    // optJSONArray yields null for a missing or non-array key
                                    // instead of throwing, hence the null check.
                                    JSONArray jsonArrays = resObj.optJSONArray("ktv");
                                    if (null != jsonArrays) {
                                        int length = jsonArrays.length();
										KRoom kRoom;
										for (int i = 0; i < length; i++) {
											kRoom = KRoom.parseToKRoom(jsonArrays.getJSONObject(i));
											kRoomItems.add(kRoom);
										}

									}
                                    // Built every time, but it is filled and added only when rooms
                                    // were parsed.
                                    RecomModule moduleKtv = new RecomModule();
                                    if(!kRoomItems.isEmpty()){
                                        moduleKtv.setModuleName(ResourceManager.getInstance().getString(R.string.recomkroom));
                                        moduleKtv.setPerline(4);
                                        moduleKtv.setKroomList(kRoomItems);
                                    }

									ArrayList<RecomModule> modules = new ArrayList<RecomModule>();

									JSONArray jsonArray = resObj.optJSONArray("board");
									if(null != jsonArray) {
										modules.addAll(parseBoards(jsonArray));
									}
									if (!kRoomItems.isEmpty()) {
										// Inserted after the boards so rooms come first: two
										// boards give [rooms, board1, board2].
										modules.add(0, moduleKtv);
									}
									if (modules.size() > 0) {
										request.success = true;
										request.data = modules;
										// cache message
										FileCacheStore.writeCache("recommend_module_json", message);
									} else {
										// If response_data is missing, neither success nor empty
										// is set.
										request.empty = true;
									}
								}
								FileCacheStore.setCacheFlag("recommend_module_json");
							} catch (JSONException e) {
								e.printStackTrace();
								request.parseError = true;
							}
						} else {
							request.netInvalid = true;
						}
						EventBus.getInstance().post(request);
					}
				});
			}
		}, 0, null);
	}

	public void loadMore() {
		request.success = false;
		String action = "recommend/more";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("fid", categoryId + "");
		params.put("uid", HSingApplication.getInstance().getUid() + "");
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("mvcho", 1);
		params.put("choui", 1);
		ApiClient.HttpMethod method = ApiClient.HttpMethod.POST;

		ApiClient.request(ApiConfig.apiBaseUrl + action, action, method, params, new ApiClient.Callback() {
			@Override
			public void onResult(final int status, final String message, int requestTime, Object extraData) {
				// Unlike loadHome, parsing runs directly on the thread that delivers the callback.
				if (status == HttpURLConnection.HTTP_OK) {
					// 解析数据
					try {
						FileCacheStore.clearCacheFlag("recommend_module_json" + categoryId);
						JSONObject jsonObj = new JSONObject(message);
						if (jsonObj.has("response_data")) {
							JSONObject resObj = jsonObj.getJSONObject("response_data");
							RecomModule module = RecomModule.parseMoreSongFromJson(resObj);
							if (module != null) {
								request.success = true;
								request.data = module;
								FileCacheStore.writeCache("recommend_module_json" + categoryId, message);
							} else {
								request.empty = true;
							}
						}
						FileCacheStore.setCacheFlag("recommend_module_json" + categoryId);
					} catch (JSONException e) {
						e.printStackTrace();
						request.parseError = true;
					}
				} else {
					request.netInvalid = true;
				}
				EventBus.getInstance().post(request);
			}
		}, 0, null);
	}

	public void loadHomeCache() {
		request.success = false;
		// A missing or empty cache posts the message with success false and no other flag.
		String message = FileCacheStore.readCache("recommend_module_json");
		if (TextUtils.isEmpty(message)) {
			EventBus.getInstance().post(request);
			return;
		}

		// 解析数据
		try {
			JSONObject jsonObj = new JSONObject(message);
			if (jsonObj.has("response_data")) {
				JSONObject resObj = jsonObj.getJSONObject("response_data");


				//获取推荐包房
                JSONArray arrayKtv = resObj.optJSONArray("ktv");
                ArrayList<KRoom> kRoomItems = new ArrayList<KRoom>();
				KRoom kRoom;
				int length = arrayKtv == null ? 0 : arrayKtv.length();
				for (int i = 0; i < length; i++) {
					kRoom = KRoom.parseToKRoom(arrayKtv.getJSONObject(i));
					kRoomItems.add(kRoom);
				}

                RecomModule moduleKtv = new RecomModule();
                if(!kRoomItems.isEmpty()){
                    moduleKtv.setModuleName(ResourceManager.getInstance().getString(R.string.recomkroom));
                    moduleKtv.setPerline(4);
                    moduleKtv.setKroomList(kRoomItems);
                }
                
				JSONArray arrayModules = resObj.optJSONArray("board");
				ArrayList<RecomModule> modules = new ArrayList<RecomModule>();
				if (arrayModules != null) {
					modules.addAll(parseBoards(arrayModules));
				}
				if (!kRoomItems.isEmpty()) {
					modules.add(0, moduleKtv);
				}
				if (modules.size() > 0) {
					request.success = true;
					request.data = modules;
				} else {
					request.empty = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		EventBus.getInstance().post(request);
	}

	public void loadMoreCache() {
		// success is not reset here, so the result relies on the flags the message already holds.
		String message = FileCacheStore.readCache("recommend_module_json" + categoryId);
		if (TextUtils.isEmpty(message)) {
			EventBus.getInstance().post(request);
			return;
		}
		// 解析数据
		try {
			JSONObject jsonObj = new JSONObject(message);
			if (jsonObj.has("response_data")) {
				JSONObject resObj = jsonObj.getJSONObject("response_data");
				RecomModule module = RecomModule.parseMoreSongFromJson(resObj);
				if (module != null) {
					request.success = true;
					request.data = module;
				} else {
					request.empty = true;
				}
			}
			EventBus.getInstance().post(request);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	public void loadKtvRooms() {
		request.success = false;
		String action = "recommend/ktv";
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", HSingApplication.getInstance().getUid() + "");
		params.put("token", HSingApplication.getInstance().getToken());
		// Unlike the other requests, this one sends no mvcho parameter.
		params.put("choui", 1);
		ApiClient.HttpMethod method = ApiClient.HttpMethod.POST;

		ApiClient.request(ApiConfig.apiBaseUrl + action, action, method, params, new ApiClient.Callback() {
			@Override
			public void onResult(final int status, final String message, int requestTime, Object extraData) {
				if (status == HttpURLConnection.HTTP_OK) {
					// 解析数据
					try {
						JSONObject jsonObj = new JSONObject(message);
						if (jsonObj.has("response_data")) {
							// Here response_data is read as an array of rooms rather than an
							// object.
							JSONArray arr = jsonObj.getJSONArray("response_data");
							ArrayList<KRoom> KRoomItems = new ArrayList<KRoom>();
							KRoom ktv;
							for (int i = 0, length = arr.length(); i < length; i++) {
								ktv = KRoom.parseToKRoom(arr.getJSONObject(i));
								KRoomItems.add(ktv);
							}

							// Every parsed entry is added, so the list is empty only when the
							// array itself is empty.
							if (KRoomItems.size() > 0) {
								request.success = true;
								request.data = KRoomItems;
							} else {
								request.empty = true;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						request.parseError = true;
					}
				} else {
					request.netInvalid = true;
				}
				EventBus.getInstance().post(request);
			}
		}, 0, null);
	}

	/**
	 * A null array gives an empty list, and boards whose parse returns null are dropped, so 5
	 * boards with 1 failure yield 4 modules; a JSONException from getJSONObject passes to the
	 * caller.
	 */
	public ArrayList<RecomModule> parseBoards(JSONArray array) throws JSONException {
		ArrayList<RecomModule> list = new ArrayList<RecomModule>();
		if (array != null) {
			RecomModule module;
			for (int i = 0, len = array.length(); i < len; i++) {
				if ((module = RecomModule.parseModuleFromJson(array.getJSONObject(i))) != null) {
					list.add(module);
				}

			}
		}
		return list;
	}


}
