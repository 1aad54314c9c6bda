/*
 * Sends the user's edited nickname, sex, region and birthday to the server and reports the result
 * to registered listeners. The local user record is rewritten and saved before the request goes
 * out, and it is not reverted if the request fails. The reply arrives in onResult under request
 * code 1. It counts as a success only for HTTP 200 with a body that passes
 * ResponseParser.hasNoCode and has a true response_data. submitRequest starts a portrait upload
 * task on the long pool when the network is up, otherwise it hides the loading dialog and shows a
 * network tip.
 */
package com.quavovo.hsing.utils;

import com.cwj.hsing.R;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.model.UserInfo;
import com.quavovo.hsing.model.Zone;
import com.quavovo.hsing.request.PortraitUploadTask;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.utils.http.ApiClient;
import com.quavovo.hsing.utils.http.NetworkMonitor;
import com.quavovo.hsing.views.BaseDialog2;
import com.quavovo.hsing.views.LoadingDialog2;
import com.quavovo.hsing.views.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseInfoUpdater implements ApiClient.Callback {
	public interface BaseInfoListener {
		public void onBaseInfoUpdated(boolean success);

	}
	/**
	 * Static and shared by every caller; reset dismisses it and drops the reference.
	 */
	private static BaseDialog2 loadingDialog;
	public static volatile BaseInfoUpdater instance;

	public static void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	public static BaseInfoUpdater getInstance() {
		if (instance == null) {
			synchronized (BaseInfoUpdater.class) {
				if (instance == null) {
					instance = new BaseInfoUpdater();
				}
			}
		}
		return instance;
	}
	public static void reset() {
		dismissLoading();
		loadingDialog = null;
	}
	/**
	 * addListener keeps nulls and duplicates out; listeners stay until removeListener is called.
	 */
	public ArrayList<BaseInfoListener> listeners = new ArrayList<BaseInfoListener>();

	private BaseInfoUpdater() {

	}

	public void addListener(BaseInfoListener l) {
		if (l != null && !listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void submitRequest() {
		if (NetworkMonitor.isNetworkConnected()) {
			ThreadPoolManager.getInstance().executeLong(new PortraitUploadTask());
		}
		else {
			LoadingDialog2.hide();
			ToastUtils.showTextRes(HSingApplication.getInstance(), R.string.net_is_invalid_tip);
		}
	}

	public void updateBaseInfo(String nick, int sex, Zone zone, Country country, String birthday) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("uid", HSingApplication.getInstance().getUid());
		params.put("token", HSingApplication.getInstance().getToken());
		params.put("action", "UpdateBaseInfo");
		params.put("nick", nick);
		params.put("sex", sex);
		// On the gosing app, country must be non-null and its code is sent as countryZone.
		// Elsewhere zone must be non-null and its id is sent as zone.
		if (ApiConfig.appName.equals("gosing")) {
			params.put("countryZone", country.code);
		}
		else {
			params.put("zone", zone.id);
		}
		params.put("birthday", birthday);

		UserInfo userInfo = UserInfoManager.getInstance().getCurrentUser();
		userInfo.nick = nick;
		userInfo.sex = sex;
		if (ApiConfig.appName.equals("gosing")) {
			userInfo.zone = country.name;
		}
		else {
			userInfo.zone = zone.name;
		}

		userInfo.birthday = birthday;
		UserInfoManager.getInstance().saveUserInfo(userInfo);
		// Request code 1 routes the reply to the only branch in onResult.
		ApiClient.request(ApiConfig.indexUrl, "UpdateBaseInfo", ApiClient.HttpMethod.GET, params, this, 1, null);
	}

	public void removeListener(BaseInfoListener l) {
		listeners.remove(l);
	}

	@Override
	public void onResult(int resultCode, String response, int requestCode, Object subObject) {
		if (requestCode == 1) {
			boolean success = false;
			if (resultCode == 200) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (ResponseParser.hasNoCode(jsonObject) && jsonObject.has("response_data")) {
						// Throws JSONException if response_data is not a boolean; the catch then
						// leaves success false.
						success = jsonObject.getBoolean("response_data");
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Listeners are called on failure too, with false.
			for (BaseInfoListener l : listeners) {
				l.onBaseInfoUpdated(success);
			}
		}
	}
}
