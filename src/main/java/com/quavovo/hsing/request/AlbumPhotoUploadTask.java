/*
 * Uploads the cropped album photo from the app image directory and, on success, records it locally
 * and announces it as event 107. upload builds a POST with the user's uid and token as strings
 * plus the file. The callback moves parsing onto the short thread pool, where the url and id in
 * response_data become a Photo that is inserted through PhotoAlbumDao before the event is posted.
 */
package com.quavovo.hsing.request;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.PhotoAlbumDao;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.Photo;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.ApiClient.HttpMethod;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumPhotoUploadTask {
	private EventMessage request = new EventMessage(107);
	public void upload() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "UploadAlbumPhoto");
		params.put("uid", "" + HSingApplication.getInstance().getUid());
		params.put("token", "" + HSingApplication.getInstance().getToken());
		// The file name is fixed, so crop_photo.jpg must already be in this directory when upload
		// is called.
		File imageFile = new File(FileUtils.getImageDir(), "crop_photo.jpg");
		try {
			params.put("photo", imageFile);
		} catch (Exception e) {
			e.printStackTrace();
			request.parseError = true;
			EventBus.getInstance().post(request);
			return;
		}
		ApiClient.request(ApiConfig.indexUrl, "UploadAlbumPhoto", HttpMethod.POST, params,
				new ApiClient.Callback() {
					@Override
					public void onResult(int statusCode, final String content, int invalidFlag,
							Object attachment) {
						// Parsing and the database insert run on a short-pool thread, not on the
						// thread that delivered the callback.
						ThreadPoolManager.getInstance().executeShort(new Runnable() {
							@Override
							public void run() {
								if (statusCode == 200) {
									request.success = false;
									try {
										JSONObject responseObject = new JSONObject(content);
										responseObject = responseObject.getJSONObject("response_data");
										String url = responseObject.getString("url");
										int photoId = responseObject.getInt("id");
										Photo photo = new Photo();
										photo.id = photoId;
										photo.path = url;
										photo.uid = HSingApplication.getInstance().getUid();
										photo.delete_at = 0;
										// The creation time is the local clock in milliseconds
										// when the reply is parsed, not a server value.
										photo.create_at = System.currentTimeMillis();
										request.success = true;
										request.data = photo;
										PhotoAlbumDao.getInstance(HSingApplication.getInstance()).insertPhoto(photo);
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
					};
				}, 0, null);
	}
}
