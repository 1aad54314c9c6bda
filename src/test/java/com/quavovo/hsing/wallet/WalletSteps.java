package com.quavovo.hsing.wallet;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.dialog.SignInDialog;
import com.quavovo.hsing.fragment.MeFragment;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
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
		host.tapTab(page);
		host.idle(1500);
	}

	/** Taps the Me tab's daily sign-in and waits for its dialog. */
	static void openSignIn(AppHost host) {
		host.tap("fragment_me_checkin");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return ShadowDialog.getLatestDialog() instanceof SignInDialog && ShadowDialog.getLatestDialog().isShowing(); } }, 5000));
	}

	static void openWallet(AppHost host, String phone, String password) {
		openMe(host, phone, password);
		host.tap("fragment_me_wallet");
		host.idle(1000);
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

}
