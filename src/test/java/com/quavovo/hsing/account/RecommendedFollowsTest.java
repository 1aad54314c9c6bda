package com.quavovo.hsing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.mvp.RecomFocusAct;
import com.quavovo.hsing.activity.notify.NotifyActivity;
import com.quavovo.hsing.model.RecomFocusItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Backend;

/**
 * The sign-up's follow recommendations (RecomFocusAct, opened over the main screen for a new user,
 * here through NotifyActivity): every recommended singer starts selected, a tap unselects one, and Start follows the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendedFollowsTest {

	@Test
	public void startFollowsTheSelectedSingers() {
		AppHost host = AppHost.withStandIns();
		host.startApp();
		Steps.facebookLogIn(host, "Lily Ho");

		// only the gosing flavour opens it after sign-up: here the app's by-name opener does
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("hsing://notify/{\"controller\":\"" + RecomFocusAct.class.getName() + "\",\"property\":{}}"))
				.setClass(RuntimeEnvironment.getApplication(), NotifyActivity.class));
		Steps.waitForScreen(host, RecomFocusAct.class);
		ListView list = (ListView) host.find("listview");
		// The rows fill in asynchronously, so the search below only starts once the list holds
		// more than two children.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return list.getChildCount() > 2; } }, 15000));
		View firstSinger = null;
		// Only rows that contain item_recom_focus_rlayout are singers; the loop stops at the first
		// such row, and other rows give null.
		for (int i = 0; i < list.getChildCount() && firstSinger == null; i++) firstSinger = list.getChildAt(i).findViewById(R.id.item_recom_focus_rlayout);
		// The clickable layout's tag holds its adapter position, so the item at that position
		// gives the uid of the singer the tap unselects.
		int skippedUid = ((RecomFocusItem) list.getAdapter().getItem((Integer) firstSinger.getTag())).mUid;
		firstSinger.performClick();
		host.tap("start_main_tv");

		int me = HSingApplication.getInstance().getUid();
		// Start sends the follows off the test thread, so this polls until the list is non-empty
		// before reading it.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !Backend.state().focusList(me).isEmpty(); } }, 15000));
		List<Integer> followed = Backend.state().focusList(me);
		assertFalse(followed.contains(skippedUid));
		for (standin.Account a : Backend.state().accounts()) {
			// Each talent account other than the skipped one must be followed; its nick labels the
			// failure.
			if (a.talent && a.uid != skippedUid) assertTrue(a.nick, followed.contains(a.uid));
		}
		assertEquals(MainActivity.class, host.top().getClass());
	}
}
