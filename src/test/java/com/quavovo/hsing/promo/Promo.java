package com.quavovo.hsing.promo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AdsActivity;
import com.quavovo.hsing.activity.GuideActivity;
import com.quavovo.hsing.activity.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Backend;
import java.util.function.Predicate;

/** What a user of the promotion screens does and sees, for the tests of this package. */
final class Promo {
	static final int TAB_RECOMMEND = 1;

	private Promo() {}

	/**
	 * From the app's start to its main screen as alice: on the first run through the guide's "has
	 * account" and the login screen (first country, +886), later by the saved account's own login.
	 * A splash ad that opens over the main screen is skipped.
	 */
	static Activity enterMain(AppHost host) {
		host.startApp();
		if (host.top() instanceof GuideActivity) {
			host.tap("activity_guide_login_btn");
			host.signIn("912345678", "alice123");
		}
		waitMain(host);
		skipAd(host);
		return host.top();
	}

	/** Waits for the main screen or the splash ad over it. */
	private static void waitMain(AppHost host) {
		if (!host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof MainActivity || host.top() instanceof AdsActivity; } }, 15000)) {
			throw new IllegalStateException("no main screen but " + host.top());
		}
	}

	/** Taps the splash ad's skip button when the ad shows. */
	static void skipAd(AppHost host) {
		if (host.top() instanceof AdsActivity) host.tap("jump_text");
	}

	/** The app started again from the launcher: the saved account logs in by itself. */
	static Activity restart(AppHost host) {
		host.closeAll();
		host.launch();
		waitMain(host);
		return host.top();
	}

	/** Taps a tab of the main screen's bottom row. */
	static void showTab(AppHost host, int index) {
		((ViewGroup) host.find("main_bottom_tab").findViewById(R.id.tab_layout_id)).getChildAt(index).performClick();
		host.idle(100);
	}

	/** The texts shown under root, with every list scrolled through from top to bottom. */
	static List<String> texts(AppHost host, View root) {
		List<String> out = shown(root);
		for (View list : AppHost.views(root, new Predicate<View>() { @Override public boolean test(View v) { return v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null || v instanceof AbsListView; } })) {
			int count = list instanceof RecyclerView ? ((RecyclerView) list).getAdapter().getItemCount()
					: ((AbsListView) list).getCount();
			for (int i = 0; i < count; i++) {
				if (list instanceof RecyclerView) ((RecyclerView) list).scrollToPosition(i);
				else ((AbsListView) list).setSelection(i);
				host.idle(20);
				out.addAll(shown(list));
			}
		}
		return out;
	}

	/** The non-empty visible texts under v. */
	private static List<String> shown(View v) {
		List<String> out = new ArrayList<>();
		for (View t : AppHost.views(v, new Predicate<View>() { @Override public boolean test(View x) { return x instanceof TextView && ((TextView) x).length() > 0; } })) out.add(((TextView) t).getText().toString());
		return out;
	}

	/** A count the backend keeps on a seed entry (e.g. "clicks" of activity 501), 0 before any. */
	static int count(String section, int id, String key) {
		for (JsonElement e : Backend.state().seed.getAsJsonArray(section)) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("id").getAsInt() == id) return o.has(key) ? o.get(key).getAsInt() : 0;
		}
		throw new IllegalArgumentException(section + " " + id);
	}

	/**
	 * The page the web screen was opened with loads as a device's engine loads it: it is fetched
	 * from the stand-in and the web view's client hears it start and finish. (Robolectric's web
	 * view only records the last URL given, which by now is the page's reLoad() call the screen
	 * makes when it resumes.) Returns the page.
	 */
	static String loadPage(AppHost host) throws Exception {
		WebView web = (WebView) host.find("base_webview_wv");
		String url = pageUrl(host);
		String html = fetch(url);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		host.idle(0);
		return html;
	}

	/** The page the top web screen was opened on. */
	static String pageUrl(AppHost host) {
		return host.top().getIntent().getStringExtra("base_webview_url");
	}

	/** The bridge object the page's JSInterface calls reach. */
	static Object bridge(AppHost host) {
		return shadowOf((WebView) host.find("base_webview_wv")).getJavascriptInterface("JSInterface");
	}

	/** The last URL the web view of the top screen was given. */
	static String loadedUrl(AppHost host) {
		return shadowOf((WebView) host.find("base_webview_wv")).getLastLoadedUrl();
	}

	/** Fetches a page as the web view's engine does (Robolectric's web view loads nothing). */
	static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			c.disconnect();
		}
	}
}
