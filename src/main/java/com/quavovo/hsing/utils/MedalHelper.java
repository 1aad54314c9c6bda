/*
 * Shows a user's recent medals as small images in a horizontal LinearLayout, and fetches a user's
 * full medal list from the server. showRecentMedals reuses the container's existing children, adds
 * views from createMedalImageView when more are needed, loads each image through ImageLoader, and
 * removes leftover views. fetchMedalList splits the parsed medals into owned and not-owned lists
 * and hands both to the callback.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Medal;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.http.ApiClient;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedalHelper {

    public static void showRecentMedals(LinearLayout container, UserInfo userInfo, int maxCount) {
        int maxCountMedal = maxCount;
        int ivCount = container.getChildCount();
        int[] medals = userInfo.recentMedals;
        // With no medals, the container is hidden and its views are dropped.
        if (medals == null || medals.length == 0) {
        	container.removeAllViews();
        	container.setVisibility(View.GONE);
            return;
        }else{
        	container.setVisibility(View.VISIBLE);
        }
        // Shows at most maxCount medals; for example, 3 medals with maxCount 4 shows 3.
        if (medals.length < maxCount) {
            maxCountMedal = medals.length;
        }
        for (int i = 0; i < maxCountMedal; i++) {
            int medalId = medals[i];
            ImageView iv = null;
            // Existing children are reused in order and must be ImageViews, since they are cast
            // without a check.
            if (i < ivCount) {
                iv = (ImageView) container.getChildAt(i);
            } else {
            	iv = createMedalImageView(HSingApplication.getInstance());
                // A new view at index 0 means the container was empty, so the first medal gets no
                // leading margin and the row starts flush.
                if (i == 0) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        ((LinearLayout.LayoutParams) iv.getLayoutParams()).setMarginStart(0);
                    } else {
                        ((LinearLayout.LayoutParams) iv.getLayoutParams()).leftMargin = 0;
                    }
                }
                container.addView(iv);
            }
            // The URL is medalImageUrl, then the medal id, then "/middle.png".
            String url = ApiConfig.medalImageUrl + medalId + "/middle.png";
            ImageLoader.getInstance().displayImage(url, iv);
        }
        // remove surplus views at the same index until only the shown medals remain
        for (int i = maxCountMedal; i < ivCount; ) {
            // Removing at the same index shifts the next surplus view into place; for example, 5
            // children and 3 medals removes index 3 twice, leaving 3.
            container.removeViewAt(i);
            ivCount = container.getChildCount();
        }
    }

	private static ImageView createMedalImageView(Context context) {
		ImageView view = new ImageView(context);
		LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(ScreenUtils
				.dipToPx(16.67f), ScreenUtils.dipToPx(16.67f));
		// setMarginStart from API 17 follows right-to-left layouts; older levels fall back to
		// leftMargin.
		if (Build.VERSION.SDK_INT >= 17) {
			flp.setMarginStart(ScreenUtils.dipToPx(4));
		} else {
			flp.leftMargin = ScreenUtils.dipToPx(4);
		}
		view.setLayoutParams(flp);
		return view;
	}
 
    public static void fetchMedalList( int peerUid, final MedalListCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("action", "GetMedalList");
        params.put("peerUid", peerUid);
        params.put("uid", HSingApplication.getInstance().getUid());
        params.put("token", HSingApplication.getInstance().getToken());
        ApiClient.request(ApiConfig.indexUrl, "GetMedalList", ApiClient.HttpMethod.GET, params, 
        		new ApiClient.Callback() {
            @Override
            public void onResult(int responseCode, String result, int requestCode, Object requestData) {
                // Responses other than 200 never reach the callback.
                if (responseCode == 200) {
                	ArrayList<Medal> ownedMedalList = new ArrayList<Medal>();
                    ArrayList<Medal> noOwnMedalList = new ArrayList<Medal>();
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject responseStatus = json.getJSONObject("response_status");
                        // A "code" key in response_status marks an error and leaves both lists
                        // empty.
                        if (responseStatus.has("code") == false) {
                            JSONArray jsonArray = json.getJSONArray("response_data");
                            if (jsonArray != null) {
                                int len = jsonArray.length();
                                for (int i = 0; i < len; i++) {
                                    Medal oneMedal = Medal.parseToMedals((JSONObject) jsonArray.get(i));
                                    if(oneMedal.mHasOwn){
                                    	ownedMedalList.add(oneMedal);
                                    }else{
                                    	noOwnMedalList.add(oneMedal);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The callback also runs after a JSON error, with the medals parsed before it.
                    if (callback != null) {
                        callback.onMedalsLoaded(ownedMedalList, noOwnMedalList);
                    }
                }
            }
        }, 0, null);
    }

    public static interface MedalListCallback{
        void onMedalsLoaded(ArrayList<Medal> ownedList, ArrayList<Medal> unownedList);
    }
}
