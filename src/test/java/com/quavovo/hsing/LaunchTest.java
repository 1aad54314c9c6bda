package com.quavovo.hsing;

import static org.junit.Assert.assertEquals;

import com.quavovo.hsing.activity.GuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: StartActivity routes by the stored version and the saved account. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void firstRunOpensTheGuide() {
		host.startApp();
		assertEquals(GuideActivity.class, host.top().getClass());
	}
}
