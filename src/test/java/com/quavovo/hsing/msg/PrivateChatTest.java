package com.quavovo.hsing.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.PrivateChatActivity;
import com.quavovo.hsing.database.IMMessageDbHelper;
import com.quavovo.hsing.HSingApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Backend;

/**
 * Alice writes to Bob from Bob's page and sees it sent; an empty message can't be sent; Bob,
 * logged in next on the same backend, finds it in his inbox with an unread count, opens it and
 * answers; the answer reaches Alice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PrivateChatTest {

	@Test
	public void aMessageGoesToBobAndTheAnswerComesBack() {
		StandIns.start();
		AppHost host = new AppHost();
		host.logIn("912345678", "alice123");
		// the chat button of Bob's page (UserSpaceActivity) starts the chat with these extras
		Intent chat = new Intent(host.top(), PrivateChatActivity.class);
		chat.putExtra("opposite_uid", 100002);
		chat.putExtra("opposite_nick", "Bob");
		host.start(chat);
		assertEquals(PrivateChatActivity.class, host.top().getClass());

		// nothing typed: the send button stays off and nothing goes out
		assertFalse(host.find("chat_bottombar_action").isEnabled());
		host.tap("chat_bottombar_action");
		assertEquals(0, Backend.state().messages().size());

		host.type("edit_item_input", "Hi Bob, duet tonight?");
		host.tap("chat_bottombar_action");
		MsgSteps.until(host, () -> IMMessageDbHelper.getInstance(HSingApplication.getInstance()).queryLatestByOppositeId(100002) != null
				&& IMMessageDbHelper.getInstance(HSingApplication.getInstance()).queryLatestByOppositeId(100002).status == 3);
		host.idle(2000);
		try {
			java.lang.reflect.Field f = PrivateChatActivity.class.getDeclaredField("messages");
			f.setAccessible(true);
			System.out.println("DEBUG messages " + f.get(host.top()));
			java.lang.reflect.Field g = PrivateChatActivity.class.getDeclaredField("recyclerView");
			g.setAccessible(true);
			androidx.recyclerview.widget.RecyclerView rv = (androidx.recyclerview.widget.RecyclerView) g.get(host.top());
			System.out.println("DEBUG rv " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount() + " size " + rv.getWidth() + "x" + rv.getHeight());
			StringBuilder sb = new StringBuilder();
			com.quavovo.hsing.AppHost.dump(host.screen(), 0, sb);
			System.out.println("DEBUG " + sb);
		} catch (Exception e) { throw new RuntimeException(e); }
		MsgSteps.untilShown(host, "Hi Bob, duet tonight?");

		MsgSteps.switchTo(host, "987654321", "bob12345");
		MsgSteps.openMessages(host);
		MsgSteps.untilShown(host, "Hi Bob, duet tonight?");
		System.out.println(MsgSteps.texts(host.screen()));
		host.tap("session_item_body");
		assertEquals(PrivateChatActivity.class, host.top().getClass());
		MsgSteps.untilShown(host, "Hi Bob, duet tonight?");
		host.type("edit_item_input", "Sure, at eight");
		host.tap("chat_bottombar_action");

		MsgSteps.switchTo(host, "912345678", "alice123");
		MsgSteps.openMessages(host);
		MsgSteps.untilShown(host, "Sure, at eight");
	}
}
