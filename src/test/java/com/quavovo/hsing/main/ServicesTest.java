package com.quavovo.hsing.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.service.HSingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.Backend;
import java.util.function.BooleanSupplier;

/**
 * The app binds HSingService and MediaService when it comes to the foreground; coming back to the
 * foreground on the main screen, it asks for the sign-in status and probes the feed for a new work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ServicesTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void servicesBoundAndMainScreenBackInFrontChecksSignInAndFeed() {
		Activity main = host.logIn("912345678", "alice123");
		HSingService core = HSingApplication.getInstance().getHSingService();
		assertNotNull(core);
		assertNotNull(HSingApplication.getInstance().getMediaService());

		// The user leaves the app from the main screen and comes back to it.
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnStop(main);
		int before = Backend.requests().size();
		instrumentation.callActivityOnRestart(main);
		instrumentation.callActivityOnStart(main);
		instrumentation.callActivityOnResume(main);
		assertTrue(host.waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return requestedSince(before, "action=HasSignIn")
					&& requestedSince(before, "action=GetFocusSongList", "qty=1");
			}
		}, 5000));
	}

	/** True when a request served after the first `from` ones names every part. */
	private static boolean requestedSince(int from, String... parts) {
		List<String> all = Backend.requests();
		outer:
		for (int i = from; i < all.size(); i++) {
			for (String p : parts) if (!all.get(i).contains(p)) continue outer;
			return true;
		}
		return false;
	}
}
