package com.quavovo.hsing.sing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.gson.JsonObject;
import com.fenvomex.karaokenow.wxapi.WXEntryActivity;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.SelectFocusFriendActivity;
import com.quavovo.hsing.database.MySongStore;
import com.quavovo.hsing.model.MySong;
import com.quavovo.hsing.ui.recorded.PlaybackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import standin.Backend;

/**
 * J12: a take over a minute long is published (UploadSong) as a work with its text and whole take,
 * and the upload bar's "Hsing friends" sends it to a friend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PublishTest {
	@Test
	public void aPublishedTakeReachesTheFollowersFeed() throws Exception {
		StandIns.start();
		AppHost host = new AppHost();
		host.micFrom(SingRecordTest.VOICE);
		// the catalogue's song of a minute and more, last by plays (works under a minute are not published)
		SingSteps.singSong(host, 6);
		assertTrue(host.waitTop(PlaybackActivity.class, 120000));
		SingSteps.publish(host, "kmusic_activity_publish_tv", "Sung on the road");
		assertEquals(View.VISIBLE, host.find("chorus_upload_rl").getVisibility());
		MySongStore store = MySongStore.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return store.getAllSongs().get(0).isUpLoad == MySong.UPLOADED; } }, 30000));

		// what the app sent: the work with its text and the take, over a minute long (16-bit mono WAV, 44-byte header)
		JsonObject sent = SingSteps.lastWork();
		assertEquals("Long Road", sent.get("name").getAsString());
		assertEquals("Sung on the road", sent.get("desc").getAsString());
		assertEquals(100001, sent.get("uid").getAsInt());
		byte[] audio = Backend.state().file("/files/works/" + sent.get("id").getAsInt() + ".wav").bytes;
		assertTrue((audio.length - 44) / 2 / 44100 >= 60);

		// "Hsing friends", first in the upload bar's share row: the work goes to Bob as a message
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.find("share_layout").isShown(); } }, 10000));
		// "Weixin friends" and "Weixin circle", fifth and sixth: a WeChat chat, then the timeline
		host.tapChild("share_layout", 5);
		assertEquals(2, WXEntryActivity.shareTarget);
		host.tapChild("share_layout", 6);
		assertEquals(1, WXEntryActivity.shareTarget);
		host.tapChild("share_layout", 1);
		assertTrue(host.top() instanceof SelectFocusFriendActivity);
		assertTrue(host.waitText("Bob", 5000));
		host.tapText("Bob");
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return Backend.state().messages().toString().contains("Long Road"); } }, 5000));
	}
}
