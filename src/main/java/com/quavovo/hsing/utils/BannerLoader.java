/*
 * Fetches activity banners from the index API and publishes them as EventBus messages, with local
 * preferences as a cache. loadBannersAsync hands fetchActivityBanners to the long-task thread
 * pool. That method sends a GetActivityList request, parses the body with parseBanners, stores the
 * raw body under a key built from kind and type, and posts an event tagged with the caller's
 * eventType. loadCachedBanners reads that same key and posts the stored banners in the same event
 * shape, so listeners can handle cached and fresh data alike.
 */
package com.quavovo.hsing.utils;

import android.text.TextUtils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.model.Banner;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerLoader
{
    /**
     * 在后台线程异步请求网络拉取Banner
     */
    public static void loadBannersAsync(final int kind, final int type, final int eventType) {
        // No event is posted from here; only fetchActivityBanners posts, once the request
        // completes on the pool.
        ThreadPoolManager.getInstance().executeLong(new Runnable() {
            @Override
            public void run() {
                fetchActivityBanners(kind, type, eventType);
            }
        });
    }

    public static void loadCachedBanners(int kind, int type, int eventType) {
        // The key must match the one written in fetchActivityBanners; for kind 1 and type 128 it
        // is "key_ads_cache_1_128".
        String content = AppPrefs.getInstance().getString("key_ads_cache_" + kind + "_" + type, null);
        // When no cache exists, listeners get no event at all.
        if (TextUtils.isEmpty(content)) {
            return;
        }

        try {
            ArrayList<Banner> data = parseBanners(content, type);
            // An empty or unparseable cache likewise posts nothing; only a non-empty list yields a
            // success event carrying both the parsed banners and the raw JSON.
            if (data.size() > 0) {
                EventBus.EventMessage eventMessage = new EventBus.EventMessage(eventType);
                eventMessage.success = true;
                eventMessage.kind = kind;
                eventMessage.subType = type;
                eventMessage.data = data;
                eventMessage.rawData = content;
                EventBus.getInstance().post(eventMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /***
     * 拉取广告数据，成功后写入本地缓存
     */
    public static void fetchActivityBanners(final int kind, final int type, final int eventType) {
        // With uid 0 the method returns without a request and without posting any event.
        if (HSingApplication.getInstance().getUid() == 0) {
            return;
        }
        final EventBus.EventMessage eventMessage = new EventBus.EventMessage(eventType);
        eventMessage.success = false;
        eventMessage.kind = kind;
        eventMessage.subType = type;
        HashMap<String, Object> param = new HashMap<>();
        param.put("action", "GetActivityList");
        param.put("kind", kind);
        param.put("type", type);
        param.put("uid", HSingApplication.getInstance().getUid());
        param.put("token", HSingApplication.getInstance().getToken());

        ApiClient.request(ApiConfig.indexUrl, "GetActivityList", ApiClient.HttpMethod.GET, param, new ApiClient.Callback() {
            @Override
            public void onResult(final int statusCode, final String body, int requestId, Object extra) {
                if (statusCode == 200) {
                    eventMessage.success = true;
                    String data = new String(body);
                    try {
                        ArrayList<Banner> banners = parseBanners(data, type);
                        eventMessage.data = banners;
                        if (banners.size() > 0) {
                            eventMessage.rawData = data;
                        } else {
                            // An empty list still counts as success but sets empty and leaves
                            // rawData unset.
                            eventMessage.empty = true;
                        }

                        // The body is cached even when it held no banners, so a later
                        // loadCachedBanners finds it and posts nothing.
                        AppPrefs.getInstance().putString("key_ads_cache_" + kind + "_" + type, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        eventMessage.parseError = true;
                        eventMessage.success = false;
                    }
                } else {
                    eventMessage.netInvalid = true;
                    eventMessage.success = false;
                }
                // Each completed request posts exactly one event, whatever the outcome.
                EventBus.getInstance().post(eventMessage);
            }
        }, 0, null);
    }

    public static ArrayList<Banner> parseBanners(String response, int type) throws JSONException {
        ArrayList<Banner> banners = new ArrayList<>();
        // Throws JSONException when the body is not an object or lacks response_data;
        // fetchActivityBanners turns that into parseError, and loadCachedBanners only logs it.
        JSONObject addObject = new JSONObject(response);
        JSONArray array = addObject.getJSONArray("response_data");
        for (int i = 0; i < array.length(); i++) {
            Banner banner = Banner.parseBannerItem(array.optJSONObject(i));
            // 房间类Banner使用房间图片
            if (type == 128 || type == 256) {
                banner.mIsRoom = true;
                banner.mImage = banner.mRoomImage;
            }
            banners.add(banner);
        }

        return banners;
    }
}
