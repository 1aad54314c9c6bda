package com.quavovo.hsing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a unit test: "starts the app" under Robolectric, its host here. Run with
 *   mvn -B -q test -Pstart
 * Options: -Dstart.steps="tap:ID;tap:ID#N;child:ID#N;text:TEXT;type:ID=TEXT;wait:MS;back;link:URI;shot:PATH;dump" (user
 * actions by view id name or shown text, played after the start; toasts and dialogs are printed),
 * -Dstart.millis=3000 (main-looper time after the launch), -Dstart.png=target/screen.png (the last
 * screenshot), -Dstart.mic=PATH (the microphone hears a WAV file), -Dstart.frames=paused (frames only
 * as time passes).
 * Surefire's default includes (*Test, Test*, *Tests, *TestCase) do not match this class,
 * so a plain `mvn test` never runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		StandIns.start();
		AppHost host = new AppHost();
		// -Dstart.frames=paused: screen frames come only as time passes, as on a device (a screen
		// with an endless animation, such as the silk bags, never lets an unpaused frame clock rest)
		if ("paused".equals(System.getProperty("start.frames"))) org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		if (System.getProperty("start.mic") != null) host.micFrom(new File(System.getProperty("start.mic")));
		System.out.println("[start] sdk=" + Build.VERSION.SDK_INT);
		host.launch();
		host.idle(Long.getLong("start.millis", 3000L));
		host.play(System.getProperty("start.steps", ""), new AppHost.StepListener() {
			@Override
			public void onStep(String verb, String arg) {
				if (verb.equals("shot")) shot(host, arg);
				else if (verb.equals("dump")) dump(host);
				else throw new IllegalArgumentException(verb);
			}
		});
		dump(host);
		shot(host, System.getProperty("start.png", "target/screen.png"));
	}

	private static void dump(AppHost host) {
		StringBuilder sb = new StringBuilder();
		AppHost.dump(host.screen(), 0, sb);
		System.out.println("[start] activity=" + host.top().getClass().getName() + "\n" + sb);
	}

	private static void shot(AppHost host, String path) throws RuntimeException {
		View root = host.screen();
		int w = root.getWidth(), h = root.getHeight();
		if (w <= 0 || h <= 0) { w = 1080; h = 1920; }
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File(path);
		out.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		System.out.println("[start] screenshot " + w + "x" + h + " -> " + out.getAbsolutePath());
	}
}
