/*
 * Drives the account session: starting a login, tearing a session down on logout or kick-out,
 * ending the process, and timing DNS lookups for analytics. login stores the credentials on the
 * application object, shows a loading dialog and runs LoginTask, which hands the gateway host to
 * ProtoInterface. Login results come back through LoginEventDispatcher listeners. logout and
 * kickOut share clearSession, which wipes the stored password, posts session events and logs out
 * of ProtoInterface before AccountLoginActivity is opened.
 */
package com.quavovo.hsing.utils;

import JNI.pack.ProtoInterface;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.cwj.hsing.R;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.AccountLoginActivity;
import com.quavovo.hsing.database.DatabaseManager;
import com.quavovo.hsing.database.IMMessageDbHelper;
import com.quavovo.hsing.event.EventBus;
import com.quavovo.hsing.event.IMEventDispatcher;
import com.quavovo.hsing.event.IntPairCallback;
import com.quavovo.hsing.event.LoginEventDispatcher;
import com.quavovo.hsing.request.ThreadPoolManager;
import com.quavovo.hsing.service.MediaService;
import com.quavovo.hsing.utils.http.DownloadManager;
import com.quavovo.hsing.views.LoadingDialog2;
import d.stats.agent.AnalyticsReporter;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionUtils {

	public static void onLoginNotice(final int type, final String phone, final String token) {
	}
	
	public static void logout() {
		// clearSession runs on the short executor, away from the main thread; the playback,
		// download and UI steps in onPostExecute run on the main thread only after it finishes.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				clearSession();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				MediaService service = HSingApplication.getInstance().getMediaService();
				if (service != null) {
					// 停止播放
					service.stopPlayback();
				}
				DownloadManager.getInstance().cancelAll();
				LoadingDialog2.dismiss();
				
				Intent intent = new Intent("com.quavovo.hsing.android.action.LOGOUT");
				HSingApplication.getInstance().sendBroadcast(intent);
				intent = new Intent(HSingApplication.getInstance(), AccountLoginActivity.class);
				ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
				
			};
			
		}.executeOnExecutor(ThreadPoolManager.getInstance().getShortExecutor());
		
	}
	
	private static void clearSession() {
		try {
			// The steps in this try are best-effort: an exception is printed, and the events and
			// ProtoInterface logout below still run.
			new AccountManager2(HSingApplication.getInstance()).clearPassword(HSingApplication.getInstance().getUid());
			IMMessageDbHelper.getInstance(HSingApplication.getInstance()).resetSendingStatus();
			if (AccessToken.getCurrentAccessToken() != null) {
				LoginManager.getInstance().logOut();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		EventBus.EventMessage event = new EventBus.EventMessage(6602);
		event.payloadH = true;
		EventBus.getInstance().post(event);
		
	    EventBus.EventMessage eventMsg = new EventBus.EventMessage(7015);
	    EventBus.getInstance().post(eventMsg);
		NotificationHelper.cancelAllNotifications();
	    ProtoInterface.getInstance().logout();
	    
	    HSingApplication.getInstance().counter = 0;
	    
	    LogoutHelper.clearSession();
	}
	
	private static class DnsResult {
		/**
		 * Set to 1 when the lookup returned an address and to 2 when it threw, timed out or could
		 * not be collected; duration is in milliseconds and ip stays null unless an address was
		 * resolved.
		 */
		private int result;
		private long duration;
		private String ip;
	}
	
	public static String checkDns(final String domain, final int action) {
		// On the main thread the wait below could block for up to 10 seconds, so the method
		// returns null at once and reports nothing.
		if (Thread.currentThread().getName().equals(Looper.getMainLooper().getThread().getName())) {
			return null;
		}
		
		Future<DnsResult> future = ThreadPoolManager.getInstance().getShortExecutor().submit(new Callable<DnsResult>() {
			
			public DnsResult call() {
				DnsResult result = new DnsResult();
				long start = System.currentTimeMillis();
				try {
					InetAddress inetAddress = InetAddress.getByName(domain);
					String ip = inetAddress.getHostAddress();
					result.duration = System.currentTimeMillis() - start;
					result.ip = ip;
					result.result = 1;
					Pattern pattern = Pattern.compile("^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$");
					Matcher matcher = pattern.matcher(ip);
					if (matcher.find()) {
						return result;
					}
				} catch (Exception e) {
					e.printStackTrace();
					result.duration = System.currentTimeMillis() - start;
					result.result = 2; 
				}
				return result;
			}
		});
		
		DnsResult result = null;
		String ip = null;
		try {
			int timeout = 10000;
			// Waits at most 10000 ms. On timeout the report records duration 10000 and result 2
			// while the lookup may still be running on the executor. Other failures report result
			// 2 with duration 0, and the returned ip stays null.
			result = future.get(timeout, TimeUnit.MILLISECONDS);
			ip = result.ip;
		} catch (TimeoutException e) {
			e.printStackTrace();
			result = new DnsResult();
			result.duration = 10 * 1000;
			result.result = 2;
		} catch (Exception e) {
			e.printStackTrace();
			result = new DnsResult();
			result.result = 2;
		}
		
		reportDns(result, domain, action);
		return ip;
	}
	
	private static void reportDns(DnsResult result, String domain, int action) {
		String type = null;
		// Only these action codes are reported; for example action 4 is logged with type "token",
		// and any other code returns without logging.
		switch (action) {
		case 1:
			type = "phonenum";
			break;
		case 4:
			type = "token";
			break;
		case 3:
			type = "facebook";
			break;
		case -1:
			type = "ktv";
			break;
		case -2:
			type = "radio";
			break;
		default:
			return;
		}
		
		try {
			JSONObject json = new JSONObject();
			json.put("result", result.result);
			json.put("duration", result.duration);
			json.put("ip", result.ip);
			json.put("domain", domain);
			json.put("type", type);
			Analytics.reportLog("dns_detect", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static class LoginTask extends AsyncTask<Void, Void, String> {

		private int type;
		private String token;
		private String phone;
		/**
		 * onPreExecute resets this to false and nothing sets it to true, so doInBackground always
		 * sends the login.
		 */
		private boolean loggedIn = false;

		/**
		 * The second argument is stored as token and the third as phone. login passes (phone,
		 * token) and sendLogin passes token then phone, so ProtoInterface.login receives the
		 * caller's phone value before its token value.
		 */
		public LoginTask(int t, String k, String p) {
			this.type = t;
			this.token = k;
			this.phone = p;
			new Handler(Looper.getMainLooper());
		}
	
		private void sendLogin(final String gatewayHost) {
			// With no gateway host, no login is attempted, and failure code 603 goes to the chat
			// dispatcher, to ProtoInterface and to login listeners with 0 as the first value.
			if (gatewayHost == null || TextUtils.isEmpty(gatewayHost)) {
				IMEventDispatcher.getInstance().onChatClosed();
				ProtoInterface.getInstance().onLoginFailed(603);
				LoginEventDispatcher.getInstance().notifyLogin(0, 603);
				return;
			}
			ProtoInterface.getInstance().login(type, gatewayHost, token, phone);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			if (!loggedIn) {
				sendLogin(ApiConfig.gatewayHost);
			}
			return ApiConfig.gatewayHost;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loggedIn = false;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
		}
	}

	public static void exitApp() {
		HSingApplication.getInstance().unbindHSingService();
		HSingApplication.getInstance().stopHSingService();
		DatabaseManager.getInstance(HSingApplication.getInstance()).reset();
		ProtoInterface.getInstance().stopKeepLive();

		Intent intent = new Intent("com.quavovo.hsing.android.action.QUIT");
		HSingApplication.getInstance().sendBroadcast(intent);

		// The kill waits one second on the main looper, which gives receivers of the QUIT
		// broadcast time to run first.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				AnalyticsReporter.onKillProcess(HSingApplication.getInstance());
				Process.killProcess(Process.myPid());
			}
		}, 1000);
	}

	public static void forceExit() {
		HSingApplication.getInstance().unbindHSingService();
		HSingApplication.getInstance().stopHSingService();
		DatabaseManager.getInstance(HSingApplication.getInstance()).reset();
		// LinkageError is caught so a failure to link stopKeepLive cannot keep the process kill
		// below from running.
		try {
			ProtoInterface.getInstance().stopKeepLive();
		} catch (LinkageError e) {
			e.printStackTrace();
		}
		AnalyticsReporter.onKillProcess(HSingApplication.getInstance());
		Process.killProcess(Process.myPid());
	}

	public static void kickOut() {
		// Unlike logout, clearSession runs synchronously on the calling thread, and playback and
		// downloads are not stopped here.
		clearSession();
		Intent intent = new Intent("com.quavovo.hsing.android.action.KICKED");
		HSingApplication.getInstance().sendBroadcast(intent);
		intent = new Intent(HSingApplication.getInstance(), AccountLoginActivity.class);
		intent.putExtra("kicked", true);
		ActivityNavigator.startActivitySafely(HSingApplication.getInstance(), intent);
	}
	
	/**
	 * The form GuideActivity uses for its Facebook sign-in: the same login, with the profile's id
	 * and name as the phone and token values.
	 */
	public static void reportDns(Activity act, IntPairCallback callback, final int type, final String phone, final String token) {
		login(act, callback, type, phone, token);
	}

	/**
	 * Keeps the values of the login in progress on the application object, where
	 * UserInfoManager.saveLoginInfo reads them once the login succeeds.
	 */
	public static void saveCredentials(int type, String account, String password) {
		HSingApplication.getInstance().extra = type;
		HSingApplication.getInstance().userKey = account;
		HSingApplication.getInstance().tokenKey = password;
	}

	// notice: add Activity parameter for adding loading dialog
	public static void login(Activity act, IntPairCallback callback, final int type, final String phone, final String token) {
		onLoginNotice(type, phone, token);
		// The dialog is shown only for an activity that is not finishing; any dialog already up is
		// dismissed first, so only one is shown.
		if (act != null && !act.isFinishing()) {
			LoadingDialog2.dismiss();
			LoadingDialog2.show(act, ResourceManager.getInstance().getString(R.string.wait_a_moment), true);
		}
		if (callback != null) {
			// The callback is added on every call and nothing here removes it.
			LoginEventDispatcher.getInstance().addListener(callback);
		}
		// Sets the same fields as saveCredentials, so the values are on the application object
		// before the login task starts.
		HSingApplication.getInstance().extra = type;
		HSingApplication.getInstance().userKey = phone;
		HSingApplication.getInstance().tokenKey = token;
		LoginTask task = new LoginTask(type, phone, token);
		// AsyncTask.execute must be called on the main thread.
		task.execute();
	}
}
