package com.quavovo.hsing.msg;

import android.view.View;

import com.quavovo.hsing.AppHost;
import java.util.function.BooleanSupplier;

/** The user's part in the message tests: log in and out as a user does, open the Messages tab, read the screen. */
final class MsgSteps {
	private MsgSteps() {}

	/** Log out and in as another account (AppHost.switchTo), for PrivateChatTest until it calls that itself. */
	static void switchTo(AppHost host, String phone, String password) {
		host.switchTo(phone, password);
	}

	/** Taps the Messages tab of the main screen. */
	static void openMessages(AppHost host) {
		host.tapText("Messages");
		host.idle(1000);
	}

	/** The row of a list that shows the text, or null. */
	static View rowOf(AppHost host, String text) {
		View v = AppHost.findText(host.screen(), text);
		while (v != null && !(v.getParent() instanceof android.widget.AdapterView)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
		return v;
	}

	static void until(AppHost host, java.util.function.BooleanSupplier done) {
		if (!host.waitFor(done, 15000)) throw new AssertionError("timed out on " + host.top() + "\n" + AppHost.texts(host.screen()));
	}

	/** Waits until the screen shows the text. */
	static void untilShown(AppHost host, String text) {
		until(host, new BooleanSupplier() { @Override public boolean getAsBoolean() { return AppHost.texts(host.screen()).contains(text); } });
	}
}
