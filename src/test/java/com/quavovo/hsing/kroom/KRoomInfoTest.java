package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cwj.hsing.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.EditActivity;
import com.quavovo.hsing.activity.KRoomInfoActivity;
import com.quavovo.hsing.activity.KRoomSettingActivity;
import com.quavovo.hsing.activity.KRoomWrapperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import JNI.pack.RoomServer;

/**
 * The room information screen, opened from the room's title: the owner writes the notice (Bob,
 * in the room through the protocol stand-in, is told), takes Bob's admin role away in the admin
 * list and locks the room with a password, which then keeps Bob out. In someone else's room the
 * user lists of silenced and kept-out users are not offered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomInfoTest {
	private static final int BOB = 100002;
	private static final int ALICES_BALLADS = 400001;
	private AppHost host;

	@Before
	public void setUp() {
		StandIns.start();
		host = new AppHost();
	}

	@Test
	public void theOwnerEditsNoticeAdminsAndEntry() {
		KRoomSteps.openLive(host, "912345678", "alice123");
		host.tapText("Alice's Ballads");
		assertTrue(host.waitFor(() -> host.top() instanceof KRoomWrapperActivity
				&& KRoomSteps.room(ALICES_BALLADS).getAsJsonArray("users").contains(new JsonPrimitive(100001)), 5000));
		RoomServer.joinAs(BOB, ALICES_BALLADS, "");

		host.tap("kroom_title_tv");
		assertTrue(host.waitFor(() -> host.top() instanceof KRoomInfoActivity, 3000));
		assertTrue(host.waitFor(() -> KRoomSteps.texts(host.screen()).contains("Room number 400001"), 3000));
		assertEquals(View.VISIBLE, host.find("room_silence_layout").getVisibility());

		// the notice: written in the editor, kept by the room, shown here, heard by Bob
		host.tap("room_announcement_layout");
		assertTrue(host.waitFor(() -> host.top() instanceof EditActivity, 3000));
		host.type("edit_content_et", "Sing softly");
		host.tap("edit_save_btn");
		assertTrue(host.waitFor(() -> host.top() instanceof KRoomInfoActivity, 3000));
		assertEquals("Sing softly", propers().get("bulletin").getAsString());
		assertTrue(host.waitFor(() -> KRoomSteps.texts(host.find("room_announcement_layout")).contains("Sing softly"), 3000));
		assertTrue(RoomServer.received(BOB).stream().anyMatch(l -> l.get("method").getAsInt() == 625));

		// the admins: Bob is listed and loses the role
		host.tap("room_admin_layout");
		assertTrue(host.waitFor(() -> host.top() instanceof KRoomSettingActivity && KRoomSteps.texts(host.screen()).contains("Bob"), 3000));
		host.tap("cancel_layout");
		host.tapText("Cancel manager");
		assertTrue(host.waitFor(() -> AppHost.toasts().contains("Has cancel manager"), 3000));
		assertFalse(KRoomSteps.room(ALICES_BALLADS).getAsJsonArray("admins").contains(new JsonPrimitive(BOB)));
		assertEquals(View.VISIBLE, host.find("admin_no_data_view").getVisibility());
		host.back();

		// who may enter: a password, shown to the owner, asked of Bob
		host.tap("room_enter_permission_layout");
		assertTrue(host.waitFor(() -> host.top() instanceof KRoomSettingActivity, 3000));
		host.tap("password_layout");
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitFor(() -> host.top() instanceof KRoomInfoActivity && KRoomSteps.room(ALICES_BALLADS).has("passwd"), 3000));
		String pw = KRoomSteps.room(ALICES_BALLADS).get("passwd").getAsString();
		assertTrue(pw.matches("[0-9]{4}"));
		assertTrue(host.waitFor(() -> KRoomSteps.texts(host.find("room_enter_permission_layout")).contains("Password: " + pw), 3000));
		RoomServer.leaveAs(BOB);
		RoomServer.joinAs(BOB, ALICES_BALLADS, "");
		JsonObject last = RoomServer.received(BOB).get(RoomServer.received(BOB).size() - 1);
		assertEquals(601, last.get("method").getAsInt());
		RoomServer.joinAs(BOB, ALICES_BALLADS, pw);
		assertTrue(KRoomSteps.room(ALICES_BALLADS).getAsJsonArray("users").contains(new JsonPrimitive(BOB)));

		// in Bob's room Alice is a guest: no silenced or kept-out lists, no cover change
		host.back(); // the information
		host.back(); // the room screen
		host.tapText("Rock Night");
		assertTrue(host.waitFor(() -> KRoomSteps.room(400002).getAsJsonArray("users").contains(new JsonPrimitive(100001)), 5000));
		host.tap("kroom_title_tv");
		assertTrue(host.waitFor(() -> host.top() instanceof KRoomInfoActivity && KRoomSteps.texts(host.screen()).contains("Rock Night"), 3000));
		assertEquals(View.GONE, host.find("room_silence_layout").getVisibility());
		assertEquals(View.GONE, host.find("room_lock_layout").getVisibility());
		assertEquals(View.INVISIBLE, host.top().findViewById(R.id.room_modify_cover_tv).getVisibility());
	}

	private static JsonObject propers() {
		return KRoomSteps.room(ALICES_BALLADS).getAsJsonObject("propers");
	}
}
