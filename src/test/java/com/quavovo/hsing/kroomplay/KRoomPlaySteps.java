package com.quavovo.hsing.kroomplay;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.KRoomWrapperActivity;
import com.quavovo.hsing.fragment.LiveFragment;

import org.robolectric.shadows.ShadowDialog;
import java.util.function.BooleanSupplier;

/** The user's part in the K room play tests: log in as Alice, enter a room, read the screen. */
final class KRoomPlaySteps {
	private KRoomPlaySteps() {}

	/** Enters the room of that name from the Live tab; returns the room's screen. */
	static View enterRoom(AppHost host, String name) {
		openLive(host);
		host.waitText(name, 5000);
		host.tapText(name);
		host.waitTop(KRoomWrapperActivity.class, 5000);
		return host.top().getWindow().getDecorView();
	}

	/** Opens the room's gift panel and sends one gift of that name. */
	static void sendGift(AppHost host, String gift) {
		host.tap("0x1");
		assertTrue(waitSeen(host, gift, 10000));
		host.tapText(gift);
		host.tap("bottom_layout_send_gift_tv");
	}

	/** Logs in as Alice and opens the Live tab. */
	static void openLive(AppHost host) {
		host.logIn("912345678", "alice123");
		host.tapTab(LiveFragment.class);
	}

	static String text(View root, String idName) {
		int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits until a popup or the latest dialog shows the text. */
	static boolean waitSeen(AppHost host, final String text, long millis) {
		return host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return seen().contains(text); } }, millis);
	}

	/** Every visible text of the popups and the latest dialog. */
	static String seen() {
		StringBuilder sb = new StringBuilder();
		for (View p : AppHost.popups()) sb.append(AppHost.texts(p));
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) sb.append(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		return sb.toString();
	}
}
