/*
 * Loads one slice of a song ranking chosen by the event code, fetches it from the index endpoint,
 * and posts the result on one EventMessage. User entries are parsed first into a SparseArray keyed
 * by uid and cached in UserInfoManager. Each song then gets the user whose uid matches its mUid.
 * On the first page (start 0) the raw response is written to FileCacheStore under a per-list key,
 * between clearing and setting that key's cache flag. Codes with no case make load() return
 * without any request or event.
 */
package com.quavovo.hsing.request;

import android.util.SparseArray;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.SongFriendsCircleItem;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.AppPreferences;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.FileCacheStore;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.ZoneResolver;
import com.quavovo.hsing.utils.http.ApiClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingLoader {
	/**
	 * Both values are sent unchanged; start 0 marks the first page, the only one that is cached.
	 */
	private int slice, start;

	private EventMessage request;
	private String cacheKey;
	private String action;

	public RankingLoader(int type, int slice, int start) {
		this.request = new EventMessage(type);
		this.slice = slice;
		this.start = start;
	}

	public void load() {
		HashMap<String, Object> params = new HashMap<String, Object>();

		// The event code picks both the API action and the cache key; for example 504 gives
		// "NewMusic" and "new_song".
		switch (request.code) {
		case 502:
			action = "Recommend";
			cacheKey = "recommend";
			break;
		case 504:
			action = "NewMusic";
			cacheKey = "new_song";
			break;
		case 506:
			action = "GetWeekHotRanking";
			// The area comes from the saved preference and falls back to ZoneResolver, so each
			// zone gets its own cache key ("area_song_" + zone); payloadH passes the zone to
			// subscribers.
			String zone = AppPreferences.getInstance().getString("key_rank_area_name", ZoneResolver.getZone());
			cacheKey = "area_song_" + zone;
			params.put("area", zone);
			request.payloadH = zone;
			break;
		case 510:
			action = "GetChorusRanking";
			cacheKey = "chorus_song";
			break;
		case 520:
			action = "GetMvRanking";
			cacheKey = "mv_song";
			break;
		case 508:
			action = "GetGoldenMelodyList";
			cacheKey = "official_song";
			break;
		default:
			return;
		}
		params.put("action", action);
		params.put("slice", slice);
		params.put("start", start);
		// The uid is sent as a string.
		params.put("uid", HSingApplication.getInstance().getUid() + "");
		params.put("token", HSingApplication.getInstance().getToken());
		ApiClient.HttpMethod method = ApiClient.HttpMethod.POST;
		ApiClient.request(ApiConfig.indexUrl, action, method, params, new ApiClient.Callback() {
			@Override
			public void onResult(final int status, final String message, int requestTime, Object extraData) {
				ThreadPoolManager.getInstance().executeShort(new Runnable() {
					@Override
					public void run() {
						if(status == HttpURLConnection.HTTP_OK) {
							// Flags are reset here before the response is read.
							request.success = false;
							request.parseError = false;
							// 解析JSON
							// read message
							BufferedReader in = null;
							ByteArrayInputStream byteIn = null;
							StringBuilder sb = new StringBuilder();
							String line;
							try {
								byteIn = new ByteArrayInputStream(message.getBytes("UTF-8"));
								in = new BufferedReader(new InputStreamReader(byteIn, "UTF-8"));
								// readLine drops line terminators, so the lines are joined with
								// nothing between them: a body of "a\nb" becomes "ab" before JSON
								// parsing.
								while((line = in.readLine()) != null)
									sb.append(line);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								request.parseError = true;
							} catch (IOException e) {
								e.printStackTrace();
								request.parseError = true;
							} finally {
								try {
									if (in != null)
										in.close();
									if (byteIn != null)
										byteIn.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							// A read failure posts immediately without attempting JSON parsing.
							if (request.parseError) {
								EventBus.getInstance().post(request);
								return;
							}

							try {
								// The flag is cleared before parsing and set again only if no
								// JSONException occurs, because a throw skips the setCacheFlag
								// call below.
								FileCacheStore.clearCacheFlag(cacheKey);
								JSONObject jsonObj = new JSONObject(sb.toString()).getJSONObject("response_data");
								SparseArray<UserInfo> userInfos = new SparseArray<UserInfo>();
								UserInfo userInfo;
								if(jsonObj.has("user")){//用户信息
				
									JSONArray jsonArray = jsonObj.getJSONArray("user");
									for (int i = 0; i < jsonArray.length(); i++) {
										userInfo = UserInfo.parseFromJson(jsonArray.getJSONObject(i));
										// If a uid appears twice, put replaces the earlier entry,
										// so the later one wins.
										userInfos.put(userInfo.uid, userInfo);
									}
				                    UserInfoManager.getInstance().cacheUserInfos(userInfos);
								}
								if(jsonObj.has("song")) {
									JSONArray songJsons = jsonObj.getJSONArray("song");
									if(songJsons.length() > 0) {
										ArrayList<SongFriendsCircleItem> circleItems = new ArrayList<SongFriendsCircleItem>();
										SongFriendsCircleItem item = null;
										for(int i = 0; i < songJsons.length(); i++)
											if ((item = SongFriendsCircleItem.parseSongFriendsItemFromJson(songJsons.getJSONObject(
													i))) != null) {
												// Songs whose uid is not in the user array get a
												// null mUserInfo.
												item.mUserInfo = userInfos.get(item.mUid);
												circleItems.add(item);
												 
											}
										if(circleItems.size() > 0) {
											request.success = true;
											request.data = circleItems;
											//保存歌曲列表到本地
											if (start == 0) {
												// The original message is cached, not the joined
												// string from the reader.
												FileCacheStore.writeCache(cacheKey, message);
											}
										}
									}else{
										// empty is set only when a "song" array exists with no
										// entries; a response with no "song" key is posted with
										// success false and no other flag.
										request.empty = true;
									}
								}
								FileCacheStore.setCacheFlag(cacheKey);
							} catch (JSONException e) {
								e.printStackTrace();
								request.parseError = true;
							}
						}else{
							request.netInvalid = true;
						}
						// Posted once per response on success, empty, parse error or network
						// failure.
						EventBus.getInstance().post(request);
					}
				});
			}
		},0,null);

	}

}
