package com.quavovo.hsing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.quavovo.hsing.AppHost;
import com.quavovo.hsing.StandIns;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.activity.FeedbackIdeaActivity;
import com.quavovo.hsing.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.Backend;
import java.util.function.BooleanSupplier;

/**
 * Settings > Privacy policy and Help center: each page opens at its URL under its title, its links
 * lead on, and its file input picks a photo through the app's photo picker.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	@Test
	public void thePrivacyAndHelpPagesOpenAtTheirUrlsWithTheirTitles() throws Exception {
		StandIns.start();
		AppHost host = new AppHost();
		Steps.openSettings(host);
		String site = "http://" + Backend.domain();

		host.tap("activity_setting_privacy_policy_layout");
		Steps.waitForScreen(host, BaseWebViewActivity.class);
		assertEquals("Privacy policy", title(host));
		Web privacy = Web.load(host);
		assertEquals(site + "/privacy.html", privacy.url);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return title(host).equals("Privacy Policy"); } }, 5000));
		// a link on the page loads in the same web view
		privacy.tap("service");
		assertEquals(site + "/service.html", shadowOf(privacy.view).getLastLoadedUrl());
		host.back();
		Steps.waitForScreen(host, SettingActivity.class);

		host.tap("activity_setting_help_layout");
		Steps.waitForScreen(host, BaseWebViewActivity.class);
		Web help = Web.load(host);
		assertEquals("http://act." + Backend.domain() + "/html/support/index.html", help.url);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return title(host).equals("Help Center"); } }, 5000));

		// a page's file input: pick from the album, crop, and the page gets the cropped photo
		List<Uri> chosen = help.chooseFile("screenshot");
		ListView menu = (ListView) host.find("action_menu_list");
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		Activity page = host.top();
		Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
		Files.write(photo.toPath(), png());
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(photo), crop.getData());
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(out.getPath()).toPath(), png());
		shadowOf(page).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return chosen.size() == 1; } }, 5000));
		assertTrue(chosen.get(0).toString(), chosen.get(0).getPath().endsWith("_chooseCheckPic.jpg"));

		// the same from the album, with a cropper that answers with no data, as a device's does
		// (the photo is where the app asked): the page gets the cropped photo
		host.idle(500);
		List<Uri> again = help.chooseFile("screenshot");
		menu = (ListView) host.find("action_menu_list");
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		pick = shadowOf(page).getNextStartedActivityForResult().intent;
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		crop = shadowOf(page).getNextStartedActivityForResult().intent;
		Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), png());
		shadowOf(page).receiveResult(crop, Activity.RESULT_OK, null);
		assertTrue(host.waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return again.size() == 1; } }, 5000));
		assertTrue(again.get(0).toString(), again.get(0).getPath().endsWith("_chooseCheckPic.jpg"));

		help.tap("feedback");
		Steps.waitForScreen(host, FeedbackIdeaActivity.class);
	}

	/** A small picture, as the album and the cropper hand one over. */
	private static byte[] png() {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static String title(AppHost host) {
		return ((TextView) host.find("toolbar_title")).getText().toString();
	}
}
