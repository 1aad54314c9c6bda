/*
 * Sends red-envelope and star-ranking requests through ApiClient and hands the parsed replies
 * back. Every request shares one ResponseListener and carries an action code (10000 detail, 10004
 * open, 10002 star rank, 10003 contribution rank) that onResponse uses to route the reply.
 * Envelope and detail results go to the RedEnvelopeCallback objects registered with addListener.
 * Both rankings are posted on EventBus as events 6609 and 6610. Callers register before fetching
 * and remove themselves when done, because the singleton keeps a reference to every callback it is
 * given.
 */
package com.quavovo.hsing.utils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.RedEnvelopeDetailItem;
import com.quavovo.hsing.model.RedEnvelopeItem;
import com.quavovo.hsing.model.StarRanking;
import com.quavovo.hsing.utils.http.ApiClient;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类说明：开启红包，获取红包详情及明星榜单
 */
public class RedEnvelopeManager {

	private static volatile RedEnvelopeManager instance;
	private ResponseListener listener;
	/**
	 * Created on the first addListener call and null until then, so results parsed before any
	 * registration reach no one.
	 */
	private ArrayList<RedEnvelopeCallback> listeners = null;

	private RedEnvelopeManager() {
		HSingApplication.getInstance();
		listener = new ResponseListener();
	}

	public static RedEnvelopeManager getInstance() {
		if (instance == null) {
			synchronized (RedEnvelopeManager.class) {
				if (instance == null)
					instance = new RedEnvelopeManager();
			}
		}
		return instance;
	}

	/**
	 * 解析开红包结果
	 */
	private void parseEnvelope(String paramsResult) {
		try {
			Gson serialize = new Gson();
			RedEnvelopeItem redItem = serialize.fromJson(paramsResult, RedEnvelopeItem.class);
			// An absent or empty error string means success, and the coin count is then passed as
			// the count. Any exception, including one from a reply with no response_status, is
			// only logged, and no callback runs.
			if (redItem.getResponse_status().getError() == null || "".equals(redItem.getResponse_status().getError())) {
				if (listeners != null) {
					for (RedEnvelopeCallback listener : listeners)
						listener.onEnvelopeResult(true, redItem.getResponse_data().getCoin(), null);
				}
			} else {
				if (listeners != null) {
					for (RedEnvelopeCallback listener : listeners)
						listener.onEnvelopeResult(false, 0, redItem.getResponse_status().getError());
				}
			}
		} catch (Exception e) {
			AppLogger.debug(RedEnvelopeManager.class.getName(), "转换错误");
			e.printStackTrace();
		}
	}

	@SuppressWarnings("rawtypes")
	private void parseEnvelopeDetail(String result) {
		try {
			Gson serialize = new Gson();
			RedEnvelopeDetailItem redItem = serialize.fromJson(result, RedEnvelopeDetailItem.class);
			// Here a missing response_status counts as failure, so listeners get onError(null)
			// rather than nothing.
			if (redItem.getResponse_status() != null && (redItem.getResponse_status().getError() == null || "".equals(redItem.getResponse_status().getError()))) {
				if (listeners != null) {
					for (RedEnvelopeCallback listener : listeners)
						listener.onDetailLoaded(redItem);
				}
			} else {
				if (listeners != null) {
					String error = redItem.getResponse_status() != null ? redItem.getResponse_status().getError() : null;
					for (RedEnvelopeCallback listener : listeners)
						listener.onError(error);
				}
			}
		} catch (Exception e) {
			AppLogger.debug(RedEnvelopeManager.class.getName(), "转换错误");
			e.printStackTrace();
		}
	}

	public void removeListener(RedEnvelopeCallback listener) {
		if (listeners != null)
			listeners.remove(listener);
	}

	public void addListener(RedEnvelopeCallback listener) {
		// Duplicates are not checked, so a callback added twice is called twice for each result.
		if (listeners == null)
			listeners = new ArrayList<>();
		listeners.add(listener);
	}

	public void fetchGmDetail(String id) {
		HashMap<String, Object> data = new HashMap<>();
		data.put("action", "GM.GetGMOpenDetail");
		data.put("uid", HSingApplication.getInstance().getUid());
		data.put("gmid", id);
		String url = ApiConfig.indexUrl;
		// onResponse matches action code 10000 to parse this reply; no opaque value travels with
		// it.
		ApiClient.request(url, "GM.GetGMOpenDetail", ApiClient.HttpMethod.GET, data, listener, 10000, null);
	}

	public void openEnvelope(String url) {
		// The caller supplies the full request URL, so no parameters are added here.
		ApiClient.request(url, "openRedEnvelope", ApiClient.HttpMethod.GET, null, listener, 10004, null);
	}

	public static interface RedEnvelopeCallback {
		void onEnvelopeResult(boolean success, int count, String msg);
		void onDetailLoaded(RedEnvelopeDetailItem item);
		void onError(String msg);
	}

	private void handleStarRank(int result, String res, Object opq) {
		EventBus.EventMessage event = new EventBus.EventMessage(6609);
		event.payloadH = opq;
		// A non-200 result sets netInvalid. For 200, resultCode and errorMessage are copied from
		// the body, but success and data are set only when hasNoCode holds, and a parse failure
		// sets parseError. The event is posted in every case, with payloadH carrying the sort type
		// given to fetchStarRank.
		if (result == 200) {
			try {
				JSONObject json = new JSONObject(res);
				event.resultCode = ResponseParser.getResponseCode(json);
				event.errorMessage = ResponseParser.getResponseError(json);
				if (ResponseParser.hasNoCode(json)) {
					event.success = true;
					JSONArray jsonArr = ResponseParser.getResponseArray(json);
					ArrayList<StarRanking> rankList = new ArrayList<StarRanking>();
					// A missing array still yields an empty list, so subscribers get success with
					// no rows rather than null data.
					if (jsonArr != null) {
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonRank = jsonArr.getJSONObject(i);
							StarRanking rank = StarRanking.parseRoomFromJson(jsonRank);
							rankList.add(rank);
						}
					}
					event.data = rankList;
				}
			} catch (Exception e) {
				event.parseError = true;
				e.printStackTrace();
			}
		} else {
			event.netInvalid = true;
		}
		EventBus.getInstance().post(event);
	}

	private class ResponseListener implements ApiClient.Callback {

		@Override
		public void onResult(int result, String res, int action, Object obj) {
			onResponse(result, res, action, obj);
		}
	}

	public void onResponse(int result, String paramsResult, int action, Object obj) {
		switch (action) {
		case 10000:
			// For 10000 and 10004, a non-200 result is dropped and no callback is invoked.
			if (result == 200)
				parseEnvelopeDetail(paramsResult);
			break;
		case 10004:
			if (result == 200)
				parseEnvelope(paramsResult);
			break;
		case 10002:
			handleStarRank(result, paramsResult, obj);
			break;
		case 10003:
			handleStarContriRank(result, paramsResult, obj);
			break;
		default:
			break;
		}
	}

	/**
	 * Follows the same flow as handleStarRank but posts event 6610 and builds its rows with
	 * parseUserFromJson.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void handleStarContriRank(int result, String res, Object obj) {
		EventBus.EventMessage event = new EventBus.EventMessage(6610);
		event.payloadH = obj;
		if (result == 200) {
			try {
				JSONObject json = new JSONObject(res);
				event.resultCode = ResponseParser.getResponseCode(json);
				event.errorMessage = ResponseParser.getResponseError(json);
				if (ResponseParser.hasNoCode(json)) {
					event.success = true;
					JSONArray jsonArr = ResponseParser.getResponseArray(json);
					ArrayList rankList = new ArrayList();
					if (jsonArr != null) {
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonRank = jsonArr.getJSONObject(i);
							rankList.add(StarRanking.parseUserFromJson(jsonRank));
						}
					}
					event.data = rankList;
				}
			} catch (Exception e) {
				event.parseError = true;
				e.printStackTrace();
			}
		} else {
			event.netInvalid = true;
		}
		EventBus.getInstance().post(event);
	}

	public void fetchStarRank(int sortType) {
		HashMap<String, Object> data = new HashMap<>();
		data.put("action", "GM.StarRank");
		data.put("type", sortType);
		String url = ApiConfig.indexUrl;
		// sortType is also the opaque value, so it comes back as payloadH on the posted event and
		// tells subscribers which sort the list belongs to.
		ApiClient.request(url, "GM.StarRank", ApiClient.HttpMethod.GET, data, listener, 10002, sortType);
	}

	/**
	 * 获取明星贡献榜
	 */
	public void fetchStarContriRank(int sortType, int userId) {
		HashMap<String, Object> data = new HashMap<>();
		data.put("action", "GM.StarContriRank");
		data.put("rid", userId);
		data.put("type", sortType);
		String url = ApiConfig.indexUrl;
		ApiClient.request(url, "GM.StarContriRank", ApiClient.HttpMethod.GET, data, listener, 10003, sortType);
	}

}
