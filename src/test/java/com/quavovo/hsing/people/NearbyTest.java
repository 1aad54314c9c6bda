package com.quavovo.hsing.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.NearbyFriendsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;

/**
 * J15, nearby: at a position in Taipei the list shows Bob, 1 km away, not Chen in Taichung; the
 * user's own position is sent on; opened in Jakarta it lists no one, and back in Taipei Bob again;
 * 1,951 m from Bob his distance reads "2.0km" (the rounded-up tenths carry into the kilometres).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class NearbyTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void nearbyListsUsersNearThePosition() {
		host.locate(25.0340, 121.5640);
		host.logIn("912345678", "alice123");
		People.openFriends(host);
		host.tap("activity_search_friend_nearby");
		assertEquals(NearbyFriendsActivity.class, host.top().getClass());
		assertTrue(host.waitText("Bob", 8000));
		assertFalse(AppHost.texts(host.screen()).contains("Chen"));
		assertEquals(25.0340, Backend.state().account(100001).lat, 1e-6);

		// moved to Jakarta, where no one is near: no one is listed; back in Taipei, Bob again
		host.back();
		host.locate(-6.2, 106.8);
		host.tap("activity_search_friend_nearby");
		assertTrue(host.waitToast("Net is invalid tip", 8000));
		assertFalse(AppHost.texts(host.screen()).contains("Bob"));
		host.back();
		host.locate(25.0340, 121.5640);
		host.tap("activity_search_friend_nearby");
		assertTrue(host.waitText("Bob", 8000));
		host.back();
		host.locate(25.02425, 121.565);
		host.tap("activity_search_friend_nearby");
		assertTrue(host.waitText("2.0km", 8000));
	}
}
