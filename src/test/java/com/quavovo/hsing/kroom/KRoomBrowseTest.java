package com.quavovo.hsing.kroom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.EditKRoomActivity;
import com.quavovo.hsing.activity.KRoomVisitActivity;
import com.quavovo.hsing.activity.KRoomWrapperActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.SearchKRoomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Backend;
import standin.State;

/**
 * K rooms from the Live tab: the hot list, search by name (an unknown name shows the empty view),
 * the visited room in My room's recent visits and their full list, one's own room from My room
 * (it opens and is left), and a new room with a password, which opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class KRoomBrowseTest {
	private AppHost host;

	@Test
	public void browseSearchRememberAndCreate() {
		host = AppHost.withStandIns();
		KRoomSteps.openLive(host, "912345678", "alice123");
		String live = AppHost.texts(host.screen());
		assertTrue(live, live.contains("Rock Night") && live.contains("Alice's Ballads") && live.contains("Dangdut Corner"));

		// search: nothing by an unknown name, Rock Night by part of its name
		host.tap("search_hint", 1);
		assertTrue(host.top() instanceof SearchKRoomActivity);
		search("Karaoke Palace");
		assertTrue(AppHost.texts(host.screen()), host.waitText("No search result", 5000));
		search("rock");
		assertTrue(host.waitText("Rock Night", 5000));
		String found = AppHost.texts(host.screen());
		assertTrue(found, !found.contains("No search result") && !found.contains("Dangdut Corner"));

		// the room found opens, and stays among the recent rooms: My room's recent visits, and all of them
		host.tapText("Rock Night");
		assertTrue(host.waitTop(KRoomWrapperActivity.class, 5000) && KRoomSteps.waitUser(host, host.top().getWindow().getDecorView(), "Alice\n", true));
		host.back();
		host.tapText("Kroom exit");
		assertTrue(host.waitTop(SearchKRoomActivity.class, 5000));
		host.back();
		host.tapText("My room");
		assertTrue(host.waitText("Recent visit", 5000));
		assertTrue(host.waitTextIn("kroom_visit_grid", "Rock Night", 5000));
		host.tap("kroom_visit_more");
		assertTrue(host.waitTop(KRoomVisitActivity.class, 3000) && host.waitText("Rock Night", 3000));
		host.back();

		// one's own room, from My room's list, opens as itself and is left
		host.tap("item_kroom_total_layout", 1);
		assertTrue(host.waitTop(KRoomWrapperActivity.class, 5000) && KRoomSteps.waitUser(host, host.top().getWindow().getDecorView(), "Alice\n", true));
		assertTrue(host.text("kroom_id"), host.text("kroom_id").equals("400001 | Alice's Ballads"));
		host.back();
		host.tapText("Kroom exit");
		assertTrue(host.waitTop(MainActivity.class, 5000));

		// a new room with a password (the create-room page opens EditKRoomActivity): it opens
		host.start(new Intent(RuntimeEnvironment.getApplication(), EditKRoomActivity.class));
		host.type("edit_kroom_name_et", "Night Owls");
		host.tap("edit_kroom_pwd_rlayout");
		// the cover is taken with the camera (the host's camera and crop apps write the photo)
		host.tap("edit_kroom_add_cover");
		((ListView) host.find("action_menu_list")).performItemClick(null, 0, 0);
		host.idle(1000);
		// blanks after the cover are no name: the room can't be created with them
		host.type("edit_kroom_name_et", "   ");
		assertFalse(host.find("edit_kroom_confirm_tv").isEnabled());
		host.type("edit_kroom_name_et", "Night Owls");
		host.tap("edit_kroom_confirm_tv");
		assertTrue(host.waitTop(KRoomWrapperActivity.class, 5000) && host.waitText("Night Owls", 5000));
		for (JsonElement e : State.array(Backend.state().seed, "rooms")) {
			JsonObject created = e.getAsJsonObject();
			if (!created.get("rname").getAsString().equals("Night Owls")) continue;
			assertTrue(created.get("passwd").getAsString().matches("[0-9]{4}"));
			assertTrue(created.get("pic_url").getAsString().startsWith("http"));
			return;
		}
		throw new AssertionError("no room Night Owls");
	}

	/** Types the query in the search bar and presses the keyboard's search key. */
	private void search(String query) {
		EditText input = ((SearchKRoomActivity) host.top()).getSearchEditText();
		input.setText(query);
		input.onEditorAction(3);
		host.idle(0);
	}
}
