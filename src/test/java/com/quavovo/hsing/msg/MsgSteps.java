package com.quavovo.hsing.msg;

import android.view.View;


import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AccountLoginActivity;
import com.quavovo.hsing.activity.MainActivity;


/** The user's part in the message tests: log in and out as a user does, open the Messages tab, read the screen. */
final class MsgSteps {
	private MsgSteps() {}

	/** From the main screen: Me > Settings > log out, then log in with another account. */
	static void switchTo(AppHost host, String phone, String password) {
		while (!(host.top() instanceof MainActivity)) host.back();
		host.tap("fragment_me_set_ll");
		host.tap("activity_setting_exit_tv");
		host.tap("confirm_dialog_positive");
		until(host, () -> host.top() instanceof AccountLoginActivity);
		host.tap("country_and_zone_rlayout");
		until(host, () -> host.top().findViewById(R.id.item_country_total_layout) != null);
		host.tap("item_country_total_layout");
		host.type("activity_account_login_phone_number", phone);
		host.type("activity_account_login_password", password);
		host.tap("activity_account_login_btn_login");
		until(host, () -> host.top() instanceof MainActivity);
		host.idle(1000);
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
		until(host, () -> AppHost.texts(host.screen()).contains(text));
	}
}
