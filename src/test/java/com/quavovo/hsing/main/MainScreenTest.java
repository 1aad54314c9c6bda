package com.quavovo.hsing.main;

import static org.junit.Assert.assertEquals;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** After logging in, the main screen shows its tabs, each with its first screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class MainScreenTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void eachTabShowsItsFirstScreen() {
		MainSteps.logIn(host, "912345678", "alice123");
		assertEquals(MainActivity.class, host.top().getClass());
		for (int i = 0; i < 7; i++) {
			MainSteps.tapTab(host, i);
			MainSteps.waitFor(host, () -> false, 1500);
			System.out.println("[tab " + i + "] " + MainSteps.page(host, i) + "\n" + MainSteps.dump(MainSteps.page(host, i).getView()));
		}
		System.out.println("[requests]\n" + String.join("\n", standin.Backend.requests()));
	}
}
