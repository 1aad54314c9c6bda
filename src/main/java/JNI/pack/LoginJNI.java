/*
 * Native bridge for login, logout, property and profile reads, report data, and registration of
 * the device push token.
 */
package JNI.pack;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.quavovo.hsing.utils.AppLogger;

public class LoginJNI {
	/**
	 * 登陆
	 * */
	public static native void login(int logintype, String loginid, String usename, String password, String source,
			int timeOut,String pushon,String imei);

	/**
	 * 登出
	 * */
	public static native void logout();

	public static native String getProperty(String str);

	public static native String getPersonInfo();

	public static native String getReportData();

	private static native void setDeviceToken(String deviceToken);

	/**
	 * Prefixes the token with "android:" before handing it to native code. With a null argument it
	 * asks Firebase Instance ID for the current token asynchronously and registers it in the
	 * completion callback. A failed task is dropped without registering anything or retrying.
	 */
	public static void setDeviceTokenWrapper(String deviceToken) {
		if (deviceToken != null) {
			AppLogger.info("TEST","setDeviceTokenWrapper "+deviceToken);
			setDeviceToken("android:" + deviceToken);
		} else {
			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				@Override
				public void onComplete(Task<InstanceIdResult> task) {
					if (!task.isSuccessful()) {
						return;
					}

					String deviceToken = task.getResult().getToken();
					setDeviceToken("android:" + deviceToken);
					AppLogger.info("TEST","setDeviceTokenWrapper "+deviceToken);
				}
			});
		}
	}
}
