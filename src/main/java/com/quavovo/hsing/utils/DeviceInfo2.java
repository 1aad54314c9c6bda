/*
 * Gathers device identity for the app: the telephony device id, a random UUID kept across runs in
 * a file, and a JSON summary of OS, brand, model, app version and device id.
 */
package com.quavovo.hsing.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quavovo.hsing.HSingApplication;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来获取设备信息
 */
public class DeviceInfo2 {
	private static String deviceUuid;
	/**获取设备号**/
	public static String getDeviceId(Context context) {
	    String deviceId = null;
		// deviceId is always null at this point, so the lookup runs on every call. Without the
		// phone-state permission, the SecurityException is logged and null is returned.
		if (TextUtils.isEmpty(deviceId)) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				// 获取设备号，没有权限时会抛出SecurityException
				deviceId = telephonyManager.getDeviceId();
			} catch (SecurityException e) {
				e.printStackTrace();
			}

		}
		return deviceId;
	}
	/**
	 * 获得用户UUID
	 */
	public static synchronized String getUuid() {
		// Synchronized so concurrent first calls share one UUID. The UUID is cached in memory or
		// else read from uu.x, and a missing or blank file gets a new random UUID written to it.
		if (deviceUuid != null) {
			return deviceUuid;
		}
		File uuFile = new File(FileUtils.getDataDir(),"uu.x");
		if (uuFile.exists()){
			String tmp = FileUtils.readFile(uuFile,false).trim();
			if (!TextUtils.isEmpty(tmp)){
				deviceUuid = tmp;
				return deviceUuid;
			}
		}
		deviceUuid = UUID.randomUUID().toString();
		FileUtils.writeFile(uuFile,deviceUuid,false);
		return deviceUuid;
	}

	public static JSONObject getDeviceInfo(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("system", "Android "+ Build.VERSION.RELEASE );
			jsonObject.put("brand", Build.BRAND);
			jsonObject.put("model", Build.MODEL);
			jsonObject.put("version", AppUtils.getVersionName(HSingApplication.getInstance()));
			// When the device id is null, org.json's put removes the key, so deviceId is left out
			// of the JSON.
			jsonObject.put("deviceId", DeviceInfo2.getDeviceId(HSingApplication.getInstance()));
		}catch (JSONException e){
			e.printStackTrace();
		}
		return jsonObject;
	}
}
