package com.quavovo.hsing.msg;

import android.view.View;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.database.IMMessageDbHelper;
import com.quavovo.hsing.model.IMMessage;

import java.util.function.BooleanSupplier;

/** The user's part in the message tests: open the Messages tab, read the screen. */
final class MsgSteps {
	private MsgSteps() {}

	/** Taps the Messages tab of the main screen. */
	static void openMessages(AppHost host) {
		host.tapText("Messages");
		host.idle(1000);
	}

	/** From Me, opens the page of a followed user, who can be written to from there. */
	static void openFollowed(final AppHost host, String name) {
		host.tapText("Me");
		host.tap("fragment_me_focus_ll");
		if (!host.waitText(name, 15000)) throw new AssertionError("no " + name + " among the followed");
		host.tapText(name);
		if (!host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top() instanceof UserSpaceActivity && host.find("user_space_chat_btn").isShown(); } }, 15000)) throw new AssertionError("no page of " + name);
	}

	/** The row of a list that shows the text, or null. */
	static View rowOf(AppHost host, String text) {
		View v = AppHost.findText(host.screen(), text);
		while (v != null && !(v.getParent() instanceof android.widget.AdapterView)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
		return v;
	}

	/** The sending state of the app's latest message with that user (3 sent, 6 failed), or -1 when none. */
	static int status(int uid) {
		IMMessage m = IMMessageDbHelper.getInstance(HSingApplication.getInstance()).queryLatestByOppositeId(uid);
		return m == null ? -1 : m.status;
	}
}
