/*
 * Sends GET requests for the spy game to ApiConfig.indexUrl and turns the JSON replies into
 * EventBus events. Each request method tags its call with a requestType, which ApiClient hands
 * back to onResult; onResult uses it to pick the parser and a fixed event code. Every request
 * method, focus and unfocus included, does nothing when ApiConfig.appName is wekara or gosing.
 * Within a 200 reply, each branch posts one event, whether the data parsed, the server reported an
 * error code, or the body was not valid JSON.
 */
package com.quavovo.hsing.utils;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.FriendsSongMenuGiftItem;
import com.quavovo.hsing.model.GRoomUserInfo;
import com.quavovo.hsing.model.GameGold;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpyApiClient implements ApiClient.Callback {
	private static volatile SpyApiClient instance = null;
	private SpyApiClient() {
	}

	/**
	 * Double-checked locking on the volatile field yields a single instance even when the first
	 * calls come from several threads.
	 */
	public static SpyApiClient getInstance() {
		if (instance == null) {
			synchronized (SpyApiClient.class) {
				if (instance == null) {
					instance = new SpyApiClient();
				}
			}
		}

		return instance;
	}

	public void requestExchangeList() {
		// This app-name guard repeats in every request method; with either name, no request is
		// sent and no event follows.
		if (ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("gosing")) {
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "SPY.GetExchangeList");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		int requestType = 2;
		// requestType 2 routes the reply to the exchange-list branch of onResult, which posts
		// 7008.
		ApiClient.request(ApiConfig.indexUrl, "SPY.GetExchangeList", ApiClient.HttpMethod.GET, params, this, requestType, null);
	}

	public void requestGoldInfo() {
		if (ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("gosing")) {
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "SPY.GetGoldInfo");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		int requestType = 1;
		// Type 1 maps to event 7006, with the gold balance as data.
		ApiClient.request(ApiConfig.indexUrl, "SPY.GetGoldInfo", ApiClient.HttpMethod.GET, params, this, requestType, null);
	}

	public void requestTotalPlayers() {
		if (ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("gosing")) {
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "SPY.GetTotalPlayers");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		int requestType = 12;
		// Type 12 maps to event 7023, carrying total_user.
		ApiClient.request(ApiConfig.indexUrl, "SPY.GetTotalPlayers", ApiClient.HttpMethod.GET, params, this, requestType, null);
	}

	public void unfocus(int targetUserId) {
		if (ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("gosing")) {
			return;
		}
		int resultCode = 7010;
		// The outcome comes from FriendManager, not onResult; 7010 is the event code handed to it
		// along with the SPY.UnFocus action.
		FriendManager.getInstance().unfocusUserAsync(targetUserId, resultCode, 0, "SPY.UnFocus");
	}

	public void exchangeGold(int goldId) {
		if (ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("gosing")) {
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "SPY.ExchangeGold");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		// The gold item id goes in item; type 3 posts 7007 with the new gold and coin balances.
		params.put("item", goldId);
		int requestType = 3;
		ApiClient.request(ApiConfig.indexUrl, "SPY.ExchangeGold", ApiClient.HttpMethod.GET, params, this, requestType, null);
	}

	public void focus(int targetUserId) {
		if (ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("gosing")) {
			return;
		}
		int resultCode = 7009;
		// As with unfocus, FriendManager sends this request, here with code 7009 and the SPY.Focus
		// action.
		FriendManager.getInstance().focusUserAsync(targetUserId, resultCode, 0, "SPY.Focus");	
	}
	public void requestFocusCost(int user) {
		if (ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("gosing")) {
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "SPY.GetFocusCost");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		// The target user goes in focusUid; type 13 posts 7016 with focus_value as data.
		params.put("focusUid", user);
		int requestType = 13;
		ApiClient.request(ApiConfig.indexUrl, "SPY.GetFocusCost", ApiClient.HttpMethod.GET, params, this, requestType, null);

	}
	public void requestGiftStats(int currentuser) {
		if (ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("gosing")) {
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		// This action has no SPY prefix and passes the viewed user as singerUid; type 11 posts
		// 7022.
		params.put("action", "GetUserGiftStats");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("singerUid", currentuser);
		params.put("gtype", 3);
		int requestType = 11;
		ApiClient.request(ApiConfig.indexUrl, "GetUserGiftStats", ApiClient.HttpMethod.GET, params, this, requestType, null);
	}
	public void requestUserInfo(int intentUid) {
		if (ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("gosing")) {
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "SPY.GetUserInfo");
		// Here the caller's uid goes in selfUid and the profile owner's in uid; intentUid is also
		// passed as the request param, so onResult can copy it into event.priority.
		params.put("selfUid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("uid", intentUid);
		int requestType = 4;
		ApiClient.request(ApiConfig.indexUrl, "SPY.GetUserInfo", ApiClient.HttpMethod.GET, params, this, requestType, intentUid);
	}
	public void raiseWord(int gameId, boolean supposeWin) {
		if (ApiConfig.appName.equals("wekara") || ApiConfig.appName.equals("gosing")) {
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "SPY.RaiseWord");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("gameid", gameId);
		// The boolean is sent as 1 for true and 0 for false; type 6 posts 7013.
		params.put("raise", supposeWin ? 1 : 0);
		int requestType = 6;
		ApiClient.request(ApiConfig.indexUrl, "SPY.RaiseWord", ApiClient.HttpMethod.GET, params, this, requestType, null);
	}
	@Override
	public void onResult(int code, String message, int requestType, Object param) {
		// Only HTTP 200 reaches the parsers; any other code posts no event, so a subscriber
		// waiting on an event code receives nothing.
		if (code == 200) {
			// Shared by the branches that read a JSON array; each of those branches assigns it
			// before use.
			JSONArray array = null;
			// A requestType with no case here posts nothing.
			switch (requestType) {
			case 1: // user gold info
			{
				// Event 7006 carries the balance as an Integer in data; with no data object, data
				// stays unset.
				EventMessage event = new EventMessage(7006);
				try {
					JSONObject root = new JSONObject(message);
					int resultCode = ResponseParser.getResponseCode(root);
					String errorMessage = ResponseParser.getResponseError(root);
					boolean noCode = ResponseParser.hasNoCode(root);

					// Success means the body has no error code; otherwise the server's code and
					// message are copied and data is left unset. Every branch below follows the
					// same pattern.
					if (noCode) {
						event.success = true;
						JSONObject data = ResponseParser.getResponseData(root);
						if (data != null) {
							// getJSONObject and getInt throw when gold or balance is missing, so
							// the event then goes out with both success and parseError set.
							JSONObject golds = data.getJSONObject("gold");
							if (golds != null) {
								int gold = golds.getInt("balance");
								event.data = gold;
							}
						}
					} else {
						event.resultCode = resultCode;
						event.errorMessage = errorMessage;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// parseError marks a body that could not be read as expected; the event is
					// still posted below.
					event.parseError = true;
				}
				EventBus.getInstance().post(event);
			}
			break;
			case 11: 
			{
				// Event 7022 carries the parsed gift items in data, total_num in payloadH and
				// total_charm in payloadI.
				EventMessage event = new EventMessage(7022);
				try {
					JSONObject root = new JSONObject(message);
					int resultCode = ResponseParser.getResponseCode(root);
					String errorMessage = ResponseParser.getResponseError(root);
					boolean noCode = ResponseParser.hasNoCode(root);
					if (noCode) {
						event.success = true;
						ArrayList<Object> glist = new ArrayList<Object>();
						
						JSONObject data = ResponseParser.getResponseData(root);
						if (data != null) {
							// optJSONArray tolerates a missing glist, giving len 0 and an empty
							// list.
							array = data.optJSONArray("glist");
							int len = array != null ? array.length() : 0;

							for (int j = 0; j < len; j++) {
								JSONObject consume = array.getJSONObject(j);
								Object item = FriendsSongMenuGiftItem.parseFriendsSongMenuGiftItemFromJson(consume);
								glist.add(item);
							}
						}
						// With no data object, data is an empty list and both totals are 0; a
						// glist of three gifts gives a list of three parsed items.
						event.data = glist;
						event.payloadH = data != null ? data.optInt("total_num") : 0;
						int qual = data != null ? data.optInt("total_charm") : 0;
						event.payloadI = qual;
					} else {
						event.resultCode = resultCode;
						event.errorMessage = errorMessage;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					event.parseError = true;
				}
				EventBus.getInstance().post(event);
			}
			break;

			case 12:
			{
				EventMessage event = new EventMessage(7023);
				try {
					JSONObject root = new JSONObject(message);
					int resultCode = ResponseParser.getResponseCode(root);
					String errorMessage = ResponseParser.getResponseError(root);
					boolean noCode = ResponseParser.hasNoCode(root);

					if (noCode) {
						event.success = true;
						JSONObject data = ResponseParser.getResponseData(root);
						if (data != null) {
							// A missing total_user gives 0; with no data object, event.data stays
							// unset.
							event.data = data.optInt("total_user");
						}
					} else {
						event.resultCode = resultCode;
						event.errorMessage = errorMessage;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					event.parseError = true;
				}
				EventBus.getInstance().post(event);
			}
			break;
			case 2: // exchange list
			{
				// Event 7008 holds the GameGold list in data, the gold balance in payloadH and the
				// coin balance in extra.
				EventMessage event = new EventMessage(7008);
				try {
					JSONObject root = new JSONObject(message);
					int resultCode = ResponseParser.getResponseCode(root);
					String errorMessage = ResponseParser.getResponseError(root);
					boolean noCode = ResponseParser.hasNoCode(root);

					if (noCode) {
						event.success = true;
						JSONObject data = ResponseParser.getResponseData(root);
						if (data != null) {
							// Unlike glist above, a missing list or wallet field throws here and
							// ends as parseError.
							array = data.getJSONArray("list");
							ArrayList<GameGold> games = new ArrayList<GameGold>();
							if (array != null) {
								int count = array.length();
								for (int i = 0; i < count; ++i) {
									JSONObject o = array.getJSONObject(i);
									if (o != null) {
										GameGold game = GameGold.parseFromJson(o);
										games.add(game);
									}
								}
							}
							JSONObject wallet = data.getJSONObject("wallet");
							int gold = 0;
							int coin = 0;
							// A missing gold or coin object leaves its balance at 0.
							JSONObject goldObject = wallet.optJSONObject("gold");
							if (goldObject != null) {
								gold = goldObject.optInt("balance");
							}
							JSONObject coinObject = wallet.optJSONObject("coin");
							if (coinObject != null) {
								coin = coinObject.optInt("balance");
							}
							event.data = games;
							event.payloadH = gold;
							event.extra = coin;
						}
					} else {
						event.resultCode = resultCode;
						event.errorMessage = errorMessage;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					event.parseError = true;
				}
				EventBus.getInstance().post(event);
			}
			break; 
			case 3: // exchange gold
			{
				// Event 7007 leaves data unset; gold goes to payloadH and coin to extra, the same
				// layout as the exchange-list reply.
				EventMessage event = new EventMessage(7007);
				try {
					JSONObject root = new JSONObject(message);
					int resultCode = ResponseParser.getResponseCode(root);
					String errorMessage = ResponseParser.getResponseError(root);
					boolean noCode = ResponseParser.hasNoCode(root);

					if (noCode) {
						event.success = true;
						JSONObject data = ResponseParser.getResponseData(root);
						int gold = 0;
						// Each balance stays 0 when its object is missing. payloadH is gold and
						// extra is coin.
						JSONObject goldObject = data.optJSONObject("gold");
						if (goldObject != null) {
							gold = goldObject.optInt("balance");
						}
						int coin = 0;
						JSONObject coinObject = data.optJSONObject("coin");
						if (coinObject != null) {
							coin = coinObject.optInt("balance");
						}
						event.payloadH = gold;
						event.extra = coin;
					} else {
						event.resultCode = resultCode;
						event.errorMessage = errorMessage;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					event.parseError = true;
				}
				EventBus.getInstance().post(event);
			}
			break;
			case 4: 
			{
				EventMessage event = new EventMessage(7011);
				// The uid sent by requestUserInfo, echoed back for the GRoomJoinManager filter.
				event.priority = (Integer) param;
				try {
					JSONObject root = new JSONObject(message);
					int resultCode = ResponseParser.getResponseCode(root);
					String errorMessage = ResponseParser.getResponseError(root);
					boolean noCode = ResponseParser.hasNoCode(root);

					if (noCode) {
						event.success = true;
						JSONObject data = ResponseParser.getResponseData(root);
						UserInfo userinfo = UserInfo.parseFromJson(data);
						JSONObject gameinfo = data.optJSONObject("game_info");
						GRoomUserInfo.GameInfo ginfo = null;
						// ginfo stays null when game_info is absent, and GRoomJoinManager passes
						// that null on to the converter.
						if(gameinfo!=null){
							ginfo = GRoomUserInfo.GameInfo.parseFromJson(gameinfo);
						}

						// A missing focus_value yields 1 here, unlike the focus-cost branch, where
						// optInt yields 0.
						event.payloadH = data.optInt("focus_value", 1);
						event.data = userinfo;
						event.extra = ginfo;
					} else {
						event.resultCode = resultCode;
						event.errorMessage = errorMessage;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					event.parseError = true;
				}
				EventBus.getInstance().post(event);
			}
			break; 
			case 5: 
			{
				// Event 7012 holds the parsed game_info in data and the gold balance, 0 if absent,
				// in extra.
				EventMessage event = new EventMessage(7012);
				try {
					JSONObject root = new JSONObject(message);
					int resultCode = ResponseParser.getResponseCode(root);
					String errorMessage = ResponseParser.getResponseError(root);
					boolean noCode = ResponseParser.hasNoCode(root);

					if (noCode) {
						event.success = true;
						JSONObject data = ResponseParser.getResponseData(root);
						JSONObject gameinfo = data.optJSONObject("game_info");
						GRoomUserInfo.GameInfo ginfo = null;
						if(gameinfo!=null){
							ginfo = GRoomUserInfo.GameInfo.parseFromJson(gameinfo);
						}
						JSONObject gold = data.optJSONObject("gold");
						int balance = 0;
						if(gold!=null)
						{
							balance = gold.optInt("balance");
						}
						event.data = ginfo;
						event.extra = balance;
					} else {
						event.resultCode = resultCode;
						event.errorMessage = errorMessage;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					event.parseError = true;
				}
				EventBus.getInstance().post(event);
			}
			break; 
			case 6:
			{
				// Event 7013 holds the result flag as a Boolean in data.
				EventMessage event = new EventMessage(7013);
				try {
					JSONObject root = new JSONObject(message);
					int resultCode = ResponseParser.getResponseCode(root);
					String errorMessage = ResponseParser.getResponseError(root);
					boolean noCode = ResponseParser.hasNoCode(root);
					if (noCode) {
						event.success = true;
						JSONObject data = ResponseParser.getResponseData(root);
						// optBoolean gives false when result is missing.
						boolean result = data.optBoolean("result");
						event.data = result;
					} else {
						event.resultCode = resultCode;
						event.errorMessage = errorMessage;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					event.parseError = true;
				}

				EventBus.getInstance().post(event);
			}
				break;
			case 7: 
			{
				EventMessage event = new EventMessage(7018);
				try {
					JSONObject root = new JSONObject(message);
					int resultCode = ResponseParser.getResponseCode(root);
					String errorMessage = ResponseParser.getResponseError(root);
					boolean noCode = ResponseParser.hasNoCode(root);
					if (noCode) {
						event.success = true;
						// This branch reads its boolean from the root through ResponseParser
						// rather than from a data object.
						boolean result = ResponseParser.getResponseBoolean(root);
						event.data = result;
					} else {
						event.resultCode = resultCode;
						event.errorMessage = errorMessage;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					event.parseError = true;
				}

				EventBus.getInstance().post(event);
			}
			break;
			case 8: // user gold and count
			{
				// Event 7019 holds gold in data and count in extra.
				EventMessage event = new EventMessage(7019);
				try {
					JSONObject root = new JSONObject(message);
					int resultCode = ResponseParser.getResponseCode(root);
					String errorMessage = ResponseParser.getResponseError(root);
					boolean noCode = ResponseParser.hasNoCode(root);
					if (noCode) {
						event.success = true;
						JSONObject o = ResponseParser.getResponseData(root);
						if (o != null) {
							// A missing gold or count field gives 0; with no data object, neither
							// field is set.
							event.data = o.optInt("gold");
							event.extra = o.optInt("count");
						}
					} else {
						event.resultCode = resultCode;
						event.errorMessage = errorMessage;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					event.parseError = true;
				}

				EventBus.getInstance().post(event);
			}
			break;
			case 13: //getfocuscost
			{
				// Event 7016 holds the focus cost as an Integer in data.
				EventMessage event = new EventMessage(7016);

				try {
					JSONObject root = new JSONObject(message);
					int resultCode = ResponseParser.getResponseCode(root);
					String errorMessage = ResponseParser.getResponseError(root);
					boolean noCode = ResponseParser.hasNoCode(root);

					if (noCode) {
						event.success = true;
						JSONObject data = ResponseParser.getResponseData(root);
						// optInt gives 0 when focus_value is missing.
						int cost = data.optInt("focus_value");
						event.data = cost;
					} else {
						event.resultCode = resultCode;
						event.errorMessage = errorMessage;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					event.parseError = true;
				}

				EventBus.getInstance().post(event);
			}
			break;
			}
		} else {
			// The toast is the only feedback for a failed HTTP call; requestType and param are not
			// used.
			ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
		}
	}
}
