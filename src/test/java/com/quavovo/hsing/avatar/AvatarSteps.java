package com.quavovo.hsing.avatar;

import static org.junit.Assert.assertTrue;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AvatarActivity;

/** The user's part in the avatar tests: reach the avatar screen. */
final class AvatarSteps {
	private AvatarSteps() {}

	/** Logs in as Alice and creates her avatar (female) from the Me tab's "My avatar". */
	static void createAvatar(AppHost host) {
		host.logIn("912345678", "alice123");
		host.tapText("Me");
		host.idle(1000);
		host.tapText("My avatar");
		// No avatar yet: the resources download, then the sex is chosen and the avatar created.
		host.waitShown("choose_sex_female", 10000);
		host.tap("choose_sex_female");
		host.tap("choose_sex_choose");
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitTop(AvatarActivity.class, 10000));
	}
}
