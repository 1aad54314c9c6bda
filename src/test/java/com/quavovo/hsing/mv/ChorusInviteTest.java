package com.quavovo.hsing.mv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;


import com.google.gson.JsonObject;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.InviteFriendChorusActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.ui.recorded.PlaybackActivity;
import com.quavovo.hsing.ui.recorded.UploadMVFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;

import java.io.File;

/**
 * J11, inviting friends to a chorus: Alice sings her part of "Long Road" (64 s, in real time), and
 * on the publish screen picks Bob among her friends; once the launched chorus is published, the
 * invite reaches Bob over the protocol link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ChorusInviteTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
		host.micFrom(new File("stubs/test/standin/files/sing/voice.wav"));
	}

	@Test
	public void invitedFriendGetsTheChorus() {
		host.logIn("912345678", "alice123");
		host.openLyricScreen("song_state_bt", 6);
		host.tap("activity_lyric_mark_chrous");
		host.idle(500);
		host.tap("item_lyric_mark_tv", 3);
		host.tap("activity_lyric_mark_mark_mine_btn");
		host.tap("activity_lyric_mark_start_recording_btn");
		assertTrue(host.waitFor(() -> host.top() instanceof PlaybackActivity, 120000));
		host.tap("kmusic_activity_publish_tv");
		assertTrue(host.waitFor(() -> host.top() instanceof UploadMVFileActivity, 60000));

		// the friends to invite: those she follows who follow her
		host.tap("public_chorus_next_layout");
		assertTrue(host.waitFor(() -> host.top() instanceof InviteFriendChorusActivity && host.top().findViewById(com.cwj.hsing.R.id.invite_chorus_item_layout) != null, 5000));
		host.tapText("Bob");
		host.tap("invite_chorus_sure_btn");
		assertTrue(host.waitFor(() -> host.top() instanceof UploadMVFileActivity, 5000));
		host.type("share_song_edit", "Sing with me");
		shadowOf(host.top()).clickMenuItem(com.cwj.hsing.R.id.share_id);
		assertTrue(host.waitFor(() -> host.top() instanceof MainActivity, 5000));
		assertTrue(host.waitFor(() -> invite() != null, 60000));
		JsonObject invite = invite();
		assertEquals(100001, invite.get("from").getAsInt());
		assertTrue(invite.toString(), invite.get("body").getAsString().endsWith("Long Road"));
	}

	/** The chorus invite sent to Bob (type 50, a public audio chorus), or null. */
	private JsonObject invite() {
		for (JsonObject m : Backend.state().messages()) {
			if (m.has("to") && m.get("to").getAsInt() == 100002 && m.get("type").getAsInt() == 50) return m;
		}
		return null;
	}
}
