package com.quavovo.hsing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.mvp.RecomFocusAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.Backend;

/**
 * The sign-up's follow recommendations (RecomFocusAct, opened over the main screen for a new user):
 * every recommended singer starts selected, a tap unselects one, and Start follows the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendedFollowsTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void startFollowsTheSelectedSingers() {
		host.startApp();
		host.tap("fb_btn");
		host.type("com_facebook_login_name", "Lily Ho");
		host.tap("com_facebook_login_continue");
		Steps.waitForScreen(host, MainActivity.class);

		host.start(new Intent(RuntimeEnvironment.getApplication(), RecomFocusAct.class));
		ListView list = (ListView) host.find("listview");
		Steps.waitFor(host, "the recommended singers", () -> list.getChildCount() > 2);
		View firstSinger = null;
		for (int i = 0; i < list.getChildCount() && firstSinger == null; i++) {
			firstSinger = list.getChildAt(i).findViewById(R.id.item_recom_focus_rlayout);
		}
		int skipped = (Integer) firstSinger.getTag();
		int skippedUid = ((com.quavovo.hsing.model.RecomFocusItem) list.getAdapter().getItem(skipped)).mUid;
		firstSinger.performClick();
		host.tap("start_main_tv");

		int me = HSingApplication.getInstance().getUid();
		Steps.waitFor(host, "the follows", () -> !Backend.state().focusList(me).isEmpty());
		List<Integer> followed = Backend.state().focusList(me);
		assertTrue(!followed.contains(skippedUid));
		for (standin.Account a : Backend.state().accounts()) {
			if (a.talent && a.uid != skippedUid) assertTrue(a.nick, followed.contains(a.uid));
		}
		assertEquals(MainActivity.class, host.top().getClass());
	}
}
