/*
 * Drives the app from login to an activity's web page and through its share menu to LINE,
 * asserting the page, the title and the intent sent. A package named for LINE is installed in
 * Robolectric's package manager first, and Alice logs in. The second bottom tab leads to the
 * "Activity" entry, then its list row to ActivityWebActivity. Its URL and toolbar title are
 * checked before the share menu item opens a popup whose "Line" item fires the send.
 */
package com.quavovo.hsing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.ActivityActivity;
import com.quavovo.hsing.activity.ActivityWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;
import java.util.function.BooleanSupplier;

/**
 * An activity's page opens under its name; sharing it to LINE hands LINE its text and link, marked
 * with the sharer and the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class WebShareTest {

	/**
	 * One test covers the whole path, because each screen is reached only by acting on the one
	 * before it.
	 */
	@Test
	public void anActivityPageSharesItsLink() throws Exception {
		StandIns.start();
		AppHost host = new AppHost();
		// the device has LINE
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		// The shadow package manager only knows packages added like this, so looking up LINE's
		// package name fails without this step.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
		host.logIn("912345678", "alice123");

		((ViewGroup) host.find("main_bottom_tab").findViewById(R.id.tab_layout_id)).getChildAt(1).performClick();
		host.idle(100);
		// findText returns null until a view with that text is laid out, so the loop waits up to
		// 15 s for the recommend list to load.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return AppHost.findText(host.find("fragment_new_recommend_recycler_view"), "Activity") != null; } }, 15000));
		// The click helper climbs from the matched text view to the nearest ancestor with a
		// listener, which may be the list item rather than the text itself.
		click(AppHost.findText(host.find("fragment_new_recommend_recycler_view"), "Activity"));
		host.idle(0);
		Steps.waitForScreen(host, ActivityActivity.class);
		assertTrue(host.waitText("Summer Duet Contest", 15000));
		ListView list = (ListView) host.find("activity_activity_lv");
		View row = AppHost.findText(list, "Summer Duet Contest");
		while (row.getParent() != list) row = (View) row.getParent();
		// The loop above climbs to the list's direct child, because getPositionForView and
		// performItemClick need the row, not a view nested inside it.
		list.performItemClick(row, list.getPositionForView(row), 0);
		host.idle(0);
		ActivityWebActivity page = Steps.waitForScreen(host, ActivityWebActivity.class);

		Web web = Web.load(host);
		assertEquals("http://act." + Backend.domain() + "/html/activity/index.html?aid=501", web.url);
		assertEquals("Summer Duet Contest", ((TextView) host.find("toolbar_title")).getText().toString());

		// The options-menu item is clicked through the activity's shadow, without opening the
		// overflow menu.
		shadowOf(page).clickMenuItem(R.id.menu_share);
		host.idle(100);
		// The share sheet is a PopupWindow, so the application shadow's most recent popup is the
		// one just opened.
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		View lineItem = AppHost.findText(share.getContentView(), "Line");
		// On failure the message lists every text in the popup, showing which items were offered
		// instead of "Line".
		assertNotNull(AppHost.texts(share.getContentView()), lineItem);
		click(lineItem);
		// getNextStartedActivity takes the oldest intent the application started that has not yet
		// been read, here the one fired by the "Line" item.
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("jp.naver.line.android", sent.getPackage());
		// The shared text ends with the page link carrying inviter=100001 and via=line, marking
		// the sharer and the channel.
		assertEquals("Join the Summer Duet Contest\nSing a duet with me\nhttp://act." + Backend.domain()
				+ "/html/activity/index.html?aid=501&inviter=100001&via=line", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The nearest view holding v that takes a tap. */
	private static void click(View v) {
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
		// When no ancestor has a listener, the loop stops at the root, whose parent is not a View,
		// and the tap goes there.
		v.performClick();
	}
}
