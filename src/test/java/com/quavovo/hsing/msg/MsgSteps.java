package com.quavovo.hsing.msg;

import android.view.View;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.database.IMMessageDbHelper;
import com.quavovo.hsing.model.IMMessage;

/** The user's part in the message tests: open the Messages tab, read the screen. */
final class MsgSteps {
	private MsgSteps() {}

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

	/** The sending state of the app's latest message with that user (3 sent, 6 failed), or -1 when none. */
	static int status(int uid) {
		IMMessage m = IMMessageDbHelper.getInstance(HSingApplication.getInstance()).queryLatestByOppositeId(uid);
		return m == null ? -1 : m.status;
	}
}
