/*
 * Stands in for the device around the app under Robolectric: a Host starts a RadioBackend and puts
 * its address in the rc.server property, answers the shadow media player by probing stream URLs
 * with real HTTP requests, and keeps a list of activity controllers as the back stack. runUntil is
 * the loop every wait goes through: it idles the main looper in 20 ms slices, creates the services
 * and launches the activities the app started, treats a started intent without a component as
 * another app covering the app, and calls settle so finished activities are destroyed and front
 * follows. start and startTo drive that loop from the splash screen and fill in the registration
 * email when asked. endApp, closeAll and stop undo the activities, the static app state, the
 * backend and the property between tests.
 */
package com.bralevio.wls_64746703.rc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.bralevio.rc.core.streaming.StreamingService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import rc.backend.RadioBackend;

/**
 * Does the host's part under Robolectric: starts the backend replacement and points the app at it,
 * creates the services the app starts, keeps the activities it opens as the device's back stack
 * does (the newest is in front; Back and finish close it, then it is destroyed and the one below comes
 * back), runs the main looper in step with real time, and saves screenshots.
 */
public class Host {
	/**
	 * The backend is started with port 0 and its real port is read back through getPort, so the
	 * address in rc.server always names the port actually in use.
	 */
	public final RadioBackend backend;
	/**
	 * Top of the stack, or null when it is empty; set by settle and closeAll, and it stays the
	 * covered activity while outside is set.
	 */
	public Activity front;
	/** The activities the app opened, the front one last; a finished one is destroyed and leaves. */
	private final java.util.List<ActivityController<? extends Activity>> stack = new java.util.ArrayList<>();
	/** Another app's screen (a link's browser) over the app, until Back closes it. */
	public Intent outside;
	/**
	 * Counts screenshots so each file gets the next two-digit prefix (01, 02, ...); it is never
	 * reset within a Host.
	 */
	private int shot;

	static {
		// As on the device, URL.getContent() hands back the answer's stream whatever its type (the
		// JVM's own handlers turn an image into an image object).
		try {
			// The factory may be set only once per JVM, so a second call ends in the Error caught
			// below.
			java.net.URLConnection.setContentHandlerFactory(type -> new java.net.ContentHandler() {
				@Override
				public Object getContent(java.net.URLConnection c) throws java.io.IOException {
					// The content type is ignored, so an image, text or anything else comes back
					// as the raw input stream.
					return c.getInputStream();
				}
			});
		} catch (Error e) {
			// already set for the JVM (by this class in another Robolectric sandbox)
		}
	}

	/**
	 * The backend must be running before its port can go into rc.server and before the media
	 * player provider probes it.
	 */
	public Host(String catalog) throws Exception {
		backend = RadioBackend.start(catalog, 0);
		System.setProperty("rc.server", "http://127.0.0.1:" + backend.getPort() + "/rc");
		// The device's media player: a stream the backend serves prepares after 200 ms and plays for
		// an hour (a live stream); one it does not serve cannot be opened.
		ShadowMediaPlayer.setMediaInfoProvider(source -> served((String) ReflectionHelpers.getField(source, "dataSource"))
				? new ShadowMediaPlayer.MediaInfo(3600000, 200) : null);
	}

	/**
	 * Makes a real request for the URL: only a 200 answer counts as served; another status, a
	 * malformed or non-HTTP URL (the cast fails) or a refused connection all land in the catch and
	 * give false, so the provider returns null.
	 */
	private static boolean served(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			try {
				return c.getResponseCode() == 200;
			} finally {
				// Runs whether getResponseCode returned or threw, so the probe's connection is
				// always released.
				c.disconnect();
			}
		} catch (Exception e) {
			return false;
		}
	}

	public Application app() {
		return (Application) org.robolectric.RuntimeEnvironment.getApplication();
	}

	/**
	 * Null on an empty stack, which launch and settle both handle.
	 */
	private ActivityController<? extends Activity> top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Opens an activity in front, as the device does: the one below pauses, then stops once the new one shows. */
	public Activity launch(Class<? extends Activity> cls, Intent intent) {
		// While another app covers the app, the front activity is already paused and stopped by
		// cover, so nothing is paused or stopped again.
		ActivityController<? extends Activity> below = outside == null ? top() : null;
		if (below != null) {
			below.pause();
		}
		// setup takes the new activity through create, start and resume before it is made visible.
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		visible(top().get(), true);
		if (below != null) {
			// The one below stops only after the new window shows, matching the device's order.
			stop(below);
		}
		// settle catches an activity that finished during its own creation and sets front, which
		// is returned.
		settle();
		return front;
	}

	/**
	 * As the device does: a finished activity is destroyed; when it was in front and opened nothing
	 * in its place, the one below comes back (restart, resume). The lowest unfinished activity is
	 * the task's root.
	 */
	private void settle() {
		// Walks from the front down, so removing entry i leaves the entries still to visit at the
		// same indices.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			// Only the top entry counts as in front, and only while no other app covers it.
			boolean inFront = i == stack.size() - 1 && outside == null;
			// A finishing front activity that has already started another is kept: a later
			// runUntil launches the new one on top (pausing and stopping this one), and then this
			// one is destroyed as a finished entry below without bringing anything back.
			if (!c.get().isFinishing() || inFront && shadowOf(app()).peekNextStartedActivity() != null) {
				continue;
			}
			stack.remove(i);
			if (inFront) {
				// Order on the device: the finished one pauses, the one below restarts and
				// resumes, and only then does the finished one stop.
				c.pause();
				if (i > 0) {
					toFront(stack.get(i - 1));
				}
				stop(c);
			}
			c.destroy();
		}
		// The first entry is the task root; each later entry is a root only while every entry
		// before it is finishing, so [A finishing, B] marks both, while [A, B] marks only A.
		boolean root = true;
		for (ActivityController<? extends Activity> c : stack) {
			shadowOf(c.get()).setIsTaskRoot(root);
			root &= c.get().isFinishing();
		}
		front = stack.isEmpty() ? null : top().get();
	}

	/** Brings a stopped activity back to the front; as the device's window manager does, its window shows again. */
	private static void toFront(ActivityController<? extends Activity> c) {
		// restart runs the restart and start callbacks before resume brings the activity to the
		// front.
		visible(c.restart().resume().get(), true);
	}

	/** Stops an activity; its window no longer shows. */
	private static void stop(ActivityController<? extends Activity> c) {
		visible(c.stop().get(), false);
	}

	/** The window manager's part (here no window is shown on its own): the app's window shows or hides. */
	private static void visible(Activity a, boolean visible) {
		// The decor view's parent is the window's view root once the window is attached; before
		// that it is null and nothing is sent. dispatchAppVisibility is not public API, so it is
		// called by reflection.
		Object root = a.getWindow().getDecorView().getParent();
		if (root != null) {
			ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, visible));
		}
	}

	/** Another app's screen (a link's browser, or one the person opens) covers the app until Back: the front activity pauses and stops. */
	public void cover(Intent other) {
		// Needs a non-empty stack; the covered activity stays in the stack, and launch, settle and
		// back treat it as not in front while outside is set.
		stop(top().pause());
		outside = other;
	}

	/** The address of a server that is down (nothing listens on its port). */
	public static String downServer() throws java.io.IOException {
		// Port 0 lets the system pick a free port, and try-with-resources closes the socket before
		// the address is returned, so nothing listens there.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/rc";
		}
	}

	/** The device's Back: closes another app's screen over the app, else the front activity handles it (by default it finishes). */
	public void back() {
		// Back only drops the other app's screen and brings the stopped front activity back; the
		// app receives no Back.
		if (outside != null) {
			outside = null;
			toFront(top());
		} else {
			// If the activity finishes in onBackPressed, settle destroys it and resumes the one
			// below.
			front.onBackPressed();
			settle();
		}
	}

	/** The device's network is Wi-Fi (so playing asks nothing about the carrier). */
	public static void onWifi() {
		// Static and applied to the current application's connectivity manager, so it has to run
		// after Robolectric has set up the test's application and before the app checks the
		// network.
		shadowOf((android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
	}

	/** The showing popup whose message is text, or null. */
	public static android.app.Dialog popup(String text) {
		// Goes over every dialog Robolectric recorded as shown, skips ones no longer showing and
		// ones without a popup_message view, and matches the message text exactly.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			android.widget.TextView m = d.isShowing() ? (android.widget.TextView) d.findViewById(R.id.popup_message) : null;
			if (m != null && text.equals(m.getText().toString())) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Ends what a test's app left behind in static state: leaves it (host given), runs the app's
	 * teardown when it was initialized, stops a streaming service left from an earlier test and
	 * clears the panes' history.
	 */
	public static void endApp(Host host) {
		// A null host skips closing activities, as in a setUp where no Host exists yet.
		if (host != null) {
			host.closeAll();
		}
		// Only an initialized application is cleared; without it the static instance is left as it
		// is.
		com.bralevio.rc.core.AppletApplication app = com.bralevio.rc.core.AppletApplication.getInstance();
		if (app != null && app.isInitialized()) {
			app.clear();
		}
		if (com.bralevio.rc.core.streaming.StreamingService.getInstance() != null) {
			com.bralevio.rc.core.streaming.StreamingService.getInstance().stopService();
		}
		// the panes' browse/search history is static (it outlives the panes)
		for (SearchPane.Mode m : SearchPane.Mode.values()) {
			((java.util.Stack<?>) SearchPane.getStack(m)).clear();
		}
	}

	/** A copy of the shared catalog with each (from, to) pair of edits replaced; its path. */
	public static String catalog(String... edits) throws Exception {
		// The path is relative to the working directory; every occurrence is replaced, pairs in
		// order, so catalog("a", "b", "c", "d") turns each a into b and then each c into d in that
		// result, and an odd count fails at edits[i + 1].
		String xml = new String(java.nio.file.Files.readAllBytes(new File("stubs/server/catalog.xml").toPath()), "UTF-8");
		for (int i = 0; i < edits.length; i += 2) {
			xml = xml.replace(edits[i], edits[i + 1]);
		}
		File f = File.createTempFile("catalog", ".xml");
		// The temporary copy lives until the JVM exits, so several tests may each hold their own
		// edited catalog.
		f.deleteOnExit();
		java.nio.file.Files.write(f.toPath(), xml.getBytes("UTF-8"));
		return f.getPath();
	}

	/** Runs the app for up to ms milliseconds, or until done says so; follows services and activities. */
	public boolean runUntil(long ms, java.util.function.BooleanSupplier done) throws Exception {
		// Bound by wall-clock time: each pass idles the main looper by 20 ms of its clock, then
		// sleeps 20 ms of real time so the app's background threads and the backend make progress,
		// so there are at most ms / 20 passes.
		ShadowApplication sa = shadowOf(app());
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Intent service;
			// Every service started since the last pass is created and given one start command
			// (flags 0, startId 1); its controller is not kept.
			while ((service = sa.getNextStartedService()) != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
				Robolectric.buildService(cls, service).create().startCommand(0, 1);
			}
			// Only one started activity is taken per pass; any further one waits for the next
			// pass.
			Intent next = sa.getNextStartedActivity();
			// An intent naming a component is one of the app's activities; one without a component
			// stands for another app, and while one already covers the app, or the stack is empty,
			// it is dropped.
			if (next != null && next.getComponent() != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				launch(cls, next);
			} else if (next != null && outside == null && top() != null) {
				// another app (a link's browser) covers the app
				cover(next);
			}
			// Each pass settles so an activity that finished on its own is destroyed and front is
			// current before done is asked.
			settle();
			// done is checked once per pass after settling; when time runs out, the result is
			// false even if done would turn true later.
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	public boolean runUntilFront(long ms, Class<? extends Activity> cls) throws Exception {
		// The isFinishing check skips a finishing activity that settle keeps in front until the
		// one it started is launched.
		return runUntil(ms, () -> cls.isInstance(front) && !front.isFinishing());
	}

	/**
	 * Launches the launcher activity and follows the activities the app opens until none opens
	 * for the given time; registers with email on the registration screen. With shots, saves a
	 * screenshot of each activity.
	 */
	public Activity start(String email, long ms, boolean shots) throws Exception {
		// Each round waits for a new, unfinished activity in front; when the remaining time passes
		// without one, front is still seen and the loop ends.
		launch(SplashActivity.class, null);
		if (shots) {
			screenshot("splash");
		}
		Activity seen = front;
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			final Activity last = seen;
			// Once the remaining time is zero or less, runUntil returns at once and front stays
			// unchanged.
			runUntil(end - System.currentTimeMillis(), () -> front != last && front != null && !front.isFinishing());
			if (front == seen) {
				break;
			}
			seen = front;
			// Gives the new activity 1.5 s more of running so its content can load before it is
			// named and captured.
			runUntil(1500, () -> false);
			System.out.println("START: " + seen.getClass().getSimpleName());
			if (shots) {
				screenshot(seen.getClass().getSimpleName());
			}
			// Registers only when the email field shows; a registration screen with the field
			// hidden is passed over.
			if (seen instanceof RegisterActivity && seen.findViewById(R.id.register_email).getVisibility() == View.VISIBLE) {
				((EditText) seen.findViewById(R.id.register_email)).setText(email);
				seen.findViewById(R.id.register_ok).performClick();
			}
		}
		return front;
	}

	/** Like start, without screenshots, but returns as soon as an activity of cls is in front. */
	public boolean startTo(String email, Class<? extends Activity> cls, long ms) throws Exception {
		// The deadline is taken before launching, so both waits together fit in ms; the first
		// stops at cls or at a registration screen showing its email field, the second gets
		// whatever time is left.
		long end = System.currentTimeMillis() + ms;
		launch(SplashActivity.class, null);
		runUntil(ms, () -> cls.isInstance(front) || front instanceof RegisterActivity && front.findViewById(R.id.register_email).getVisibility() == View.VISIBLE);
		if (front instanceof RegisterActivity) {
			((EditText) front.findViewById(R.id.register_email)).setText(email);
			front.findViewById(R.id.register_ok).performClick();
		}
		return runUntilFront(end - System.currentTimeMillis(), cls);
	}

	/** Draws the front activity's window into target/screens/NN-name.png. */
	public File screenshot(String name) throws Exception {
		View v = front.getWindow().getDecorView();
		// Each side is at least 1 because createBitmap rejects a zero size, as for a window not
		// yet laid out.
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The first shot of a Host is 01-name.png; %02d only pads, so the hundredth is
		// 100-name.png.
		File f = new File("target/screens", String.format("%02d-%s.png", ++shot, name));
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Pauses, stops and destroys every activity, the front one first (their panes leave the app's static registries). */
	public void closeAll() {
		// Only the top entry is paused and stopped, and only when no other app covers it (a
		// covered one was stopped by cover); the entries below were stopped when the next one was
		// launched, so they are only destroyed.
		boolean inFront = outside == null;
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
			if (inFront) {
				c.pause().stop();
			}
			inFront = false;
			c.destroy();
		}
		// Both are cleared so the next launch starts a fresh stack with nothing covering it.
		outside = null;
		front = null;
	}

	/** Ends the run as the device ends the app's process: its streaming service goes with it. */
	public void stop() {
		// The service instance is static and outlives the Host, so it is stopped here before the
		// backend it streams from goes down; clearing rc.server removes the address set in the
		// constructor.
		if (StreamingService.getInstance() != null) {
			StreamingService.getInstance().stopService();
		}
		backend.stop();
		System.clearProperty("rc.server");
	}
}
