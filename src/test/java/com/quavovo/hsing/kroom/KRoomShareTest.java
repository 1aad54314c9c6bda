package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.quavovo.hsing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Share from a K room: the room's share sheet hands Line (on a device that has it) the invitation
 * with the room's name, number and link; without Line the app says so; Facebook's Post comes back
 * to the room as a share made, and a share after it links with its own channel only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomShareTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void theRoomGoesToLineAndFacebook() {
		KRoomSteps.enterRoom(host, "Rock Night");

		host.tap("0x5");
		host.tapText("Line");
		assertTrue(host.waitToast("Line uninstalled", 2000));

		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
		host.tap("0x5");
		lineInSheet().performClick(); // no host step after it: the host would take Line's intent as its own
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(sent);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("jp.naver.line.android", sent.getPackage());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Come and sing in the K room Rock Night (room 400002)"));
		assertTrue(text, text.contains("/share_ktv/index.html?rid=400002&uid=100001&channel=ch_line"));

		host.tap("0x5");
		host.tapText("Facebook");
		host.tap("com_facebook_share_post");
		assertTrue(host.waitToast("Share success", 3000));

		// a later share starts from the room's own link: no channel of the Facebook share before it
		host.tap("0x5");
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
		lineInSheet().performClick();
		sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(sent);
		text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("/share_ktv/index.html?rid=400002&uid=100001&channel=ch_line"));
		assertFalse(text, text.contains("ch_facebook"));
	}

	/** The Line entry of the share sheet showing. */
	private static View lineInSheet() {
		View v = AppHost.findText(AppHost.popups().get(0), "Line");
		while (!v.isClickable()) v = (View) v.getParent();
		return v;
	}
}
