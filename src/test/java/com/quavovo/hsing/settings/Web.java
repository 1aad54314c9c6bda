package com.quavovo.hsing.settings;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.fragment.WebFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * The web engine's part, which Robolectric's WebView does not play (it loads nothing and runs no
 * script): the page the web screen opened is fetched from the backend stand-in, its title reaches
 * the web view's chrome client and its start and end the web view client; a tapped link goes to
 * shouldOverrideUrlLoading as a device's engine sends it, and a tapped element whose onclick calls
 * JSInterface.name(args) calls that method of the bridge object the app registered, with the
 * page's own arguments.
 */
final class Web {
	private final AppHost host;
	final WebView view;
	final String url;
	String html;

	private Web(AppHost host) {
		this.host = host;
		view = (WebView) host.find("base_webview_wv");
		url = pageUrl(host);
	}

	/** The top web screen's page, loaded. */
	static Web load(AppHost host) throws Exception {
		Web web = new Web(host);
		web.html = fetch(web.url);
		WebViewClient client = shadowOf(web.view).getWebViewClient();
		WebChromeClient chrome = shadowOf(web.view).getWebChromeClient();
		client.onPageStarted(web.view, web.url, null);
		Matcher t = Pattern.compile("<title>([^<]*)</title>").matcher(web.html);
		if (t.find()) chrome.onReceivedTitle(web.view, t.group(1));
		chrome.onProgressChanged(web.view, 100);
		client.onPageFinished(web.view, web.url);
		host.idle(0);
		return web;
	}

	/** The URL the web fragment of the top screen loaded (placeholders filled in). */
	static String pageUrl(AppHost host) {
		try {
			WebFragment f = (WebFragment) ((androidx.fragment.app.FragmentActivity) host.top())
					.getSupportFragmentManager().findFragmentByTag("WebFragment");
			Field url = WebFragment.class.getDeclaredField("url");
			url.setAccessible(true);
			return (String) url.get(f);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text of the element with that id, tags dropped. */
	String text(String id) {
		Matcher m = Pattern.compile("id=\"" + id + "\"[^>]*>(.*?)</").matcher(html);
		if (!m.find()) throw new IllegalStateException("no #" + id + " in " + url + ":\n" + html);
		return m.group(1);
	}

	/** The user taps the element with that id: a link is followed, an onclick bridge call made. */
	void tap(String id) throws Exception {
		press(id);
		host.idle(0);
	}

	/**
	 * Taps the element and returns the screen the app asked to start, which is then not opened
	 * (for a screen whose own part does not run yet).
	 */
	android.content.Intent tapForIntent(String id) throws Exception {
		press(id);
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private void press(String id) throws Exception {
		Matcher m = Pattern.compile("<a id=\"" + id + "\" (href|onclick)=\"([^\"]*)\"").matcher(html);
		if (!m.find()) throw new IllegalStateException("no link #" + id + " in " + url + ":\n" + html);
		String value = m.group(2).replace("&quot;", "\"").replace("&amp;", "&");
		if (m.group(1).equals("href")) {
			shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, value);
		} else {
			call(value);
		}
	}

	/**
	 * The user taps a file input of the page: the engine asks the chrome client for files; what the
	 * app hands back lands in the returned list.
	 */
	List<android.net.Uri> chooseFile(String id) {
		if (!html.contains("<input id=\"" + id + "\" type=\"file\"")) throw new IllegalStateException("no file input #" + id + " in " + url);
		List<android.net.Uri> chosen = new ArrayList<>();
		shadowOf(view).getWebChromeClient().onShowFileChooser(view, new ValueCallback<Uri[]>() { @Override public void onReceiveValue(Uri[] uris) { chosen.addAll(java.util.Arrays.asList(uris)); } }, null);
		host.idle(0);
		return chosen;
	}

	/** Runs a "JSInterface.name(arg, ...)" call of the page's script on the bridge. */
	private void call(String script) throws Exception {
		Matcher m = Pattern.compile("JSInterface\\.(\\w+)\\((.*)\\)").matcher(script);
		if (!m.matches()) throw new IllegalStateException("not a bridge call: " + script);
		List<Object> args = new ArrayList<>();
		Matcher a = Pattern.compile("'([^']*)'|(true|false)|(-?\\d+)").matcher(m.group(2));
		while (a.find()) {
			if (a.group(1) != null) args.add(a.group(1));
			else if (a.group(2) != null) args.add(Boolean.parseBoolean(a.group(2)));
			else args.add(Integer.parseInt(a.group(3)));
		}
		Object bridge = shadowOf(view).getJavascriptInterface("JSInterface");
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(m.group(1)) && method.isAnnotationPresent(JavascriptInterface.class)
					&& method.getParameterCount() == args.size()) {
				method.invoke(bridge, args.toArray());
				return;
			}
		}
		throw new IllegalStateException("the bridge answers no " + m.group(1) + " with " + args.size() + " arguments");
	}

	/** Fetches a page as the web view's engine does. */
	static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (c.getResponseCode() != 200) throw new IllegalStateException(url + " answered " + c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
