package com.quavovo.hsing.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import java.util.function.BooleanSupplier;

/**
 * J13: a gift counts on the work it was sent to, though the work page has moved on to the next
 * work when the answer comes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class WorkGiftTest {

	@Test
	public void aGiftCountsOnItsOwnWork() {
		AppHost host = AppHost.withStandIns();
		People.openBlueSky(host);
		host.tap("friends_song_send_gift_tv");
		assertTrue(host.waitSeen("Lollipop", 5000));
		// Blue Sky ends and the page plays the next work under the open gift panel.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !AppHost.texts(host.find("real_tool_bar")).contains("Blue Sky"); } }, 20000));
		String next = AppHost.texts(host.find("friends_song_count_tv"));
		host.tapText("Lollipop");
		host.tap("bottom_layout_send_gift_tv");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return People.work(300002).get("giftCount").getAsInt() == 5; } }, 5000));
		host.idle(1000);
		assertEquals(next, AppHost.texts(host.find("friends_song_count_tv")));
	}
}
