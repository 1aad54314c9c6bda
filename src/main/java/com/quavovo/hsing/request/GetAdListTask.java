/*
 * Refreshes the saved advertisement list from the server while keeping track of which
 * advertisement is currently shown. The response array is parsed into AdsPage objects, and the id
 * of the page marked show in the old saved list is carried over to the matching new page. Each
 * page's times are scaled and its image is requested from ImageLoader with no listener. The result
 * replaces the saved JSON in AppPrefs. Nothing is posted, and the saved list stays as it was, on a
 * non-200 status, on a response that fails ResponseParser.hasNoCode, or on any exception.
 */
package com.quavovo.hsing.request;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.AdsPage;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.AppPrefs;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.http.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更新广告缓存
 */
public class GetAdListTask implements Runnable {
    @Override
    public void run() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("uid", "" + HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        params.put("action", "activity.getADList");
        ApiClient.request(ApiConfig.indexUrl,  "activity.getADList", ApiClient.HttpMethod.POST, params, new ApiClient.Callback() {
            @Override
            public void onResult(int statusCode, String response, int requestCode, Object o) {
                if (statusCode == 200) {
                    String responseString = new String(response);
                    try {
                        JSONObject object = new JSONObject(responseString);
                        if (ResponseParser.hasNoCode(object)) {
                            JSONArray array = object.getJSONArray("response_data");
                            ArrayList<AdsPage> adsPages = AdsPage.parseAdPagesFromJson(array.toString());
                            boolean hasShowBefore = false;
                            int currentShowAdPageId = -1;
                            //获取原来的缓存信息中, 哪一个的show的上次为true
                            ArrayList<AdsPage> oldCache = AdsPage.parseAdPagesFromJson(AppPrefs.getInstance().getSavedAdsInfo());
                            // If several old pages are marked show, the loop keeps the last one's
                            // id; if none is marked, the id stays -1.
                            for (AdsPage oldPage : oldCache) {
                                if (oldPage.show) {
                                    currentShowAdPageId = oldPage.id;
                                }
                            }

                            //设置从服务器下载下来的json对应的newCache中, show为true的数据
                            for (AdsPage newPage : adsPages) {
                                if (newPage.id == currentShowAdPageId) {
                                    newPage.show = true;
                                    hasShowBefore = true;
                                } else {
                                    newPage.show = false;
                                }
                                // starttime and endtime are multiplied by 1000 before saving, so a
                                // starttime of 1500 is stored as 1500000.
                                newPage.starttime *= 1000;
                                newPage.endtime *= 1000;
                                // 预先加载广告图片到内存缓存
                                ImageLoader.getInstance().loadImage(newPage.getImage(), (ImageLoadingListener) null);
                            }
                            // When the previously shown id is not in the new list, the first new
                            // page is marked show instead. For example, an old shown id 3 with new
                            // ids 5 and 8 leaves page 5 shown. An empty new list leaves no page
                            // shown.
                            if (!hasShowBefore && adsPages.size() > 0) {
                                adsPages.get(0).show = true;
                            }
                            AppPrefs.getInstance().setSavedAdsInfo(AdsPage.toJsonArrayString(adsPages));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0, null);
    }
}
