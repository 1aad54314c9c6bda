/*
 * Keeps user profiles in a three-level lookup: an in-memory LRU cache, the UserInfoStore database,
 * and the GetUserInfo server action. It also stores the logged-in user's login record in
 * preferences. Reads try the cache, then the database, and only then the network. Network results
 * go through saveUserInfo, which stamps modify, caches the record and writes it to the database on
 * a new thread. shouldRefresh and lastRequestTimes throttle background refreshes per uid, and the
 * request paths clear a uid's entry once its request is sent.
 */
package com.quavovo.hsing.utils;

import JNI.pack.LoginJNI;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.LruCache;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.UserInfoStore;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.GTAccount;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.ApiClient.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoManager {

	/**
	 * Declared volatile so the double-checked locking in getInstance sees a fully constructed
	 * instance.
	 */
	private static volatile UserInfoManager instance;
	
	/**
	 * Bound to the main looper so that notifyCallback can deliver results on the UI thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The maximum is 1024. sizeOf defers to LruCache's default of one per entry, so the limit is a
	 * count of users, and the least recently used entries are evicted first.
	 */
	private LruCache<Integer, UserInfo> userInfoCache = new LruCache<Integer, UserInfo>(1024) {
		@Override
		protected int sizeOf(Integer key, UserInfo value) {
			return super.sizeOf(key, value);
		}
	};
	/**
	 * Per-uid time, in milliseconds, of the last refresh granted by shouldRefresh. It is read and
	 * written only under this object's lock.
	 */
	private SparseArray<Long> lastRequestTimes = new SparseArray<Long>();
	
	private UserInfoManager() {}
	
	public static UserInfoManager getInstance() {
		if (instance == null) {
			synchronized (UserInfoManager.class) {
				if (instance == null) {
					instance = new UserInfoManager();
				}
			}
		}
		
		return instance;
	}

	public interface MyselfCallback {
		public void onResult(UserInfo info);
	}
	
	public interface UserInfoCallback {
		public void onResult(boolean success, UserInfo info, Object data);
	}

	public interface KtvStatusCallback {
		public void onResult(UserInfo info);
	}

	/**
	 * Ignores null and any uid of 0 or below. The cache holds the object returned by clone(), not
	 * the caller's instance.
	 */
	private void cacheUserInfo(UserInfo userInfo) {
		if (userInfo != null && userInfo.uid > 0) {
			userInfoCache.put(Integer.valueOf(userInfo.uid), (UserInfo) userInfo.clone());
		}
	}
	
	/**
	 * Returns true only when the record is stale and no refresh for this uid was granted recently;
	 * a true result records now as the new request time. A record is stale when modify is more
	 * than 10 minutes old or lies in the future. Example: modify 11 minutes ago with the last
	 * grant 1 minute ago gives false; with the last grant 3 minutes ago it gives true.
	 */
	private synchronized boolean shouldRefresh(UserInfo userInfo) {
		final long now = System.currentTimeMillis();
		if (userInfo.modify > now || now - userInfo.modify > 600 * 1000) {
			long lastRequestTime = 0;
			Long temp = lastRequestTimes.get(userInfo.uid);
			if (temp != null)
				lastRequestTime = temp.longValue();
			// A stored request time in the future counts as expired, so a clock moved backwards
			// can't block refreshes.
			if (lastRequestTime > now || now - lastRequestTime > 2 * 60 * 1000) {
				lastRequestTimes.put(userInfo.uid, now);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns a clone of the cached entry. Uids of 0 or below, and cache misses, give null.
	 */
	public UserInfo getCachedUserInfo(int uid) {
		if (uid > 0) {
			UserInfo userInfo = userInfoCache.get(uid);
			if (userInfo != null) {
				return (UserInfo) userInfo.clone();
			}
		} 
		return null;
	}
	
	/**
	 * Parses the login result from LoginJNI and spreads it over AppPrefs, AppPreferences, the
	 * application object, GuideManager and a saved GTAccount. If the string is not valid JSON, the
	 * exception is printed and nothing is stored.
	 */
	public void saveLoginInfo() {
		final long now = System.currentTimeMillis();
		String strUserInfo = LoginJNI.getPersonInfo();
		try {
			JSONObject jsonObject = new JSONObject(strUserInfo);
			AppPrefs.getInstance().setMyUserInfo(strUserInfo);
			
			int uid = 0;
			int country = 0;
			// Sets a default country by channel, kept when the JSON has no country field. Other
			// special channels default to 0.
			if (!ApiConfig.isSpecialChannel()) {
				country = 886;
			} else if (ApiConfig.appName.equals("singnow")) {
				country = 84;
			} else if (ApiConfig.appName.equals("wekara")) {
				country = 62;
			}
			if (jsonObject.has("uid")) {
				uid = jsonObject.getInt("uid");
				
				AppPrefs.getInstance().setUserId(HSingApplication.getInstance().userKey, uid);
				HSingApplication.getInstance().setUid(uid);
				AppPrefs.getInstance().putInt2("latest_logined_uid", uid);
			}

			if (jsonObject.has("token")) {
				String token = jsonObject.getString("token");
				AppPrefs.getInstance().setToken(HSingApplication.getInstance().userKey, token);
				HSingApplication.getInstance().setToken(token);
			}
			
			if (jsonObject.has("country")) {
				country = jsonObject.getInt("country");
				AppPrefs.getInstance().setCountryCode(country);
			}
			
			if (jsonObject.has("bind_mobile") && jsonObject.getBoolean("bind_mobile")) {
				if (jsonObject.has("mobile")) {
					String bindMobile = jsonObject.getString("mobile");
					AppPreferences.getInstance().setBindMobile(bindMobile);
				}
			}
			
			if (jsonObject.has("bind_fb") && jsonObject.getBoolean("bind_fb")) {
				if (jsonObject.has("fb_name")) {
					AppPreferences.getInstance().setBindFacebookName(jsonObject.getString("fb_name"));
				}
			}
			
			if (jsonObject.has("newFbUser")) {
				if (jsonObject.getBoolean("newFbUser")) {
					AppPreferences.getInstance().setNewFbUser(true);
					AppPreferences.getInstance().setShowRecomFocus(true);
				}
			}
			
			// A missing need_guide field reads as 0, which disables the guide.
			if (jsonObject.optInt("need_guide") == 1) {
				GuideManager.getInstance().setEnabled(true);
			} else {
				GuideManager.getInstance().setEnabled(false);
			}
			
			GTAccount account = new GTAccount();
			account.id = uid;
			account.countryCode = country;
			account.number = HSingApplication.getInstance().userKey;
			account.loginTimestamp = now;
			account.loginType = HSingApplication.getInstance().extra;
			account.password = HSingApplication.getInstance().tokenKey;
			// Accounts with loginType 4 are not saved through AccountManager2.
			if (account.loginType != 4) {
				new AccountManager2(HSingApplication.getInstance()).saveAccount(account);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Falls back from the cache to the database and then to the login JSON in preferences. Only a
	 * database hit is cached, and the preferences fallback always returns an object.
	 */
	public UserInfo getCurrentUser() {
		UserInfo info = getCachedUserInfo(HSingApplication.getInstance().getUid());
		if (info == null) {
			info = UserInfoStore.getInstance(HSingApplication.getInstance()).getUserInfo(HSingApplication.getInstance().getUid());
			if (info != null) {
				cacheUserInfo(info);
			} else {
				info = loadUserInfoFromLocal();
			}
		}
		return info;
	}

	/**
	 * The logged-in user, as getCurrentUser.
	 */
	public UserInfo getSelfInfo() {
		return getCurrentUser();
	}

	public UserInfo getUserInfo() {
		return getCurrentUser();
	}
	
	/**
	 * Sends GetUserInfo for one uid and reports through notifyCallback. On success it saves and
	 * returns the parsed user. A non-200 status, an error code in response_status, or bad JSON
	 * reports failure with null. A 200 status with a null body calls nothing.
	 */
	private void requestUserInfo(final int aUid, 
			final UserInfoCallback callback, final Object data) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "GetUserInfo");
		params.put("uid", aUid);
		params.put("selfUid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		ApiClient.request(ApiConfig.indexUrl, "GetUserInfo", HttpMethod.POST, params, new ApiClient.Callback() {
			@Override
			public void onResult(int statusCode, String response, int fromCache, Object tag) {
				if (statusCode == 200) {
					if (response != null) {
						String rsp = new String(response);
						try {
							JSONObject rspObj = (new JSONObject(rsp));
							// 有错误码
							if (rspObj.getJSONObject("response_status").has("code")) {
								notifyCallback(false, null, callback, data);
							} else {
								JSONObject response_data = rspObj.getJSONObject("response_data");
								UserInfo info = UserInfo.parseFromJson(response_data);
								saveUserInfo(info);
								
								notifyCallback(true, info, callback, data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							notifyCallback(false, null, callback, data);
						}
						
					}
				} else {
					notifyCallback(false, null, callback, data);
				}
			}
		}, 0, null);
		// Clearing the uid's throttle entry lets the next stale check ask again at once instead of
		// waiting two minutes.
		synchronized (this) {
			lastRequestTimes.remove(aUid);
		}
	}
	
	/**
	 * Returns a cached or stored record at once, possibly starting a silent refresh that does not
	 * use the callback. The callback runs only when this method returns null and starts a request.
	 * A uid of 0 returns null and sends nothing. With forceRefresh, or on a miss in both cache and
	 * database with allowRequest set, a request is made; on that double miss without allowRequest,
	 * null is returned and nothing is sent.
	 */
	public UserInfo getUserInfo(final int aUid, 
			final UserInfoCallback callback, final Object data, boolean forceRefresh, boolean allowRequest) {
		if (aUid == 0) 
			return null;
		
		if (!forceRefresh) {
			UserInfo info = getCachedUserInfo(aUid);
			if (info != null) {
				if (allowRequest && shouldRefresh(info)) {
					requestUserInfoInBackground(aUid, null, null);
				}
				return info;
			} else {
				info = UserInfoStore.getInstance(HSingApplication.getInstance()).getUserInfo(aUid);
				if (info != null) {
					cacheUserInfo(info);
					if (allowRequest && shouldRefresh(info)) {
						requestUserInfoInBackground(aUid, null, null);
					}
					return info;
				} else if (!allowRequest) {
					return null;
				}
			}
		} 
		requestUserInfoInBackground(aUid, callback, data);
		return null;
	}
	
	/**
	 * Builds a user from the login JSON saved by saveLoginInfo. Only uid, nick, mobile, sex, sign
	 * and zone are read, and absent fields keep their defaults. A parse failure returns the empty
	 * object rather than null.
	 */
	public UserInfo loadUserInfoFromLocal() {
		String strUserInfo = AppPrefs.getInstance().getMyUserInfo();
		UserInfo info = new UserInfo();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(strUserInfo);
			if (jsonObject.has("uid")) {
				info.uid = jsonObject.getInt("uid");
			} 
			
			if (jsonObject.has("nick")) {
				info.nick = jsonObject.getString("nick");
			}
			
			if (jsonObject.has("mobile")) {
				info.mobile = jsonObject.getString("mobile");
			}
			
			if (jsonObject.has("sex")) {
				info.sex = jsonObject.getInt("sex");
			}
			
			if (jsonObject.has("sign")) {
				info.sign = jsonObject.getString("sign");
			}
			
			if (jsonObject.has("zone")) {
				info.zone = jsonObject.getString("zone");
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
	public UserInfo getUserInfo(final int aUid, 
			final UserInfoCallback callback, final Object data) {
		return getUserInfo(aUid, callback, data, false, true);
	}
	
	public UserInfo getUserInfoAsync(final int aUid, 
			final UserInfoCallback callback, final Object data) {
		return getUserInfo(aUid, callback, data, false, true);
	}
	
	/**
	 * Collects users for the given uids in three phases, posting event 306 after the cache phase
	 * and again after the database phase. Both posts carry the same SparseArray, which keeps
	 * filling after the first post. Remote results are merged from whatever fetchUserInfos
	 * returns, and no event is posted after that phase.
	 */
	public SparseArray<UserInfo> getUserInfos(List<Integer> uids) {
		final SparseArray<UserInfo> result = new SparseArray<UserInfo>();
		EventMessage msg = new EventMessage(306);
		msg.data = result;

		// cache
		ArrayList<Integer> newUids = new ArrayList<Integer>();
		ArrayList<Integer> remoteUids = new ArrayList<Integer>();
		for (int uid : uids) {
			UserInfo info = getCachedUserInfo(uid);
			if (info != null) {
				result.put(info.uid, info);
			} else {
				newUids.add(uid);
			}
		}
		EventBus.getInstance().post(msg);
		
		// db
		if (newUids.size() > 0) {
			final UserInfoStore store = UserInfoStore.getInstance(HSingApplication.getInstance());
			for (int uid : newUids) {
				UserInfo info = store.getUserInfo(uid);
				if (info != null) {
					cacheUserInfo(info);
					result.put(info.uid, info);
				} else {
					remoteUids.add(uid);
				}
			}
		}
		EventBus.getInstance().post(msg);
		
		// remote
		if (remoteUids.size() > 0) {
			ArrayList<UserInfo> users = fetchUserInfos(remoteUids);
			for (UserInfo u : users) {
				result.put(u.uid, u);
			}
		}
		
		return result;
	}
	
	/**
	 * Callbacks always run on the main thread: directly when already there, otherwise posted to
	 * mainHandler. A null callback is ignored.
	 */
	public void notifyCallback(final boolean success, final UserInfo info, final UserInfoCallback callback, final Object data) {
		if (callback != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				callback.onResult(success, info,  data);
			} else {
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						callback.onResult(success, info,  data);
					}
				});
			}
		}
	}

	/**
	 * Saves each entry on the thread pool. A null array does nothing.
	 */
	public void cacheUserInfos(final SparseArray<UserInfo> infos) {
		ThreadPoolManager.getInstance().executeLong(new Runnable() {
			
			@Override
			public void run() {
				if (infos != null) {
					int size = infos.size();
					for (int i = 0; i < size; i++) {
						UserInfo info = infos.valueAt(i);
						saveUserInfo(info);
					}
				}
			}
		});
		
	}
	
	private void requestUserInfoInBackground(final int aUid, 
			final UserInfoCallback callback, final Object data) {
		ThreadPoolManager.getInstance().executeLong(new Runnable() {
			
			@Override
			public void run() {
				requestUserInfo(aUid, callback, data);
			}
		});
	}
	
	/**
	 * Stamping modify with the current time makes shouldRefresh treat the record as fresh for the
	 * next 10 minutes. The cache is updated before this method returns, while the database insert
	 * or update runs afterwards on its own thread.
	 */
	public void saveUserInfo (final UserInfo info) {
		info.modify = System.currentTimeMillis();
		cacheUserInfo(info);
		new Thread("userinfo update") {
			@Override 
			public void run() {
				super.run();
				// 保存到数据库
				UserInfoStore store = UserInfoStore.getInstance(HSingApplication.getInstance());
				if (store.hasUser(info.uid)) {
					store.updateUserInfo(info);
				} else {
					store.insertUserInfo(info);
				}
			}
		}.start();
	}
	
	/**
	 * Requests users in pages of 100 uids; for example, 250 uids give the pages [0,100), [100,200)
	 * and [200,250). Users are appended inside the ApiClient callback, so the returned list holds
	 * whatever the callbacks have added by the time the loop ends.
	 */
	private ArrayList<UserInfo> fetchUserInfos(List<Integer> users) {
		final ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();
		int start = 0;
		final int pageSize = 100;
		while (start < users.size()) {
			int end = start + pageSize;
			if (end > users.size()) end = users.size();
			List<Integer> request = users.subList(start, end);
			start = end;

			StringBuffer uidBuffer = new StringBuffer();
			for (int i = 0; i < request.size(); i++) {
				int uid = request.get(i);
				// Zero uids are left out of the comma-separated list.
				if (uid != 0) {
					if (uidBuffer.length() > 0) {
						uidBuffer.append(",");
					}
					uidBuffer.append(uid);
				}
			}
			
			final String uidStr = uidBuffer.toString();
			// A page whose uids are all zero yields an empty string and is skipped; later pages
			// are still requested.
			if (TextUtils.isEmpty(uidStr)) {
				continue;
			}

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("action", "GetUserInfo");
			params.put("multi", "1");
			params.put("uid", uidStr);
			params.put("selfUid", HSingApplication.getInstance().getUid());
			params.put("token", HSingApplication.getInstance().getToken());
			ApiClient.doRequest(ApiConfig.indexUrl, "GetUserInfo", HttpMethod.POST, params, new ApiClient.Callback() {
				@Override
				public void onResult(int statusCode, String response, int fromCache, Object data) {
					// The status code is not checked. Any non-null body is parsed, and array
					// elements that are not objects are skipped.
					if (response != null) {
						String rsp = new String(response);
						try {
							JSONObject rspObj = (new JSONObject(rsp));
							JSONArray response_data = rspObj.getJSONArray("response_data");
							JSONObject objJs = null;
							for (int i = 0 ; i < response_data.length(); i++) {
								objJs = response_data.optJSONObject(i);
								if (objJs != null) {
									UserInfo info = UserInfo.parseFromJson(objJs);
									saveUserInfo(info);
									
									userInfos.add(info);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}, 0, null, null, 0, false, true);
			
			// Throttle entries are cleared for every uid in the page, including zeros.
			for (int i = 0; i < request.size(); i++) {
				int uid = request.get(i);
				synchronized (this) {
					lastRequestTimes.remove(uid);
				}
			}
		}

		return userInfos;
	}
	
	/**
	 * Adds or removes one follower and returns the new count, updating both cache and database. On
	 * a cache hit the record must be put back, because getCachedUserInfo returned a clone. A user
	 * found in neither cache nor database is left untouched, and the method returns 0.
	 */
	public int updateFansNum(int uid, boolean isAdd) {
		final UserInfoStore store = UserInfoStore.getInstance(HSingApplication.getInstance());
		UserInfo info = getCachedUserInfo(uid);
		if (info != null) {
			if (isAdd) {
				info.fansNum++;
			} else {
				info.fansNum--;
			}
			cacheUserInfo(info);
			
			// db
			if (store.hasUser(uid)) {
				store.updateFansNum(uid, info.fansNum);
			} else {
				store.insertUserInfo(info);
			}
			
			return info.fansNum;
		} else {
			info = store.getUserInfo(uid);
			if (info != null) {
				if (isAdd) {
					info.fansNum++;
				} else {
					info.fansNum--;
				}
				store.updateFansNum(uid, info.fansNum);
				cacheUserInfo(info);
				return info.fansNum;
			}
		}
		
		return 0;
	}

	/**
	 * 刷新自己的数据
	 */
	public void refreshMyself(final MyselfCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "GetMyselfInfo");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());

		// Fetches the logged-in user with GetMyselfInfo. On success the user is saved, and a
		// negative musicAmount is stored as 0. The callback gets null on any failure and is called
		// directly on the thread ApiClient uses, not through notifyCallback.
		ApiClient.request(ApiConfig.indexUrl, "GetMyselfInfo", HttpMethod.GET, params, new ApiClient.Callback() {
			@Override
			public void onResult(int statusCode, String response, int fromCache, Object data) {
				UserInfo info = null;
				if (statusCode == 200) {
					try {
						JSONObject rspObj = (new JSONObject(response));
						if (!rspObj.getJSONObject("response_status").has("code")) {
							JSONObject response_data = rspObj.getJSONObject("response_data");
							info = UserInfo.parseFromJson(response_data);
							UserInfoManager.getInstance().saveUserInfo(info);
							if (info.musicAmount < 0) {
								AppPreferences.getInstance().setMusicAmount(0);
							} else {
								AppPreferences.getInstance().setMusicAmount(info.musicAmount);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (callback != null) {
					callback.onResult(info);
				}
			}
		}, 0, null);
	}

	/**
	 * Fills room and live details into the given user in place, then passes that same object to
	 * the callback whether or not the request succeeded.
	 */
	public void refreshKtvStatus(final UserInfo user, final KtvStatusCallback callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "KTV.userstatus");
		params.put("userid", user.uid);
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());

		ApiClient.request(ApiConfig.indexUrl, "KTV.userstatus", HttpMethod.GET, params, new ApiClient.Callback() {
			@Override
			public void onResult(int statusCode, String response, int fromCache, Object data) {
				if (statusCode == 200) {
					try {
						JSONObject rspObj = (new JSONObject(response));
						if (!rspObj.getJSONObject("response_status").has("code")) {
							JSONObject response_data = rspObj.getJSONObject("response_data");
							// A missing status reads as 0. mKTVInfo is replaced whenever the
							// response has no error code, while mRadioInfo is replaced only when
							// roominfo is present.
							user.mRoomStatus = response_data.optInt("status");
							if (response_data != null) {
								user.mKTVInfo = new UserInfo.KTVInfo();
								JSONObject room_info = response_data.optJSONObject("roominfo");
								if (room_info != null) {
									user.mKTVInfo.mOwner = room_info.optInt("owner");
									user.mKTVInfo.mRid = room_info.optInt("rid");
									user.mKTVInfo.mType = room_info.optInt("type");
									user.mKTVInfo.mTotal = room_info.optInt("total");
									user.mKTVInfo.mRname = room_info.optString("rname");
									user.mKTVInfo.mInItro = room_info.optString("intro");
									user.mKTVInfo.mBulletin = room_info.optString("bulletin");
									user.mKTVInfo.mPicUrl = room_info.optString("pic_url");
									user.mKTVInfo.mTitle = room_info.optString("title");

									user.mRadioInfo = new UserInfo.RadioInfo();
									JSONObject live_info = room_info.optJSONObject("liveinfo");
									if (live_info != null) {
										user.mRadioInfo.anchorid = live_info.optInt("anchorid");
										user.mRadioInfo.sex = live_info.optInt("sex");
										user.mRadioInfo.nick = live_info.optString("nick");
										user.mRadioInfo.headImg = live_info.optString("headImg");

										user.mRadioInfo.tagName = live_info.optString("tagName");
										user.mRadioInfo.tagId = live_info.optInt("tagId");
										user.mRadioInfo.title = live_info.optString("title");
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (callback != null) {
					callback.onResult(user);
				}
			}
		}, 0, null);
	}
}
