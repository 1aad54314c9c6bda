package com.quavovo.hsing.msg;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class ScratchTest {
	@Test
	public void explore() {
		StandIns.start();
		AppHost host = new AppHost();
		host.logIn("912345678", "alice123");
		host.tap("fragment_me_focus_ll");
		host.idle(3000);
		StringBuilder sb = new StringBuilder();
		AppHost.dump(host.screen(), 0, sb);
		System.out.println("SCREEN1 " + host.top() + "\n" + sb);
	}
}
