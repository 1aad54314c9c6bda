package com.quavovo.hsing.main;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AccountLoginActivity;
import com.quavovo.hsing.activity.HotMusicActivity;
import com.quavovo.hsing.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * On a phone of 360 by 740 dp, a user walks by touch from the first screen to the main screen's tabs
 * and the song library: each control touched shows, has a size, lies inside its window and takes a
 * touch at its centre sent to its window (a view over it would take it); so do the other controls
 * with an id outside lists on each screen reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class ScreenWalkTest {
	private static final long WAIT = 15000;
	private final AppHost host = AppHost.withStandIns();
	private Bitmap frame;

	@Test
	public void eachControlOnTheWayInTakesATouch() {
		host.launch();
		touch("confirm_dialog_positive", null, "the guide", shown("activity_guide_login_btn"));
		touch("activity_guide_login_btn", null, "the login screen", top(AccountLoginActivity.class));
		touch("country_and_zone_rlayout", null, "the country list", onScreen("Taiwan"));
		touch(null, "Taiwan", "the login screen", top(AccountLoginActivity.class));
		touch("activity_account_login_phone_number", null, "the phone field's focus", focused("activity_account_login_phone_number"));
		host.type("activity_account_login_phone_number", "912345678");
		touch("activity_account_login_password", null, "the password field's focus", focused("activity_account_login_password"));
		host.type("activity_account_login_password", "alice123");
		touch("activity_account_login_btn_login", null, "the main screen", top(MainActivity.class));
		String[][] tabs = {{"Recommend", "Alice's Ballads"}, {"Live", "Rock Night"}, {"Rank", "Cinta Pertama"}, {"Messages", "Duet season starts today"}, {"Me", "ID: 100001"}, {"Home", "Blue Sky"}};
		for (String[] tab : tabs) touch("main_bottom_tab", tab[0], "the " + tab[0] + " tab showing " + tab[1], onScreen(tab[1]));
		touch("main_sing_btn", null, "the song library", top(HotMusicActivity.class));
		host.back();
		assertTrue("back from the song library to the main screen", host.waitTop(MainActivity.class, WAIT));
	}

	/**
	 * Touches a control as a finger does, then waits for what it opens: the view of an id, or the
	 * view showing a text (within the view of the id when both are given), on the top popup or screen.
	 */
	private void touch(final String id, final String text, String opens, BooleanSupplier opened) {
		final String name = (id == null ? "" : "#" + id) + (text == null ? "" : " \"" + text + "\"");
		final View[] found = {null};
		host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return (found[0] = find(id, text)) != null; } }, WAIT);
		View v = found[0];
		assertTrue(name + " is not on " + host.top(), v != null);
		View root = v.getRootView();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		String where = name + " at [" + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + "] in a window of " + root.getWidth() + "x" + root.getHeight() + " on " + host.top().getClass().getSimpleName();
		assertTrue(where + " does not show", v.isShown());
		assertTrue(where + " is 0 px", v.getWidth() > 0 && v.getHeight() > 0);
		assertTrue(where + " is not inside its window", inside(v, at, root));
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(down);
		root.dispatchTouchEvent(up);
		host.idle(0);
		assertTrue("a touch on " + where + " did not open " + opens + "; now on " + host.top().getClass().getSimpleName(), host.waitFor(drawn(opened), WAIT));
		host.idle(1000);
		checkControls();
	}

	private View find(String id, String text) {
		List<View> roots = AppHost.popups();
		roots.add(host.screen());
		for (View r : roots) {
			View v = id == null ? r : r.findViewById(r.getResources().getIdentifier(id, "id", r.getContext().getPackageName()));
			if (v != null && text != null) v = AppHost.findText(v, text);
			if (v != null && v.isShown()) return v;
		}
		return null;
	}

	private static boolean inside(View v, int[] at, View root) {
		return at[0] >= 0 && at[1] >= 0 && at[0] + v.getWidth() <= root.getWidth() && at[1] + v.getHeight() <= root.getHeight();
	}

	/** Each visible, clickable view with an id outside a list, scroller or pager, on the screen and popups: non-zero and inside its window. */
	private void checkControls() {
		List<View> roots = AppHost.popups();
		roots.add(host.screen());
		List<String> faults = new ArrayList<>();
		for (View root : roots) {
			for (View v : AppHost.views(root, new Predicate<View>() { @Override public boolean test(View v) { return v.getId() != View.NO_ID && v.isClickable() && v.isShown() && !scrolls(v); } })) {
				int[] at = new int[2];
				v.getLocationInWindow(at);
				if (v.getWidth() <= 0 || v.getHeight() <= 0 || !inside(v, at, root)) faults.add(v.getResources().getResourceEntryName(v.getId()) + " [" + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + "]");
			}
		}
		assertTrue("on " + host.top().getClass().getSimpleName() + ", controls 0 px or outside the window of " + host.screen().getWidth() + "x" + host.screen().getHeight() + ": " + faults, faults.isEmpty());
	}

	/** Whether a view lies in a list or scroller, or on a pager's page that is not the one shown, where it may lie off the screen. */
	private static boolean scrolls(View v) {
		for (View c = v; c.getParent() instanceof ViewGroup; c = (View) c.getParent()) {
			Object p = c.getParent();
			if (p instanceof android.widget.AbsListView || p instanceof androidx.recyclerview.widget.RecyclerView || p instanceof android.widget.ScrollView || p instanceof android.widget.HorizontalScrollView
					|| p instanceof androidx.core.widget.NestedScrollView) return true;
			if (p instanceof androidx.viewpager.widget.ViewPager && c.getLeft() != ((View) p).getScrollX()) return true;
		}
		return false;
	}

	/** The screen draws a frame (a pager's page slides as it draws), then the condition is asked. */
	private BooleanSupplier drawn(final BooleanSupplier condition) {
		return new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				View root = host.screen();
				if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(frame));
				return condition.getAsBoolean();
			}
		};
	}

	private BooleanSupplier shown(final String id) {
		return new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.shows(id); } };
	}

	private BooleanSupplier focused(final String id) {
		return new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.find(id).isFocused(); } };
	}

	private BooleanSupplier top(final Class<?> cls) {
		return new BooleanSupplier() { @Override public boolean getAsBoolean() { return cls.isInstance(host.top()); } };
	}

	/** A text shows inside the window (a pager's other pages lie beside it). */
	private BooleanSupplier onScreen(final String text) {
		return new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				for (View v : AppHost.views(host.screen(), new Predicate<View>() { @Override public boolean test(View v) { return v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()); } })) {
					int[] at = new int[2];
					v.getLocationInWindow(at);
					if (v.isShown() && inside(v, at, v.getRootView())) return true;
				}
				return false;
			}
		};
	}
}
