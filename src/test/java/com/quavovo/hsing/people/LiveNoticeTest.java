package com.quavovo.hsing.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.LiveNoticeActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import java.util.function.BooleanSupplier;

/**
 * J15, live notices (the Live tab's menu): a followed user's notice, switched off, stays off on the
 * next visit; a row opens his page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class LiveNoticeTest {
	private final AppHost host = AppHost.withStandIns();

	@Test
	public void aFollowedUsersLiveNoticeIsSwitchedOff() {
		host.logIn("912345678", "alice123");
		host.tapText("Live");
		host.idle(1500);
		host.tap("menu_in_show");
		assertEquals(LiveNoticeActivity.class, host.top().getClass());
		assertTrue(host.waitText("Bob", 5000));
		assertTrue(((CompoundButton) host.find("switch_btn")).isChecked());

		host.find("switch_btn").performClick(); // the switch toggles; its row is not tapped
		host.idle(0);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return People.sent("KTV.SwitchAnchorTips") == 1; } }, 5000));
		host.idle(1500);
		host.top().onBackPressed(); // (the main screen's sign-in dialog stays under this page)
		host.idle(0);
		host.tap("menu_in_show");
		assertTrue(host.waitText("Bob", 5000));
		host.idle(500);
		assertTrue(!((CompoundButton) host.find("switch_btn")).isChecked());

		host.tap("click_rl");
		assertEquals(UserSpaceActivity.class, host.top().getClass());
	}
}
