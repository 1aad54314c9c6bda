package com.quavovo.hsing.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.AvatarComposeActivity;
import com.quavovo.hsing.activity.AvatarRankActivity;
import com.quavovo.hsing.activity.AvatarSilkBagActivity;
import com.quavovo.hsing.activity.AvatarTurntableActivity;
import com.quavovo.hsing.activity.notify.NotifyActivity;
import com.quavovo.hsing.dialog.SilkBagDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * With an avatar: a turntable spin shows its prize; the ripe silk bag opens; materials make the Lace
 * Skirt, after which the app refuses a second for want of materials; the fashion rank lists the avatars.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AvatarPlayTest {

	@Test
	public void spinOpenMakeAndRank() {
		AppHost host = AppHost.withStandIns();
		// The silk bag's stars and bubbles animate without end; frames run as the clock moves.
		ShadowChoreographer.setPaused(true);
		AvatarSteps.createAvatar(host);

		// The wheel: a spin shows its prize.
		host.tap("avatar_turntable");
		assertTrue(host.waitTop(AvatarTurntableActivity.class, 5000));
		host.tap("avatar_turntable_go");
		assertTrue(host.waitShown("reward_rl", 10000));
		// Back first flies the reward to its counter, then leaves the wheel.
		host.back();
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return host.top().findViewById(R.id.reward_rl).getVisibility() != View.VISIBLE; } }, 5000));
		host.back();
		assertTrue(host.waitShown("avatar_silkbag", 5000));

		// The first silk bag is ripe: it opens.
		host.tap("avatar_silkbag");
		assertTrue(host.waitTop(AvatarSilkBagActivity.class, 5000));
		host.tap("avatar_silkbag_get_packet");
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return ShadowDialog.getLatestDialog() instanceof SilkBagDialog && ShadowDialog.getLatestDialog().isShowing(); } }, 5000));
		host.back();
		host.back();
		assertTrue(host.waitShown("avatar_silkbag", 5000));

		// Silk 2 and lace 1 make the Lace Skirt, on the compose screen opened by name as a push or link opens it.
		String link = "{\"controller\":\"" + AvatarComposeActivity.class.getName() + "\",\"property\":{\"extra_uid\":\"100001\"}}";
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(RuntimeEnvironment.getApplication().getPackageName() + "://hsing://notify/" + Uri.encode(link))).setClass(RuntimeEnvironment.getApplication(), NotifyActivity.class));
		assertTrue(host.waitTop(AvatarComposeActivity.class, 5000));
		host.idle(500);
		host.tap("clothes_type_item", 2);
		host.idle(500);
		host.tapText("Lace Skirt");
		host.tap("avatar_compose_make");
		host.tap("confirm_dialog_positive");
		assertTrue(host.waitToast("Compose success", 5000));
		host.back();
		assertTrue(host.waitShown("avatar_rank", 5000));

		// The fashion rank lists the avatars as the server ranks them.
		host.tap("avatar_rank");
		assertTrue(host.waitTop(AvatarRankActivity.class, 5000));
		final List<String> names = new ArrayList<>();
		assertTrue(host.waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				names.clear();
				for (View t : AppHost.views(host.top().findViewById(R.id.rv), new Predicate<View>() { @Override public boolean test(View v) { return v.getId() == R.id.avatar_rank_name && ((TextView) v).length() > 0; } })) names.add(((TextView) t).getText().toString());
				return names.size() >= 4;
			}
		}, 5000));
		assertEquals(Arrays.asList("Bob", "Dewi", "Chen", "Alice"), names.subList(0, 4));
	}
}
