package com.quavovo.hsing.kroomplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;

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
 * adds Blue Sky and Cinta Pertama from its song list (downloaded on the hot page, selected under
 * Downloaded2), and Blue Sky, tapped in the dialog, plays: its row shows the singing mark, the play box
 * is unchecked, the accompaniment goes to the voice channel and the room's countdown runs; when it
 * ends the list moves on to Cinta Pertama by itself.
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
		host.tap("song_state_bt", 1);
		assertTrue(host.waitTextIn("song_state_bt", "Sing", 10000));
		host.tapText("Downloaded2");
		host.tapText("Select", 2);
		host.tapText("Select");
		assertTrue(host.waitToast("Add song success", 5000));
		host.back();
		assertTrue(AppHost.texts(host.find("order_song_rv")).contains("Blue Sky"));

		host.tapText("Blue Sky");
		assertTrue(host.waitShown("sing_anim_iv", 5000));
		assertTrue(((AnimationDrawable) host.find("sing_anim_iv").getBackground()).isRunning());
		assertFalse(((CheckBox) host.find("order_song_play")).isChecked());
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return AccompanyPlayer.getInstance().getTotalBytes() > 0; } }, 20000));
		assertTrue(host.waitTextIn("kroom_time", "00:0", 20000));
		final RecyclerView list = (RecyclerView) host.find("order_song_rv");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return list.getChildAt(1).findViewById(R.id.sing_anim_iv).isShown(); } }, 60000));
	}
}
