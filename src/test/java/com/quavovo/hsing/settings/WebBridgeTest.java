package com.quavovo.hsing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.ClanSpaceActivity;
import com.quavovo.hsing.activity.EditKRoomActivity;
import com.quavovo.hsing.activity.HotMusicActivity;
import com.quavovo.hsing.activity.MainActivity;
import com.quavovo.hsing.activity.UserSpaceActivity;
import com.quavovo.hsing.activity.WalletActivity;
import com.quavovo.hsing.ui.songfriends.FriendsSongActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The task, earnings and VIP pages of Me show the user's data, and each link or bridge call on them
 * opens the screen it names.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

	@Test
	public void eachBridgeCallOpensTheScreenItNames() throws Exception {
		StandIns.start();
		AppHost host = new AppHost();
		host.logIn("912345678", "alice123");

		host.tap("fragment_me_bean_ll");
		Steps.waitForScreen(host, BaseWebViewActivity.class);
		Web tasks = Web.load(host);
		assertTrue(tasks.url, tasks.url.contains("/html/task/index.html?token=") && tasks.url.endsWith("&uid=100001"));
		assertEquals("Alice", tasks.text("who"));

		tasks.tap("follow");
		assertEquals(100002, opened(host, UserSpaceActivity.class).getIntent().getIntExtra("uid", 0));
		tasks.tap("listen");
		List<Integer> ids = opened(host, FriendsSongActivity.class).getIntent().getIntegerArrayListExtra("extra_ids");
		assertEquals(List.of(300002, 300101), new ArrayList<>(ids));
		tasks.tap("sing");
		opened(host, HotMusicActivity.class);
		// the clan space's own part does not run yet here: the screen asked for is checked
		android.content.Intent clan = tasks.tapForIntent("clan");
		assertEquals(ClanSpaceActivity.class.getName(), clan.getComponent().getClassName());
		assertEquals(600001, clan.getIntExtra("extra_clan_id", 0));

		// "open a room": a page of its own, whose "create" opens room creation in place of the page
		tasks.tap("room");
		Activity createPage = Steps.waitForScreen(host, BaseWebViewActivity.class);
		Web create = Web.load(host);
		assertTrue(create.url, create.url.contains("/html/createKtv_new/index.html?uid=100001&token="));
		create.tap("create");
		Steps.waitForScreen(host, EditKRoomActivity.class);
		assertTrue(createPage.isFinishing() || createPage.isDestroyed());
		back(host, MainActivity.class);

		host.tap("fragment_me_payment_ll");
		Steps.waitForScreen(host, BaseWebViewActivity.class);
		Web earnings = Web.load(host);
		assertEquals("Alice: 340 charm, 12 flowers", earnings.text("who"));
		earnings.tap("exchange");
		Steps.waitForScreen(host, WalletActivity.class);
		back(host, MainActivity.class);

		host.tap("fragment_me_vip_ll");
		Steps.waitForScreen(host, BaseWebViewActivity.class);
		Web member = Web.load(host);
		member.tap("join");
		Activity joinPage = Steps.waitForScreen(host, BaseWebViewActivity.class);
		Web join = Web.load(host);
		assertEquals("Alice has 500 coins.", join.text("who"));
		join.tap("wallet");
		Steps.waitForScreen(host, WalletActivity.class);
		assertTrue(joinPage.isFinishing() || joinPage.isDestroyed());
	}

	/** The screen a link opened; the user comes back from it to the page. */
	private static <T extends Activity> T opened(AppHost host, Class<T> cls) {
		T screen = Steps.waitForScreen(host, cls);
		host.back();
		assertTrue(host.waitTop(BaseWebViewActivity.class, 15000));
		return screen;
	}

	private static void back(AppHost host, Class<? extends Activity> to) {
		for (int i = 0; i < 5 && !to.isInstance(host.top()); i++) host.back();
		Steps.waitForScreen(host, to);
	}
}
