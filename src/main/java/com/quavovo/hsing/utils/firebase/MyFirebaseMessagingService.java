/*
 * Turns incoming Firebase data messages into local push notifications and uploads refreshed device
 * tokens. A data message supplies title and body directly, plus an optional JSON string under
 * "data" from which the "android" object, "id" and "image" are read. The last logged-in uid is
 * restored from preferences before the notification is shown and a push log is reported. A relogin
 * starts only for messages without a data field while pendingCount is nonzero.
 */
package com.quavovo.hsing.utils.firebase;

import JNI.pack.LoginJNI;
import JNI.pack.ProtoInterface;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.utils.Analytics;
import com.quavovo.hsing.utils.NotificationHelper;
import com.quavovo.hsing.utils.AppPrefs;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("TEST", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        // Notification-only messages skip this block and are only logged below.
        if (data.size() > 0) {
            Log.i("TEST", "Message data payload: " + remoteMessage.getData());

            String title = data.get("title");
            String body = data.get("body");
            String payload = data.get("data");
            String img = "";
            String chinaKey = "";
            String globalKey = "";

            // With no "data" key, or with JSON that fails to parse, img, chinaKey and globalKey
            // stay empty; optString also yields "" for a missing "id" or "image".
            if (payload != null) {
                try {
                    JSONObject jsonObject = new JSONObject(payload);
                    JSONObject android = jsonObject.optJSONObject("android");
                    if (android != null) {
                        // The whole nested object is passed on as a re-serialized JSON string; it
                        // stays "" when "android" is absent or not an object.
                        chinaKey = android.toString();
                    }
                    globalKey=jsonObject.optString("id");
                    img=jsonObject.optString("image");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            int last_uid = AppPrefs.getInstance().getInt("latest_logined_uid", 0);
            // Zero means no uid is stored, so the application uid is left unchanged and 0 is
            // passed to the notification and the report.
            if (last_uid != 0) {
                HSingApplication.getInstance().setUid(last_uid);
                NotificationHelper.updateStateOnChange(false);
            }
            NotificationHelper.showPushNotification(img, title, body, body, chinaKey, last_uid, globalKey, "", "");
            Analytics.reportPushLog(last_uid, globalKey, 1);

            // 没有data字段时尝试重登
            if (TextUtils.isEmpty(payload) && HSingApplication.pendingCount != 0) {
                ProtoInterface.getInstance().relogin();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.i("TEST", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i("TEST", "onNewToken token: " + token);
        // 已登录时才上传token
        if (ProtoInterface.getInstance().isLogined()) {
            // Without a login, this method only logs the token.
            LoginJNI.setDeviceTokenWrapper(token);
        }
    }
}
