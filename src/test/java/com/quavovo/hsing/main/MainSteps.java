package com.quavovo.hsing.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.service.HSingService;
import com.quavovo.hsing.service.MediaService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/**
 * The user's and the device's part in the main-screen tests: log in from the start as a user does,
 * hand the app's startService calls to the services it bound (the host binds them), and let the
 * device's media player know how long a served audio file plays (read from its WAV header).
 */
final class MainSteps {
	private MainSteps() {}

	/** From a fresh start: allow storage, "has account", pick the first country, type, log in. */
	static Activity logIn(AppHost host, String phone, String password) {
		playsAudioFiles();
		host.startApp();
		host.tap("activity_guide_login_btn");
		host.tap("country_and_zone_rlayout");
		waitFor(host, () -> host.top().findViewById(R.id.item_country_total_layout) != null, 5000);
		host.tap("item_country_total_layout");
		host.type("activity_account_login_phone_number", phone);
		host.type("activity_account_login_password", password);
		host.tap("activity_account_login_btn_login");
		waitFor(host, () -> host.top() instanceof MainActivity, 10000);
		deliverServiceStarts();
		host.idle(1000);
		return host.top();
	}

	/**
	 * Runs the main looper until the condition holds or the time is up; the app's network and
	 * protocol answers come on other threads in real time, so real time passes too.
	 */
	static boolean waitFor(AppHost host, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			host.idle(100);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/** Runs onStartCommand of the bound service each startService call named, as the system does. */
	static void deliverServiceStarts() {
		Application app = RuntimeEnvironment.getApplication();
		Intent started;
		int startId = 1;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Service s = null;
			String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
			if (name.equals(MediaService.class.getName())) s = HSingApplication.getInstance().getMediaService();
			else if (name.equals(HSingService.class.getName())) s = HSingApplication.getInstance().getHSingService();
			if (s != null) s.onStartCommand(started, 0, startId++);
		}
	}

	/** The bottom tab at index, tapped. */
	static void tapTab(AppHost host, int index) {
		ViewGroup row = (ViewGroup) ((ViewGroup) host.top().findViewById(R.id.main_bottom_tab)).getChildAt(0);
		row.getChildAt(index).performClick();
		host.idle(1500);
	}

	/** The page (fragment) of the main screen at a tab index. */
	static Fragment page(AppHost host, int index) {
		ViewPager pager = (ViewPager) host.top().findViewById(R.id.main_view_pager);
		return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
	}

	/** The tab index of the main screen's page of that class. */
	static int tabOf(AppHost host, Class<? extends Fragment> cls) {
		ViewPager pager = (ViewPager) host.top().findViewById(R.id.main_view_pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			if (cls.isInstance(page(host, i))) return i;
		}
		throw new IllegalStateException("no tab shows " + cls.getSimpleName());
	}

	/** The device decodes the WAV files the stand-in serves: their length comes from the header. */
	static void playsAudioFiles() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationOf(location(ds)), 0));
	}

	private static String location(DataSource ds) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(ds);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int durationOf(String location) {
		try (InputStream in = location.startsWith("/") ? new java.io.FileInputStream(location) : new URL(location).openStream()) {
			byte[] h = new byte[44];
			int n = 0;
			while (n < 44) {
				int r = in.read(h, n, 44 - n);
				if (r < 0) break;
				n += r;
			}
			ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
			if (n < 44 || b.getInt(0) != 0x46464952) throw new IllegalArgumentException("not a WAV file: " + location);
			int byteRate = b.getInt(28);
			int dataSize = b.getInt(40);
			return (int) (dataSize * 1000L / byteRate);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read " + location, e);
		}
	}

	/** Every text shown in the view's subtree, for asserting what the screen shows. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	static String dump(View v) {
		StringBuilder sb = new StringBuilder();
		AppHost.dump(v, 0, sb);
		return sb.toString();
	}
}
