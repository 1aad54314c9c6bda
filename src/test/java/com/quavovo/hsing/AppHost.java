package com.quavovo.hsing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import java.util.function.Function;
import java.util.function.Predicate;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's part that Android plays on a device and Robolectric leaves to the caller: it creates the
 * app's services when they are bound, launches each activity the app starts, pops finished ones
 * (handing their results back), and lets a user act on the screen by view id name. Used by AppStart
 * and by the tests.
 */
public class AppHost {
	private static class Entry {
		final ActivityController<? extends Activity> controller;
		final Entry parent;
		final int requestCode;
		Entry(ActivityController<? extends Activity> c, Entry parent, int requestCode) {
			this.controller = c; this.parent = parent; this.requestCode = requestCode;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Entry> stack = new ArrayList<>();
	/** The screen the user sees, resumed (null while none is). */
	private Entry resumed;
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	public AppHost() {
		// The app's process is this JVM: Robolectric's default pid 0 would make the app's
		// "kill -9 <pid>" end the whole process group that started the build.
		ShadowProcess.setPid((int) ProcessHandle.current().pid());
		bindServices();
		playsAudioFiles(0);
		// The device's shared storage is mounted (the app saves songs and checks free space there).
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		// The device is signed in to a Google account, as Play purchases need.
		shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account("hsing.user@gmail.com", "com.google"));

		// The phone's video codec chip encodes H.264 (stubs/test/device).
		device.HardwareCodecs.install();
	}

	/** Answers bindService for each service the manifest declares with the service's own binder. */
	private void bindServices() {
		try {
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
			if (pi.services == null) return;
			for (ServiceInfo si : pi.services) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(si.name);
				Intent intent = new Intent(app, cls);
				Service s = Robolectric.buildService(cls, intent).create().get();
				services.put(si.name, s);
				IBinder binder = s.onBind(intent);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs onStartCommand of the service each startService call names, as the system does. */
	private boolean deliverServiceStarts() {
		boolean any = false;
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Service s = started.getComponent() == null ? null : services.get(started.getComponent().getClassName());
			if (s != null) {
				s.onStartCommand(started, 0, ++startId);
				any = true;
			}
		}
		return any;
	}

	/** The device's media player knows how long each file it plays lasts (a WAV or mp3 file, or an MP4's movie header); it prepares one in prepareMillis (a slow network's stream takes longer). */
	public static void playsAudioFiles(final int prepareMillis) {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() { @Override public ShadowMediaPlayer.MediaInfo get(DataSource ds) { return new ShadowMediaPlayer.MediaInfo(device.Mp4Retriever.lengthOf(location(ds)), prepareMillis); } });
	}

	private static String location(DataSource ds) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(ds);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the LAUNCHER activity as the launcher does. With the app's screens open, a device brings
	 * them back instead: a test that starts the app again closes them first (closeAll).
	 */
	public Activity launch() {
		if (!stack.isEmpty()) return top();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null) throw new IllegalStateException("no LAUNCHER activity in the manifest");
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return start(launch, null, -1);
	}

	/** The user closes every screen of the app (back on each, as far as the app lets go). */
	public void closeAll() {
		for (int i = 0; i < 20 && top() != null; i++) {
			top().finish();
			idle(0);
		}
	}

	/** Launches the app as a user does: the user allows storage on the app's own request. */
	public Activity startApp() {
		launch();
		idle(100);
		tap("confirm_dialog_positive");
		idle(2500);
		return top();
	}

	/** Opens a screen as the app's startActivity does (the screen on top pauses and stops). */
	public Activity start(Intent intent) {
		if (stack.isEmpty()) return start(intent, null, -1);
		app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		idle(0);
		return top();
	}

	private Activity start(Intent intent, Entry parent, int requestCode) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, parcelled(intent));
			Entry e = new Entry(c, parent, requestCode);
			stack.add(e);
			reportTopTask();
			c.setup();
			resumed = e;
			showSurfaces(c.get());
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The device's display gives each SurfaceView of a new screen (GL views aside) a surface once
	 * it is laid out: surfaceCreated, then surfaceChanged with the view's size; each TextureView
	 * with a listener its SurfaceTexture (onSurfaceTextureAvailable).
	 */
	private static void showSurfaces(Activity a) {
		View root = a.getWindow().getDecorView();
		root.post(new Runnable() {
			@Override
			public void run() {
				for (View v : views(root, new Predicate<View>() { @Override public boolean test(View v) { return v instanceof android.view.SurfaceView && !(v instanceof android.opengl.GLSurfaceView); } })) {
					org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = ((org.robolectric.shadows.ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(v)).getFakeSurfaceHolder();
					for (android.view.SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
					holder.emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
				}
				for (View v : views(root, new Predicate<View>() { @Override public boolean test(View v) { return v instanceof android.view.TextureView && ((android.view.TextureView) v).getSurfaceTextureListener() != null; } })) ((android.view.TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), v.getWidth(), v.getHeight());
			}
		});
	}

	/** The least real time a wait gives the app: a loaded machine may take that long (a wait ends as soon as what it waits for holds). */
	public static final long LEAST_WAIT = 60000;

	/**
	 * Runs the app until the condition holds or the real time is up (millis, at least LEAST_WAIT):
	 * the app's network and protocol answers come on other threads. A condition that throws, as on
	 * a view the screen does not have yet, does not hold yet; when the time is up it throws that
	 * again. Returns whether it holds.
	 */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + Math.max(millis, LEAST_WAIT);
		while (true) {
			RuntimeException failed = null;
			try {
				if (condition.getAsBoolean()) return true;
			} catch (RuntimeException e) {
				failed = e;
			}
			if (System.currentTimeMillis() > end) {
				if (failed != null) throw failed;
				return false;
			}
			idle(50);
		}
	}

	/** The view of an id name once the screen has it (the app may still be loading it). */
	private View found(final String idName) {
		final View[] v = {null};
		waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { v[0] = find(idName); return true; } }, 0);
		return v[0];
	}

	/** Waits until the top screen is a cls. */
	public boolean waitTop(final Class<?> cls, long millis) {
		return waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return cls.isInstance(top()); } }, millis);
	}

	/** Waits until the screen shows the text. */
	public boolean waitText(final String text, long millis) {
		return waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return texts(screen()).contains(text); } }, millis);
	}

	/** Waits until the screen or a popup over it shows the text. */
	public boolean waitSeen(final String text, long millis) {
		return waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return seen().contains(text); } }, millis);
	}

	/** Waits until the app has shown a toast with the text. */
	public boolean waitToast(final String text, long millis) {
		return waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return String.valueOf(toast()).contains(text) || toasts().contains(text); } }, millis);
	}

	/** Waits until the view of an id name shows. */
	public boolean waitShown(final String idName, long millis) {
		return waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return shows(idName); } }, millis);
	}

	/** Waits until the view of an id name shows the text. */
	public boolean waitTextIn(final String idName, final String text, long millis) {
		return waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return shows(idName) && texts(find(idName)).contains(text); } }, millis);
	}

	/** The text of the view of an id name. */
	public String text(String idName) {
		return ((TextView) find(idName)).getText().toString();
	}

	/** Whether the view of an id name shows. */
	public boolean shows(String idName) {
		try {
			return find(idName).isShown();
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The texts of the screen and of the popups over it. */
	public String seen() {
		StringBuilder sb = new StringBuilder(texts(screen()));
		for (View p : popups()) sb.append(texts(p));
		return sb.toString();
	}

	/** The main screen's page (fragment) of that class. */
	public <T extends androidx.fragment.app.Fragment> T page(Class<T> page) {
		return page.cast(pages().getItem(pageIndex(page)));
	}

	private androidx.fragment.app.FragmentStatePagerAdapter pages() {
		return (androidx.fragment.app.FragmentStatePagerAdapter) ((androidx.viewpager.widget.ViewPager) top().findViewById(com.cwj.hsing.R.id.main_view_pager)).getAdapter();
	}

	/** The index of the main screen's page of that class. */
	private int pageIndex(Class<?> page) {
		androidx.fragment.app.FragmentStatePagerAdapter pages = pages();
		for (int i = 0; i < pages.getCount(); i++) if (page.isInstance(pages.getItem(i))) return i;
		throw new IllegalStateException("no page " + page.getSimpleName());
	}

	/** A new host over freshly started stand-ins (StandIns.start). */
	public static AppHost withStandIns() {
		StandIns.start();
		return new AppHost();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/**
	 * Runs the main looper for the given time, in steps that also give the app's background threads
	 * (HTTP, the protocol stand-in) real time to answer, then follows what the app started or finished.
	 */
	public void idle(long millis) {
		long left = millis;
		do {
			long step = Math.min(left, 100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			try {
				Thread.sleep(Math.max(step / 5, 5));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			left -= step;
			for (int round = 0; round < 20 && follow(); round++) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			reportTopTask();
		} while (left > 0);
	}

	/** The device's running task shows the top activity (ActivityManager.getRunningTasks). */
	private void reportTopTask() {
		Activity a = top();
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.topActivity = a == null ? null : a.getComponentName();
		task.baseActivity = stack.isEmpty() ? null : stack.get(0).controller.get().getComponentName();
		shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
				.setTasks(a == null ? new ArrayList<>() : java.util.Collections.singletonList(task));
	}

	/**
	 * Follows what the app started or finished, in a device's order: the screen on top pauses, the
	 * next one shows (a new one is created, or a running one resumes, first taking a new intent when
	 * its launch mode or the intent's flags reuse it), then the one hidden or finished stops and the
	 * finished ones are destroyed.
	 */
	private boolean follow() {
		boolean changed = answerPermissions() | deliverServiceStarts();
		List<Entry> gone = new ArrayList<>();
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).controller.get();
			if (a.isFinishing() || a.isDestroyed()) gone.add(stack.remove(i));
		}
		Entry parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		int requestCode = -1;
		if (parent != null) {
			ShadowActivity.IntentForResult r = shadowOf(parent.controller.get()).getNextStartedActivityForResult();
			if (r != null) requestCode = r.requestCode;
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null && next.getComponent() == null) {
			if (parent != null && requestCode >= 0 && takePhoto(next)) {
				shadowOf(parent.controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
				changed = true;
			}
			next = null;
		}
		if (next == null && gone.isEmpty()) return changed;
		Entry target = next == null ? null : reused(next, gone);
		if (next != null && target == null) parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		Entry shown = resumed;
		Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (shown != null && (next != null || shown != top) && !shown.controller.get().isDestroyed()) {
			shown.controller.pause();
			resumed = null;
		}
		reportTopTask();
		if (next != null && target == null) {
			start(next, parent, requestCode);
			results(gone);
		} else if (top != null && resumed == null) {
			if (target != null) {
				System.out.println("[host] new intent -> " + top.controller.get().getClass().getSimpleName());
				top.controller.newIntent(parcelled(next));
			}
			if (top != shown) top.controller.restart();
			results(gone);
			top.controller.resume();
			resumed = top;
		} else {
			results(gone);
		}
		if (shown != null && shown != resumed && !gone.contains(shown)) shown.controller.stop();
		for (Entry e : gone) {
			if (e.controller.get().isDestroyed()) continue;
			if (e == shown) e.controller.stop();
			e.controller.destroy();
		}
		return true;
	}

	/**
	 * The running screen an intent brings back, as the manifest's launch mode and the intent's flags
	 * say, with the screens above it finished (all of them for CLEAR_TASK); null when a new one opens.
	 */
	private Entry reused(Intent intent, List<Entry> gone) {
		int mode;
		try {
			mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			mode = android.content.pm.ActivityInfo.LAUNCH_MULTIPLE; // not in the manifest: standard
		}
		int flags = intent.getFlags();
		boolean clearTask = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
		boolean clearTop = mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		boolean singleTop = mode != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		int at = -1;
		for (int i = stack.size() - 1; i >= 0 && at < 0 && !clearTask; i--) {
			if (stack.get(i).controller.get().getClass().getName().equals(intent.getComponent().getClassName())
					&& (clearTop || singleTop && i == stack.size() - 1)) at = i;
		}
		int keep = clearTask ? 0 : at < 0 ? stack.size() : singleTop ? at + 1 : at;
		while (stack.size() > keep) {
			Entry e = stack.remove(stack.size() - 1);
			e.controller.get().finish();
			gone.add(e);
		}
		return at >= 0 && singleTop ? stack.get(at) : null;
	}

	/** Hands each finished screen's result to the screen that asked for it. */
	private void results(List<Entry> gone) {
		for (Entry e : gone) {
			if (e.parent != null && e.requestCode >= 0 && stack.contains(e.parent)) {
				ShadowActivity sa = shadowOf(e.controller.get());
				shadowOf(e.parent.controller.get()).callOnActivityResult(e.requestCode, sa.getResultCode(), parcelled(sa.getResultIntent()));
			}
		}
	}

	/** The copy of an intent a device hands a screen: written to a parcel and read back, extras and all. */
	private static Intent parcelled(Intent intent) {
		if (intent == null) return null;
		android.os.Parcel p = android.os.Parcel.obtain();
		try {
			intent.writeToParcel(p, 0);
			p.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(p);
		} finally {
			p.recycle();
		}
	}

	/**
	 * The device's camera and crop apps: a photo (a plain picture) written where the app asked.
	 * Returns false for other outside apps, which this host has none of.
	 */
	private boolean takePhoto(Intent intent) {
		if (!android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
				&& !"com.android.camera.action.CROP".equals(intent.getAction())) return false;
		android.net.Uri out = intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		if (out == null) return false;
		android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
		photo.eraseColor(android.graphics.Color.MAGENTA);
		try (java.io.OutputStream os = "file".equals(out.getScheme())
				? new java.io.FileOutputStream(out.getPath()) : app.getContentResolver().openOutputStream(out)) {
			photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, os);
			System.out.println("[host] photo -> " + out);
			return true;
		} catch (IOException e) {
			throw new IllegalStateException("cannot write the photo to " + out, e);
		}
	}

	private final List<Object> answered = new ArrayList<>();

	/** The user allows what the top activity asks for (a device's permission dialog over it). */
	private boolean answerPermissions() {
		Activity a = top();
		if (a == null) return false;
		ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		if (r == null || answered.contains(r)) return false;
		answered.add(r);
		shadowOf(app).grantPermissions(r.requestedPermissions);
		int[] results = new int[r.requestedPermissions.length];
		// the permission dialog pauses the screen under it; the answer comes before it resumes
		Entry shown = resumed;
		if (shown != null) shown.controller.pause();
		a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
		if (shown != null) shown.controller.resume();
		return true;
	}

	/** The root view the user sees on top: a showing dialog, else the top activity's window. */
	public View screen() {
		Dialog d = showingDialog();
		if (d != null) return d.getWindow().getDecorView();
		Activity a = top();
		return a == null ? null : a.getWindow().getDecorView();
	}

	/** An id name's id; a view the app numbers itself (a bottom bar's items) goes by the number the dump shows, e.g. 0x1. */
	private int idOf(String idName) {
		return idName.startsWith("0x") ? Integer.decode(idName) : app.getResources().getIdentifier(idName, "id", app.getPackageName());
	}

	/** The view of an id name: the app's ids, else the platform's (a dialog's button1, ...). */
	public View find(String idName) {
		int id = idOf(idName);
		if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
		if (id == 0) throw new IllegalArgumentException("no id " + idName);
		View v = null;
		for (View p : popups()) if (v == null) v = p.findViewById(id);
		if (v == null) v = screen().findViewById(id);
		if (v == null && top() != null) v = top().findViewById(id);
		if (v == null) throw new IllegalStateException("no view #" + idName + " on " + top());
		return v;
	}

	/** The root views of the popup windows showing over the screen (a gift panel, a share sheet), newest first. */
	public static List<View> popups() {
		List<View> out = new ArrayList<>();
		try {
			Class<?> g = Class.forName("android.view.WindowManagerGlobal");
			Field f = g.getDeclaredField("mViews");
			f.setAccessible(true);
			for (Object v : new ArrayList<>((List<?>) f.get(g.getMethod("getInstance").invoke(null)))) {
				if (v.getClass().getName().contains("PopupDecorView") && ((View) v).isShown()) out.add(0, (View) v);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}

	/** Taps a view as a user does, once the screen has it: a disabled view takes no tap. */
	public void tap(String idName) {
		View v = found(idName);
		if (!v.isEnabled()) {
			System.out.println("[step] #" + idName + " is disabled");
			return;
		}
		if (!v.performClick() && v.getParent() instanceof View) ((View) v.getParent()).performClick();
		idle(0);
	}

	/** Touches the middle of a view with a finger (down, up) for views that follow touches, not clicks. */
	public void touch(String idName) {
		touch(found(idName));
	}

	public void touch(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
		android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
		idle(0);
	}

	/** Taps the n-th (from 1) visible view of an id on the screen once it shows, e.g. the third row of a list. */
	public void tap(String idName, int n) {
		int id = idOf(idName);
		if (id == 0) throw new IllegalArgumentException("no id " + idName);
		final List<View> found = new ArrayList<>();
		waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { found.clear(); found.addAll(views(screen(), new Predicate<View>() { @Override public boolean test(View v) { return v.getId() == id; } })); return found.size() >= n; } }, 0);
		if (found.size() < n) throw new IllegalStateException("only " + found.size() + " visible #" + idName + " on " + top());
		click(found.get(n - 1), "#" + idName + "[" + n + "]");
	}

	/** Taps the n-th (from 1) child of the view of an id once it has it, e.g. an icon in a row of icons without ids or text. */
	public void tapChild(String idName, int n) {
		final ViewGroup row = (ViewGroup) found(idName);
		waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return row.getChildCount() >= n; } }, 0);
		if (row.getChildCount() < n) throw new IllegalStateException("only " + row.getChildCount() + " children in #" + idName + " on " + top());
		click(row.getChildAt(n - 1), "#" + idName + " child " + n);
	}

	/** Taps the view showing a text as a user does: the nearest clickable view that holds it. */
	public void tapText(String text) {
		tapText(text, 1);
	}

	/** Taps the n-th (from 1) view showing a text once it shows, e.g. the same tab name on the second page of a pager. */
	public void tapText(String text, int n) {
		final List<View> found = new ArrayList<>();
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				found.clear();
				for (View p : popups()) found.addAll(views(p, showing(text)));
				found.addAll(views(screen(), showing(text)));
				return found.size() >= n;
			}
		}, 0);
		if (found.size() < n) throw new IllegalStateException("no visible text \"" + text + "\" (" + n + ") on " + top());
		click(found.get(n - 1), "\"" + text + "\"");
	}

	/** Clicks a view, or, for a row of a list or grid, the row as the list's item. */
	private void click(View v, String what) {
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof android.widget.AdapterView)) v = (View) v.getParent();
		if (!v.isEnabled()) {
			System.out.println("[step] " + what + " is disabled");
			return;
		}
		if (v.getParent() instanceof android.widget.AdapterView && !v.isClickable()) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else if (!v.performClick() && v.getParent() instanceof View) ((View) v.getParent()).performClick();
		idle(0);
	}

	/** The visible views under v (v too) that match, in tree order. */
	public static List<View> views(View v, java.util.function.Predicate<View> match) {
		List<View> out = new ArrayList<>();
		collect(v, match, out);
		return out;
	}

	private static void collect(View v, java.util.function.Predicate<View> match, List<View> out) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (match.test(v)) out.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), match, out);
		}
	}

	private static java.util.function.Predicate<View> showing(String text) {
		return new Predicate<View>() { @Override public boolean test(View v) { return v instanceof TextView && text.contentEquals(((TextView) v).getText()); } };
	}

	/** The first visible view under root that shows the text, or null. */
	public static View findText(View root, String text) {
		List<View> found = views(root, showing(text));
		return found.isEmpty() ? null : found.get(0);
	}

	/** Every visible text under v, one a line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		for (View t : views(v, new Predicate<View>() { @Override public boolean test(View x) { return x instanceof TextView; } })) sb.append(((TextView) t).getText()).append('\n');
		return sb.toString();
	}

	/** The texts of every toast the app has shown, one a line. */
	public static String toasts() {
		StringBuilder sb = new StringBuilder();
		for (android.widget.Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) sb.append(texts(t.getView()));
		return sb.toString();
	}

	/** The text of the app's last toast (ToastUtils shows it in its title line), or null when none. */
	public static String toast() {
		android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
		if (t == null) return null;
		View title = t.getView() == null ? null : t.getView().findViewById(com.cwj.hsing.R.id.toast_layout_title);
		return title == null ? org.robolectric.shadows.ShadowToast.getTextOfLatestToast() : ((TextView) title).getText().toString();
	}

	/** Taps the main screen's bottom tab whose page is of that class. */
	public void tapTab(Class<?> page) {
		((ViewGroup) ((ViewGroup) top().findViewById(com.cwj.hsing.R.id.main_bottom_tab)).getChildAt(0)).getChildAt(pageIndex(page)).performClick();
	}

	/** From a fresh start: allow storage, "has account", pick the first country, type, log in. */
	public Activity logIn(String phone, String password) {
		startApp();
		tap("activity_guide_login_btn");
		signIn(phone, password);
		waitTop(com.quavovo.hsing.activity.MainActivity.class, 10000);
		idle(1000);
		return top();
	}

	/**
	 * From the main screen: Sing, then the n-th (from 1) view of an id in the song list (a song's
	 * button, or the song without accompaniment), on to the lyric-mark screen with its lyric shown.
	 */
	public void openLyricScreen(String idName, int n) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		tap("main_sing_btn");
		if (!waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return views(screen(), new Predicate<View>() { @Override public boolean test(View v) { return v.getId() == id; } }).size() >= n; } }, 10000)) throw new AssertionError("no song list on " + top());
		tap(idName, n);
		// a song's button opens at once; the one without accompaniment does nothing until the list
		// has that song from the backend: the user taps it again
		final long[] tapped = {System.currentTimeMillis()};
		waitFor(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				if (!(top() instanceof com.quavovo.hsing.activity.HotMusicActivity) || showingDialog() != null) return true;
				if (System.currentTimeMillis() - tapped[0] > 1000) {
					tapped[0] = System.currentTimeMillis();
					tap(idName, n);
				}
				return false;
			}
		}, 0);
		if (!waitTop(com.quavovo.hsing.activity.LyricMarkActivity.class, 5000)) throw new AssertionError("no lyric screen: " + top());
		if (!waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return top().findViewById(com.cwj.hsing.R.id.content_linear_layout).getVisibility() == View.VISIBLE; } }, 15000)) throw new AssertionError("the lyric did not show");
	}

	/** On the login screen: picks the first country, types phone and password, taps Log in. */
	public void signIn(String phone, String password) {
		tap("country_and_zone_rlayout");
		waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return top().findViewById(com.cwj.hsing.R.id.item_country_total_layout) != null; } }, 15000);
		tap("item_country_total_layout");
		type("activity_account_login_phone_number", phone);
		type("activity_account_login_password", password);
		tap("activity_account_login_btn_login");
	}

	/** From the main screen: Me > Settings > log out, then the other account logs in (past the start ad the first login saved). */
	public void switchTo(String phone, String password) {
		while (!(top() instanceof com.quavovo.hsing.activity.MainActivity)) back();
		tapText("Me");
		tap("fragment_me_set_ll");
		tap("activity_setting_exit_tv");
		tap("confirm_dialog_positive");
		if (!waitTop(com.quavovo.hsing.activity.AccountLoginActivity.class, 15000)) throw new AssertionError("no login screen: " + top());
		signIn(phone, password);
		if (!waitFor(new BooleanSupplier() { @Override public boolean getAsBoolean() { return top() instanceof com.quavovo.hsing.activity.MainActivity || top() instanceof com.quavovo.hsing.activity.AdsActivity; } }, 15000)) throw new AssertionError("no main screen: " + top());
		idle(1000);
		if (top() instanceof com.quavovo.hsing.activity.AdsActivity) tap("jump_text");
		if (!waitTop(com.quavovo.hsing.activity.MainActivity.class, 15000)) throw new AssertionError("no main screen: " + top());
	}

	/** The device's position, as its GPS and network location sources report it (nearby users). */
	public void locate(double lat, double lng) {
		android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		for (String p : new String[]{android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
			android.location.Location l = new android.location.Location(p);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(p, true);
			shadowOf(lm).simulateLocation(l);
		}
	}

	public void type(String idName, String text) {
		((TextView) found(idName)).setText(text);
		idle(0);
	}

	/**
	 * The device's audio: the microphone hears a WAV file (16-bit PCM, any rate and channels, then
	 * silence), at the rate and channels the app's AudioRecord asks for, and delivers it in real
	 * time; the speaker plays each AudioTrack in real time, so a write blocks as on a device.
	 */
	public void micFrom(java.io.File wav) {
		final short[] pcm;
		final int rate, channels;
		try {
			ByteBuffer b = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			int p = 12, fmtRate = 0, fmtChannels = 0;
			while (p + 8 <= b.limit() && b.getInt(p) != 0x61746164) { // chunks up to "data"
				if (b.getInt(p) == 0x20746d66) { fmtChannels = b.getShort(p + 10); fmtRate = b.getInt(p + 12); }
				p += 8 + b.getInt(p + 4);
			}
			if (b.getInt(0) != 0x46464952 || fmtRate == 0 || p + 8 > b.limit()) throw new IllegalArgumentException("not a WAV file: " + wav);
			b.position(p + 8).limit(Math.min(b.limit(), p + 8 + b.getInt(p + 4)));
			pcm = new short[b.remaining() / 2];
			b.asShortBuffer().get(pcm);
			rate = fmtRate;
			channels = fmtChannels;
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read " + wav, e);
		}
		final Map<Object, org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource> heard = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
		org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			@Override
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord rec) {
				return heard.computeIfAbsent(rec, new Function<Object, ShadowAudioRecord.AudioRecordSource>() {
				@Override
				public ShadowAudioRecord.AudioRecordSource apply(Object r) {
					return new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
					final int outRate = rec.getSampleRate(), outChannels = rec.getChannelCount();
					final long[] frames = {0}, due = {0};
		
					@Override
					public int readInShortArray(short[] out, int off, int size, boolean blocking) {
						int n = size / outChannels;
						for (int i = 0; i < n; i++) {
							int src = (int) ((frames[0] + i) * rate / outRate) * channels, sum = 0;
							for (int c = 0; c < channels && src + c < pcm.length; c++) sum += pcm[src + c];
							for (int c = 0; c < outChannels; c++) out[off + i * outChannels + c] = (short) (sum / channels);
						}
						frames[0] += n;
						realTime(due, n * 1000_000_000L / outRate, 500_000_000L, 0);
						return n * outChannels;
					}
		
					@Override
					public int readInByteArray(byte[] out, int off, int size, boolean blocking) {
						short[] s = new short[size / 2];
						int n = readInShortArray(s, 0, s.length, blocking);
						ByteBuffer.wrap(out, off, n * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s, 0, n);
						return n * 2;
					}
				};
				}
			});
			}
		});
		final Map<Object, long[]> played = new java.util.WeakHashMap<>();
		org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				long[] due;
				synchronized (played) {
					due = played.computeIfAbsent(track, new Function<Object, long[]>() { @Override public long[] apply(Object t) { return new long[1]; } });
				}
				long bytesPerSecond = (long) format.getSampleRate() * format.getChannelCount() * 2;
				realTime(due, data.length * 1000_000_000L / bytesPerSecond, 0, 100_000_000L);
			}
		});
	}

	/**
	 * Moves a device's clock on by the time its data lasts (a clock that fell behind catches up by at
	 * most its buffer's time) and waits until that time, less a lead.
	 */
	private static void realTime(long[] due, long nanos, long buffer, long lead) {
		long now = System.nanoTime();
		due[0] = Math.max(due[0], now - buffer) + nanos;
		long wait = due[0] - lead - now;
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void back() {
		Dialog d = showingDialog();
		if (d != null) d.onBackPressed();
		else top().onBackPressed();
		idle(0);
	}

	/**
	 * Plays a list of user steps separated by ';': tap:ID, tap:ID#N (the N-th visible view of an id),
	 * child:ID#N (the N-th child of the view of an id), text:TEXT (the view showing a text),
	 * type:ID=TEXT, wait:MS, back, link:URI (the user taps a link). After each step it prints
	 * the text of each toast the step showed and the view tree of a dialog that opened.
	 */
	public void play(String steps, StepListener listener) {
		if (steps == null || steps.trim().isEmpty()) return;
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
			String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
			System.out.println("[step] " + step);
			int toasts = shadowOf(app).getShownToasts().size();
			Dialog dialog = showingDialog();
			switch (verb) {
				case "tap":
					if (arg.contains("#")) tap(arg.substring(0, arg.indexOf('#')), Integer.parseInt(arg.substring(arg.indexOf('#') + 1)));
					else tap(arg);
					break;
				case "text": if (arg.matches(".*#[0-9]+")) tapText(arg.substring(0, arg.lastIndexOf('#')), Integer.parseInt(arg.substring(arg.lastIndexOf('#') + 1))); else tapText(arg); break;
				case "touch": touch(arg); break;
				case "child": tapChild(arg.substring(0, arg.indexOf('#')), Integer.parseInt(arg.substring(arg.indexOf('#') + 1))); break;
				case "type": type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
				case "wait": idle(Long.parseLong(arg)); break;
				case "locate": locate(Double.parseDouble(arg.split(",")[0]), Double.parseDouble(arg.split(",")[1])); break;
				case "contact": device.Contacts.add(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
				case "back": back(); break;
				case "link": link(arg); break;
				default: if (listener != null) listener.onStep(verb, arg); else throw new IllegalArgumentException(step);
			}
			tell(toasts, dialog);
		}
	}

	/** The user taps a link (a notification's, a page's): the device opens the activity whose intent filter takes it. */
	private void link(String uri) {
		Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		android.content.pm.ResolveInfo ri = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
		if (ri == null) throw new IllegalStateException("no activity takes " + uri);
		start(view.setClassName(ri.activityInfo.packageName, ri.activityInfo.name));
	}

	/**
	 * The dialog on top: the last shown that still shows (one shown later may have closed), over
	 * the top activity (a dialog of a screen underneath is hidden behind the top one).
	 */
	private Dialog showingDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (!d.isShowing()) continue;
			android.content.Context c = d.getContext();
			while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
			if (!(c instanceof Activity) || c == top()) return d;
		}
		return null;
	}

	/** Prints what the app told the user during a step: its toasts and a dialog that opened. */
	private void tell(int toastsBefore, Dialog dialogBefore) {
		List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
		for (int i = toastsBefore; i < shown.size(); i++) {
			StringBuilder sb = new StringBuilder();
			for (View v : views(shown.get(i).getView(), new Predicate<View>() { @Override public boolean test(View v) { return v instanceof TextView && ((TextView) v).length() > 0; } })) sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
			if (sb.length() == 0 && i == shown.size() - 1) sb.append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			System.out.println("[toast] " + sb);
		}
		Dialog d = showingDialog();
		if (d != null && d != dialogBefore) {
			StringBuilder sb = new StringBuilder();
			dump(d.getWindow().getDecorView(), 0, sb);
			System.out.println("[dialog] " + d.getClass().getName() + "\n" + sb);
		}
	}

	public interface StepListener {
		void onStep(String verb, String arg);
	}

	/** Prints the visible view tree: class, id name, bounds, text. */
	public static void dump(View v, int depth, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		for (int i = 0; i < depth; i++) out.append("  ");
		out.append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			try {
				String name = v.getResources().getResourceEntryName(v.getId());
				out.append(" #").append(name);
			} catch (Exception e) {
				out.append(" #0x").append(Integer.toHexString(v.getId()));
			}
		}
		out.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
				.append(v.getWidth()).append('x').append(v.getHeight()).append(']');
		if (v instanceof TextView) out.append(" \"").append(((TextView) v).getText()).append('"');
		out.append('\n');
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1, out);
		}
	}
}
