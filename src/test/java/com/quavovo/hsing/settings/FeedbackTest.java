/*
 * Checks the feedback form's refusals in order. First Send with no type chosen, then Send with
 * whitespace-only text; each is refused with its toast and nothing reaches
 * SettingRoutes.store().feedback. Then a real text is counted, sent and stored once. send presses
 * the toolbar's done item through the activity shadow and lets queued work run, and every step
 * acts on the one FeedbackIdeaActivity opened at the start.
 */
package com.quavovo.hsing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cwj.hsing.R;
import com.google.gson.JsonObject;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.FeedbackIdeaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SettingRoutes;

/** Settings > Feedback: the app refuses a feedback without a type or text; a written one reaches the backend. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	@Test
	public void feedbackTextReachesTheBackendAndEmptyTextIsRefused() {
		StandIns.start();
		AppHost host = new AppHost();
		Steps.openSettings(host);
		host.tap("activity_setting_feedback_layout");
		FeedbackIdeaActivity feedback = Steps.waitForScreen(host, FeedbackIdeaActivity.class);

		send(host, feedback);
		Steps.waitForToast(host, R.string.feedback_must_select_feedback_type);
		host.tap("program_bug_rb");
		// Three spaces count as no text: the next send shows the input toast, not a success.
		host.type("feedback_idea_et", "   ");
		send(host, feedback);
		Steps.waitForToast(host, R.string.feedback_input_feedback_idea);
		// Neither refused send reached the store.
		assertTrue(SettingRoutes.store().feedback.isEmpty());

		host.type("feedback_idea_et", "The lyrics of Blue Sky run late");
		// The counter shows the typed length over 280: the sentence is 31 characters.
		assertEquals("31/280", AppHost.texts(host.find("feedback_idea_limit_tv")).trim());
		send(host, feedback);
		Steps.waitForToast(host, R.string.thx_feedback);
		// A sent feedback closes the form.
		assertTrue(feedback.isFinishing() || feedback.isDestroyed());
		assertEquals(1, SettingRoutes.store().feedback.size());
		JsonObject sent = SettingRoutes.store().feedback.get(0);
		// 100001 is the uid of Alice, the account openSettings logs in; program_bug_rb is expected
		// to give type 3.
		assertEquals(100001, sent.get("uid").getAsInt());
		assertEquals(3, sent.get("type").getAsInt());
		assertEquals("The lyrics of Blue Sky run late", sent.get("content").getAsString());
		assertEquals("1.0", sent.get("version").getAsString());
	}

	/** The toolbar's Send. */
	private static void send(AppHost host, FeedbackIdeaActivity feedback) {
		shadowOf(feedback).clickMenuItem(R.id.done_menu_id);
		// idle(0) runs the work the click posted before the caller checks toasts or the store.
		host.idle(0);
	}
}
