package com.quavovo.hsing.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.activity.ClosetActivity;
import com.quavovo.hsing.activity.StoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.Account;
import standin.Backend;

/**
 * From the Me tab's "My avatar": choosing a sex creates the avatar; the closet shows what is owned,
 * a piece dressed and saved is worn after reopening; the store sells for coins and, with too few,
 * shows the app's own message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AvatarDressTest {

	@Test
	public void createDressAndBuy() {
		AppHost host = AppHost.withStandIns();
		AvatarSteps.createAvatar(host);
		Account alice = Backend.state().account(100001);
		assertEquals(0, alice.avatar.get("gender").getAsInt());
		host.idle(1000);

		// The closet holds the starter sneakers; dressed and saved, they are worn.
		host.tap("avatar_wardrobe");
		assertTrue(host.waitTop(ClosetActivity.class, 5000));
		host.tap("clothes_type_item", 3);
		host.tapText("White Sneakers");
		host.tap("button_buy_clothes");
		host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return alice.avatar.getAsJsonArray("dress").size() == 1; } }, 5000);
		host.tap("closet_back");
		host.idle(500);
		host.tap("avatar_wardrobe");
		assertTrue(host.waitTop(ClosetActivity.class, 5000));
		assertTrue(host.waitTextIn("total_fashion_value", "10", 5000));
		host.tap("closet_back");
		host.idle(500);

		// The store: 900 coins is too much for 500; the 80-coin blouse is bought.
		host.tap("avatar_shop");
		assertTrue(host.waitTop(StoreActivity.class, 5000));
		host.tapText("Gold Gown");
		host.tap("button_buy_clothes");
		assertEquals("These clothes cost 900 coins. You do not have enough coins.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_message)).getText().toString());
		host.back();
		host.tapText("Pink Blouse");
		host.tap("button_buy_clothes");
		host.tap("dialog_avatar_bill_confirm");
		assertTrue(host.waitTextIn("avatar_coin_tv", "420", 5000));
	}
}
