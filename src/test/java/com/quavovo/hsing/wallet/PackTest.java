package com.quavovo.hsing.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.MyPackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Backend;

/**
 * The backpack from the Me tab lists the account's free gifts for works, with the number held; a
 * load that fails offers to try again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PackTest {
	@Test
	public void theBackpackListsTheGiftsHeld() {
		StandIns.start();
		AppHost host = new AppHost();
		WalletSteps.openMe(host, "912345678", "alice123");
		host.tap("fragment_me_pack");
		assertEquals(MyPackActivity.class, host.top().getClass());
		assertTrue(host.waitText("Lollipop", 5000));
		String shown = AppHost.texts(host.screen());
		assertTrue(shown, shown.contains(" x3 ") && !shown.contains("Microphone"));

		host.back();
		// The backend out of reach: the page offers its retry, a failed retry offers it again.
		Backend.stop();
		host.tap("fragment_me_pack");
		assertTrue(host.waitText("Load fail", 10000));
		host.tapText("Load fail");
		assertTrue(host.waitText("Load fail", 10000));
		Backend.start(RuntimeEnvironment.getApplication().getString(R.string.real_domain));
		host.tapText("Load fail");
		assertTrue(host.waitText("Lollipop", 10000));
	}
}
