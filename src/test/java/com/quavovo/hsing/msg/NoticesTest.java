package com.quavovo.hsing.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.ui.session.SessionCommentActivity;
import com.quavovo.hsing.ui.session.SessionFansActivity;
import com.quavovo.hsing.utils.ApiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.Account;
import standin.Backend;
import standin.State;

/**
 * Chen's comment and Lan's follow, made from their own phones, show in Alice's notices at her next
 * start (the Comment header counts the comment), each opening its notice screen; the announcement's unread mark goes once it is read;
 * Alice's follow of Chen shows in his new fans.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class NoticesTest {

	@Test
	public void aCommentAndANewFanShowInTheNotices() throws Exception {
		StandIns.start();
		AppHost host = new AppHost();
		host.startApp();
		assertTrue(call(100003, "PostComment", "songId=300001&comment=" + URLEncoder.encode("Lovely voice!", "UTF-8").replace("+", "%20") + "&toUid=100001&answer_id=0").contains("\"error\":\"\""));
		call(100005, "Focus", "singerUid=100001");

		host.tap("activity_guide_login_btn");
		host.signIn("912345678", "alice123");
		assertTrue(host.waitTop(com.quavovo.hsing.activity.MainActivity.class, 15000));
		MsgSteps.openMessages(host);
		assertTrue(host.waitText("Lan followed you", 15000));
		// The Comment header counts the new comment on its icon (the badge widens it); Praise has none.
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return icon(host, "tv_msg_comment").getIntrinsicWidth() > icon(host, "tv_msg_praise").getIntrinsicWidth(); } }, 15000));

		host.tap("tv_msg_comment");
		assertEquals(SessionCommentActivity.class, host.top().getClass());
		assertTrue(host.waitText("Lovely voice!", 15000));
		assertTrue(AppHost.texts(host.screen()).contains("Moonlight Serenade"));
		// deleted from the comment's menu, it leaves the list
		host.tap("msg_list_item_content_layout");
		host.tapText("Delete");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return !AppHost.texts(host.screen()).contains("Lovely voice!"); } }, 15000));
		host.back();
		host.idle(500);

		host.tapText("Lan followed you");
		assertEquals(SessionFansActivity.class, host.top().getClass());
		assertTrue(host.waitText("Lan", 15000));
		assertEquals("Focus", host.text("msg_list_item_action"));
		host.back();

		// The announcement, once read, stays read when the list checks for new ones again.
		assertTrue(unread(host, "Duet season starts today").isShown());
		host.tapText("Duet season starts today");
		host.back();
		host.idle(3000);
		assertFalse(unread(host, "Duet season starts today").isShown());

		// Alice follows Chen from his page: Chen finds it among his new fans, not among the praises
		host.tap("menu_friends");
		assertTrue(host.waitText("Chen", 15000));
		host.tapText("Chen");
		assertTrue(host.waitTextIn("user_space_follow_btn", "Follow", 15000));
		host.tap("user_space_follow_btn");
		assertTrue(host.waitTextIn("user_space_follow_btn", "Following", 15000));
		host.switchTo("933111222", "chen2024");
		MsgSteps.openMessages(host);
		assertTrue(host.waitText("Alice Focus you", 15000));
		host.tapText("Alice Focus you");
		assertEquals(SessionFansActivity.class, host.top().getClass());
		assertTrue(host.waitTextIn("msg_list_item_action", "Each focus", 15000));
	}

	private static android.graphics.drawable.Drawable icon(AppHost host, String idName) {
		return ((TextView) host.find(idName)).getCompoundDrawablesRelative()[1];
	}

	private static View unread(AppHost host, String text) {
		return MsgSteps.rowOf(host, text).findViewById(com.cwj.hsing.R.id.session_item_unread);
	}

	/** One request of another account's app to the backend, logged in on its own phone. */
	static String call(int uid, String action, String query) throws Exception {
		State s = Backend.state();
		Account a = s.account(uid);
		String token = s.openSession(a, "phone-of-" + uid);
		URL url = new URL(ApiConfig.indexUrl + "?action=" + action + "&uid=" + uid + "&token=" + token + "&" + query);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
