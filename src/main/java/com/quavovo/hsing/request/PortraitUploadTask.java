/*
 * Uploads a cropped image from the app image directory and reports the outcome as event 104. The
 * image is either the current user's head photo (upload type 1, the default) or a family picture
 * (upload type 2 with a family id). run shrinks the file in place when needed and sends a POST
 * whose action and file parameter depend on the type. The callback parses the reply on a
 * short-pool thread before posting. run and the callback both take the file name from getFileName,
 * so they refer to the same file.
 */
package com.quavovo.hsing.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.EventBus.EventMessage;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.utils.BitmapUtils;
import com.quavovo.hsing.utils.FileUtils;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.UserInfoManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.ApiClient.HttpMethod;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PortraitUploadTask implements Runnable {
	private int uploadType = 1;
	private EventMessage request;
	private int familyId;
	
	public PortraitUploadTask() {
		request = new EventMessage(104);
	}
	
	public PortraitUploadTask(int uploadType, int familyId) {
		this.uploadType = uploadType;
		this.familyId = familyId;
		request = new EventMessage(104);
	}

	@Override
	public void run() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		File imageFile = new File(FileUtils.getImageDir(), getFileName());
		// compressFileToLimit gets 51200 as its limit; when it returns a different File, that file
		// is copied over the original, so the upload and the later decode read the same path.
		File compressedImage = BitmapUtils.compressFileToLimit(imageFile, 51200);
		if (imageFile != compressedImage) {
			FileUtils.copyFile(compressedImage.getPath(), imageFile.getPath());
		}
		
		String function = "UploadHeadPhoto";
		try {
			// Family uploads use the family.uploadPicture action with fid, type 0 and the file
			// under img; every other type uses UploadHeadPhoto with the file under photo.
			if(uploadType == 2){
				function = "family.uploadPicture";
				params.put("fid", familyId);
				params.put("type", 0);
				params.put("img", imageFile);
			} else {
				params.put("photo", imageFile);
			}
			params.put("action", function);
		} catch (Exception e) {
			e.printStackTrace();
			request.parseError = true;
			EventBus.getInstance().post(request);
			return;
		}
		ApiClient.request(ApiConfig.indexUrl, function, HttpMethod.POST, params,
				new ApiClient.Callback() {
					@Override
					public void onResult(int statusCode, final String content, int invalidFlag,
							Object attachment) {
						ThreadPoolManager.getInstance().executeShort(new Runnable() {
							@Override
							public void run() {
								if (statusCode == 200) {
									String tempContent = new String(content);
									request.success = false;
									UserInfo userInfo = UserInfoManager.getInstance().getCurrentUser();
									try {
										JSONObject responseObject = new JSONObject(tempContent);
										if (responseObject.has("response_data")) {
											String data = responseObject.getString("response_data");
											// A non-empty response_data marks success and, except for
											// family pictures, is saved as the current user's headImg.
											if (!TextUtils.isEmpty(data)) {
												request.success = true;
												if (uploadType != 2) {
													userInfo.headImg = data;
													UserInfoManager.getInstance().saveUserInfo(userInfo);
												}
												String path = new File(FileUtils.getImageDir(), getFileName()).getAbsolutePath();
												// The bitmap handed to the receiver is decoded from
												// the local file that was uploaded, not downloaded
												// from the server.
												Bitmap bitmap = BitmapFactory.decodeFile(path);
												request.data = bitmap;
											}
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
						});
					};
				}, 0, null);
	}
	
	/**
	 * Any type other than 2 falls back to crop_portrait.jpg.
	 */
	public String getFileName() {
		switch (uploadType) {
		case 1:
			return "crop_portrait.jpg";
		case 2:
			return "crop_clan_portrait.jpg";
		default:
			break;
		}
		return "crop_portrait.jpg";
	}
}
