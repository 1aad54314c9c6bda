package com.quavovo.hsing.wallet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.fragment.MeFragment;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Backend;

/** The user's part in the wallet tests: log in, open the Me tab and a row of it, read the screen. */
final class WalletSteps {
	private WalletSteps() {}

	/** Logs in from the start and opens the Me tab. */
	static void openMe(AppHost host, String phone, String password) {
		host.logIn(phone, password);
		openTab(host, MeFragment.class);
	}

	/** Taps the bottom tab of the main screen's page of that class. */
	static void openTab(AppHost host, Class<? extends Fragment> page) {
		ViewPager pager = (ViewPager) host.top().findViewById(R.id.main_view_pager);
		int i = 0;
		while (!page.isInstance(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i))) i++;
		ViewGroup row = (ViewGroup) ((ViewGroup) host.top().findViewById(R.id.main_bottom_tab)).getChildAt(0);
		row.getChildAt(i).performClick();
		host.idle(1500);
	}

	static void openWallet(AppHost host, String phone, String password) {
		openMe(host, phone, password);
		host.tap("fragment_me_wallet");
		host.idle(1000);
	}

	/** Every text shown in the view's subtree. */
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

	/** Whether the app showed a toast with this text (ToastUtils puts it in the title line). */
	static boolean toasted(String text) {
		return ShadowToast.showedCustomToast(text, R.id.toast_layout_title);
	}

	/** Purchase tokens of the receipts the app sent to the server, in order. */
	static List<String> receiptTokens() {
		List<String> out = new ArrayList<>();
		Pattern p = Pattern.compile("purchaseToken\\\\?\":\\\\?\"([0-9a-f-]+)");
		for (String r : Backend.requests()) {
			if (!r.contains("getReceipt")) continue;
			Matcher m = p.matcher(r);
			if (m.find()) out.add(m.group(1));
		}
		return out;
	}

	static String firstReceiptToken() {
		return receiptTokens().get(0);
	}

	static String lastReceiptToken() {
		List<String> t = receiptTokens();
		return t.get(t.size() - 1);
	}
}
