package com.quavovo.hsing.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.SessionClanActivity;

import JNI.pack.ProtoInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;

/**
 * Bob speaks in his clan's chat (Taipei Singers, the app's group send); Chen, the other member,
 * logged in next, finds the line under the clan session of his inbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ClanChatTest {

	@Test
	public void aClanLineReachesTheOtherMember() {
		StandIns.start();
		AppHost host = new AppHost();
		host.logIn("987654321", "bob12345");
		ProtoInterface.getInstance().getConfig().sendTextMessage(0, 600001, 0, 35, "Practice at seven tonight",
				0L, "Bob", "", new JSONObject());
		MsgSteps.until(host, () -> !Backend.state().messages().isEmpty());
		assertEquals(600001, Backend.state().messages().get(0).get("group").getAsInt());

		MsgSteps.switchTo(host, "933111222", "chen2024");
		MsgSteps.openMessages(host);
		MsgSteps.untilShown(host, "Practice at seven tonight");
		host.tapText("Practice at seven tonight");
		assertEquals(SessionClanActivity.class, host.top().getClass());
		MsgSteps.untilShown(host, "Practice at seven tonight");
		assertTrue(AppHost.texts(host.screen()).contains("Taipei Singers"));
	}
}
