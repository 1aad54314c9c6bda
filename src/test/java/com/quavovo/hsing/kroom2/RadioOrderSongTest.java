package com.quavovo.hsing.kroom2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.widget.CheckBox;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.KRoomWrapperActivity;
import com.quavovo.hsing.agora.AccompanyPlayer;
import com.quavovo.hsing.fragment.LiveFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * The talk room's own song list: Bob, in his room during his live, opens the radio bar's order dialog,
 * adds Blue Sky from its song list (downloaded on the hot page, selected under Downloaded2), and the
 * song, tapped in the dialog, plays: its row shows the singing mark, the play box is unchecked and the
 * accompaniment goes to the voice channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class RadioOrderSongTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void addAndPlayASong() {
		host.logIn("987654321", "bob12345");
		host.tapTab(LiveFragment.class);
		host.tapText("Talk rooms");
		assertTrue(host.waitText("Bob's Talk", 10000));
		host.tapText("Bob's Talk");
		assertTrue(host.waitTop(KRoomWrapperActivity.class, 10000));
		host.tap("0xa");
		host.tap("order_song_add_song");
		assertTrue(host.waitText("Blue Sky", 10000));
		host.tap("song_state_bt", 3);
		assertTrue(host.waitText("Sing", 10000));
		host.tapText("Downloaded2");
		host.tapText("Select");
		assertTrue(host.waitToast("Add song success", 5000));
		host.back();
		assertTrue(AppHost.texts(host.find("order_song_rv")).contains("Blue Sky"));

		host.tapText("Blue Sky");
		assertTrue(host.waitShown("sing_anim_iv", 5000));
		assertTrue(((AnimationDrawable) host.find("sing_anim_iv").getBackground()).isRunning());
		assertFalse(((CheckBox) host.find("order_song_play")).isChecked());
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return AccompanyPlayer.getInstance().getTotalBytes() > 0; } }, 20000));
	}
}
