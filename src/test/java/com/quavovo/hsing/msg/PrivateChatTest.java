package com.quavovo.hsing.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cwj.hsing.R;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.PrivateChatActivity;
import com.quavovo.hsing.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import JNI.pack.ProtoServer;
import java.util.function.BooleanSupplier;

/**
 * Alice writes to Bob from his page; Bob finds it unread in his inbox and answers over a broken link
 * (sent again once the link is back); the answer reaches Alice. Chen's greeting waits in Alice's Say hi
 * folder until she answers it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class PrivateChatTest {

	@Test
	public void aMessageGoesToBobAndTheAnswerComesBack() {
		StandIns.start();
		AppHost host = new AppHost();
		// first Chen greets Alice, who does not follow him
		host.logIn("933111222", "chen2024");
		MsgSteps.openFollowed(host, "Alice");
		host.tap("user_space_chat_btn");
		host.type("edit_item_input", "Hello Alice, this is Chen");
		host.tap("chat_bottombar_action");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return MsgSteps.status(100001) == 3; } }, 15000));
		host.switchTo("912345678", "alice123");
		MsgSteps.openFollowed(host, "Bob");
		host.idle(1000);
		// the chat screen shows new messages, its own sent ones too, once it has loaded the chat's
		// history, which comes on the app's event bus: the user writes then
		final int[] loaded = {0};
		EventBus.getInstance().register(new EventBus.EventSubscriber() { @Override public void onEvent(EventBus.EventMessage e) { loaded[0]++; } }, 6004);
		host.tap("user_space_chat_btn");
		assertEquals(PrivateChatActivity.class, host.top().getClass());
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return loaded[0] > 0; } }, 15000));

		// nothing typed: the send button stays off
		assertFalse(host.find("chat_bottombar_action").isEnabled());

		host.type("edit_item_input", "Hi Bob, duet tonight?");
		host.tap("chat_bottombar_action");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return MsgSteps.status(100002) == 3; } }, 15000));
		assertTrue(host.waitText("Hi Bob, duet tonight?", 15000));

		host.switchTo( "987654321", "bob12345");
		MsgSteps.openMessages(host);
		// the session shows the message with one unread
		assertTrue(host.waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				View row = MsgSteps.rowOf(host, "Hi Bob, duet tonight?");
				TextView unread = row == null ? null : (TextView) row.findViewById(R.id.session_item_unread);
				return unread != null && unread.isShown() && "1".contentEquals(unread.getText());
			}
		}, 15000));
		host.tapText("Hi Bob, duet tonight?");
		assertEquals(PrivateChatActivity.class, host.top().getClass());
		assertTrue(host.waitText("Hi Bob, duet tonight?", 15000));
		// the link breaks unnoticed: the answer fails and waits; back on the link it is sent again
		ProtoServer.breakLink();
		host.type("edit_item_input", "Sure, at eight");
		host.tap("chat_bottombar_action");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return MsgSteps.status(100001) == 6; } }, 15000));
		ProtoServer.reopenLink();
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return MsgSteps.status(100001) == 3; } }, 15000));

		host.switchTo( "912345678", "alice123");
		MsgSteps.openMessages(host);
		assertTrue(host.waitText("Sure, at eight", 15000));

		// Chen's greeting is in the Say hi folder; answered, it leaves the folder, and the folder row goes
		host.tapText("Chen: Hello Alice, this is Chen");
		assertTrue(host.waitText("Hello Alice, this is Chen", 15000));
		host.tapText("Hello Alice, this is Chen");
		host.type("edit_item_input", "Hi Chen");
		host.tap("chat_bottombar_action");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return MsgSteps.status(100003) == 3; } }, 15000));
		host.back();
		assertTrue(host.waitText("No messages yet", 15000));
		host.back();
		assertTrue(host.waitText("Hi Chen", 15000));
		assertFalse(AppHost.texts(host.screen()).contains("Chen: Hello Alice, this is Chen"));
	}
}
