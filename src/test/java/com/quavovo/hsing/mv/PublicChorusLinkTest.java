package com.quavovo.hsing.mv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.InviteFriendChorusActivity;
import com.quavovo.hsing.activity.PublicChorusActivity;
import com.quavovo.hsing.activity.notify.NotifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * J11: a push's link naming the public chorus page opens it through NotifyActivity, with its title,
 * and its invite's friend search lists Bob again after a key that matched nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PublicChorusLinkTest {

	@Test
	public void aLinkOpensThePublicChorusPage() {
		StandIns.start();
		final AppHost host = new AppHost();
		host.logIn("912345678", "alice123");
		// the app's own link form (NotificationHelper): <package>://hsing://notify/<JSON>
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getPackageName()
				+ "://hsing://notify/{\"controller\":\"" + PublicChorusActivity.class.getName() + "\",\"property\":{}}"));
		link.setClass(RuntimeEnvironment.getApplication(), NotifyActivity.class);
		host.start(link);
		assertTrue(host.waitTop(PublicChorusActivity.class, 5000));
		assertTrue(AppHost.texts(host.screen()).contains("Public chorus title"));

		// a link whose text holds a bare "%" is read as it stands
		host.back();
		assertFalse(host.top() instanceof PublicChorusActivity);
		Intent percent = new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getPackageName()
				+ "://hsing://notify/{\"controller\":\"" + PublicChorusActivity.class.getName() + "\",\"property\":{\"note\":\"50%\"}}"));
		percent.setClass(RuntimeEnvironment.getApplication(), NotifyActivity.class);
		host.start(percent);
		assertTrue(host.waitTop(PublicChorusActivity.class, 5000));

		// the invite's friend search finds Bob again after a key that matched nothing
		host.tap("public_chorus_next_layout");
		assertTrue(host.waitTop(InviteFriendChorusActivity.class, 5000) && host.waitText("Bob", 5000));
		host.type("invite_chorus_search_et", "Bx");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !AppHost.texts(host.screen()).contains("Bob"); } }, 5000));
		host.type("invite_chorus_search_et", "B");
		assertTrue(host.waitText("Bob", 5000));
	}
}
