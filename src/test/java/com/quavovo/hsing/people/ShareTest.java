package com.quavovo.hsing.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.fenvomex.karaokenow.wxapi.WXEntryActivity;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import java.util.function.BooleanSupplier;

/**
 * J28: a work shared to Line (on a device that has it) gets Line's share intent with its link and one
 * more share; a Facebook share posted is the app's success, a cancelled one says nothing; WeChat
 * friends and circle go to a chat and to the timeline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ShareTest {
	private AppHost host;

	@Before
	public void setUp() {
		host = AppHost.withStandIns();
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
	}

	@Test
	public void aWorkGoesToLine() {
		People.openBlueSky(host);

		host.tap("friends_song_share_tv");
		assertTrue(host.waitSeen("Line", 3000));
		assertTrue(host.seen().contains("Messenger"));
		People.tapTextInPopup("Line");
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(sent);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("jp.naver.line.android", sent.getPackage());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("300002&channel=ch_line"));
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return People.work(300002).get("sharedCount").getAsInt() == 2; } }, 3000));

		host.tap("friends_song_share_tv");
		People.tapTextInPopup("Facebook");
		host.idle(500);
		host.tap("com_facebook_share_post");
		assertTrue(host.waitToast("Share success", 3000));
		int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
		host.tap("friends_song_share_tv");
		People.tapTextInPopup("Facebook");
		host.idle(500);
		host.tap("com_facebook_share_cancel");
		assertTrue(host.waitTop(FriendsSongActivity.class, 3000));
		assertEquals(toasts, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());

		// WeChat: "Weixin friends" goes to a chat, "Weixin circle" to the timeline
		host.tap("friends_song_share_tv");
		People.tapTextInPopup("Weixin friends");
		assertEquals(2, WXEntryActivity.shareTarget);
		host.tap("friends_song_share_tv");
		People.tapTextInPopup("Weixin circle");
		assertEquals(1, WXEntryActivity.shareTarget);
	}
}
