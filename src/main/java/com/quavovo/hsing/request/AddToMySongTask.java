/*
 * Sends one request that adds song songId to the current user's songs with a description and
 * privacy value, and reports the outcome as an event with code 230. The constructor prepares the
 * message with success false and extra 0, and submit sends a GET with the application's uid and
 * token. onResult fills the same message from the server's response_status object and posts it on
 * the event bus.
 */
package com.quavovo.hsing.request;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.ApiClient.HttpMethod;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToMySongTask implements ApiClient.Callback {
	private int songId;
	private String description;
	private int privacy;
	private EventMessage request;
	public AddToMySongTask(int songId, String description, int privacy) {
		this.songId = songId;
		this.description = description;
		this.privacy = privacy;
		// extra starts at 0, so a reply whose status carries no code still reads as 0 to the
		// receiver.
		request = new EventMessage(230);
		request.success = false;
		request.extra = 0;
	}
	@Override
	public void onResult(int statusCode, String content, int invalidFlag,
			Object attachment) {
		// Any other result than a 200 with invalidFlag 1 is posted as a network failure.
		if (200 == statusCode && 1 == invalidFlag) {
			request.success = false;
			try {
				JSONObject jsonObject=new JSONObject(content);
				JSONObject joStatusObject = jsonObject.getJSONObject("response_status");
				// success only means that response_status was present: a server rejection still
				// arrives with success true, its code in extra and its text in errorMessage.
				request.success = true;
				if (joStatusObject.has("code")) {
					int code = joStatusObject.getInt("code");
					System.out.println("code:"+code);
					request.extra = code;
				}
				if (joStatusObject.has("error")) {
					String errorMsg = joStatusObject.getString("error");
					request.errorMessage = errorMsg;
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
	
	public void submit(){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "AddToMySong");
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("sid", songId);
		params.put("desc", description);
		params.put("privacy", privacy);
		ApiClient.request(ApiConfig.indexUrl, "AddToMySong", HttpMethod.GET,
				params, this, 1, null);
	}
}
