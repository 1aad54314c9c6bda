package com.quavovo.hsing.msg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import com.cwj.hsing.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.PrivateChatActivity;
import com.quavovo.hsing.activity.SettingMsgActivity;
import com.quavovo.hsing.utils.firebase.MyFirebaseMessagingService;

import JNI.pack.ProtoServer;

import standin.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import java.util.function.BooleanSupplier;

/**
 * The push token reaches the protocol link; a push's notification and a GeTui payload each open the
 * screen they name through NotifyActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PushTest {

	@Test
	public void aPushOpensTheScreenItNames() throws Exception {
		StandIns.start();
		AppHost host = new AppHost();
		host.logIn("912345678", "alice123");
		// Polls the protocol server until it holds a device token with the FCM prefix; the null
		// test comes first because the field stays null until a token is sent.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return ProtoServer.current().deviceToken != null && ProtoServer.current().deviceToken.startsWith("android:fcm-"); } }, 30000));

		Context app = RuntimeEnvironment.getApplication();
		Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
		// setClass sends the intent to the app's own service class instead of leaving the action
		// to be resolved.
		push.setClass(app, MyFirebaseMessagingService.class);
		push.putExtra("from", "hsing-push");
		push.putExtra("title", "Message settings");
		push.putExtra("body", "Choose which notices you get");
		// The "data" extra is JSON whose android.controller holds the full class name of the
		// screen to open, with an empty property object.
		push.putExtra("data", "{\"id\":\"push-1\",\"android\":{\"controller\":\"" + SettingMsgActivity.class.getName() + "\",\"property\":{}}}");
		app.startService(push);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !shadowOf(nm).getAllNotifications().isEmpty(); } }, 5000));
		Notification shown = null;
		// Other notifications may be posted too, so the one with the matching title is picked; the
		// last match wins.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if ("Message settings".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) shown = n;
		}
		assertNotNull(shown);
		// Sending the content intent is what a tap on the notification does.
		shown.contentIntent.send();
		assertTrue(host.waitTop(SettingMsgActivity.class, 5000));

		// the screen it opened: switching comment notices off is kept by the server
		Switch comments = (Switch) host.top().findViewById(R.id.activity_setting_msg_type_comment_layout).findViewById(R.id.include_setting_switch_btn);
		// The switch starts checked, so the click below turns comment notices off.
		assertTrue(comments.isChecked());
		comments.performClick();
		// Alice's account is 100001; the test waits for the bit with value 2 to be set in its
		// msgFlags.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return (Backend.state().account(100001).msgFlags & 2) == 2; } }, 15000));

		// a GeTui payload opens a chat with the user it names
		Intent payload = new Intent("action_get_payload");
		// The extra_data here has no "android" wrapper, and its property passes the chat partner's
		// uid and nick.
		payload.putExtra("extra_data", "{\"controller\":\"" + PrivateChatActivity.class.getName() + "\",\"property\":{\"opposite_uid\":\"100002\",\"opposite_nick\":\"Bob\"}}");
		app.sendBroadcast(payload);
		assertTrue(host.waitTop(PrivateChatActivity.class, 5000));
		// The nick showing proves the property values reached the chat screen.
		assertTrue(host.waitText("Bob", 15000));
	}
}
