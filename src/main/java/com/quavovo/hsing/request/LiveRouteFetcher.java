/*
 * Fetches a list of route URLs for normal or live use and keeps it in a shared static string,
 * joined by a vertical bar. fetchLiveRoute first clears the matching field and sends a GET whose
 * attachment carries the type to the callback. The callback writes the joined list only when the
 * reply is 200, has no error code and contains a urls array.
 */
package com.quavovo.hsing.request;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.ResponseParser;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.ApiClient.HttpMethod;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveRouteFetcher {
	
	public static int liveType = 1;
	public static int normalType = 0;
	
	public static String normalRoutes;
	public static String liveRoutes;
	
	public static void fetchLiveRoute(int type) {

		if (type == normalType) {
			normalRoutes = "";
		} else {
			liveRoutes = "";
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("action", "KUtil.getLiveRoute");
		if (type == liveType) {
			params.put("live", "1");
		}
		
		ApiClient.request(ApiConfig.indexUrl, "KUtil.getLiveRoute", HttpMethod.GET, params,
				new ApiClient.Callback() {
					
					@Override
					public void onResult(int statusCode, String content, int invalidFlag, Object attachment) {
						int type = (Integer) attachment;
						if (statusCode == 200) {
							try {
								JSONObject object = new JSONObject(content);
								if (ResponseParser.hasNoCode(object)) {
									JSONObject dataObject = ResponseParser.getResponseData(object);
									if (dataObject == null || !dataObject.has("urls")) {
										return;
									}
									JSONArray routesArray = dataObject.getJSONArray("urls");
									// Example: urls ["a", "b", "c"] become "a|b|c"; an empty array
									// stores an empty string.
									String routs = "";
									for (int i = 0; i < routesArray.length(); i++) {
										routs += routesArray.getString(i);
										if (i != routesArray.length() - 1) {
											routs += "|";
										}
									}
									// Every failure path leaves the field at the empty string set
									// before the request.
									if (type == normalType) {
										normalRoutes = routs;
									} else {
										liveRoutes = routs;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					
				}, 0, type);
	}
}
