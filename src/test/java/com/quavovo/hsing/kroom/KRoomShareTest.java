package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.KRoomWrapperActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Share from a K room: the room's share sheet hands Line (on a device that has it) the invitation
 * with the room's name, number and link; without Line the app says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomShareTest {
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void theRoomGoesToLine() {
		KRoomSteps.openLive(host, "912345678", "alice123");
		host.tapText("Rock Night");
		assertTrue(host.waitFor(() -> host.top() instanceof KRoomWrapperActivity, 5000));

		host.tap("kroom_share_tv");
		host.tapText("Line");
		assertTrue(host.waitFor(() -> KRoomSteps.toasts().contains("Line uninstalled"), 2000));

		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
		host.tap("kroom_share_tv");
		lineInSheet().performClick(); // no host step after it: the host would take Line's intent as its own
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(sent);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("jp.naver.line.android", sent.getPackage());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Come and sing in the K room Rock Night (room 400002)"));
		assertTrue(text, text.contains("/share_ktv/index.html?rid=400002&uid=100001&channel=ch_line"));
	}

	/** The Line entry of the share sheet showing. */
	private static View lineInSheet() {
		List<View> sheets = AppHost.popups();
		List<View> found = new ArrayList<>();
		collect(sheets.get(0), found);
		View v = found.get(0);
		while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		return v;
	}

	private static void collect(View v, List<View> out) {
		if (v instanceof TextView && "Line".contentEquals(((TextView) v).getText())) out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
