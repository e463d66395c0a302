/*
 * Robolectric tests of the app's start, from SplashActivity through RegisterActivity to the main
 * screen. They cover a second launch that skips registration, email validation, a silent
 * registration retried after the server was down, a splash paused and resumed, and a STOP status
 * that closes the app. Each test builds a Host whose catalog may have its ServerStatus element
 * swapped, launches the splash and drives screens through host.front, the activity the Host
 * reports in front. Popups are matched by their exact message among all dialogs Robolectric saw
 * shown.
 */
package com.bralevio.wls_64746703.rc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.streaming.StreamingService;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue #4: splash, registration and the way on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Host host;

	/** Starts the backend on the shared catalog, its ServerStatus element replaced by status when given. */
	private Host host(String status) throws Exception {
		// Also stores the host in the field, so tearDown stops it.
		return host = new Host(status == null ? Host.catalog() : Host.catalog("<ServerStatus status=\"OK\"/>", status));
	}

	@After
	public void tearDown() {
		if (host != null) {
			host.stop();
		}
	}

	/**
	 * Types the address and presses OK in one go; callers then wait for whatever the activity does
	 * with it.
	 */
	private void register(String email) {
		((EditText) host.front.findViewById(R.id.register_email)).setText(email);
		host.front.findViewById(R.id.register_ok).performClick();
	}

	private boolean onMainScreen() {
		// Either main activity counts, since getMainActivityClass chooses between them; one that
		// is finishing does not.
		return (host.front instanceof NowPlayingActivity || host.front instanceof BrowseSearchActivity) && !host.front.isFinishing();
	}

	/** The showing popup with the given message, or null. */
	private static Dialog shownPopup(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView text = d.findViewById(R.id.popup_message);
			// getShownDialogs keeps dismissed dialogs too, so isShowing filters them; the message
			// must match whole, not as a prefix.
			if (d.isShowing() && text != null && message.equals(text.getText().toString())) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void newInstallRegistersAndLaterStartGoesStraightOn() throws Exception {
		host(null);
		host.launch(SplashActivity.class, null);
		assertTrue(host.runUntilFront(15000, RegisterActivity.class));
		// the splash waited for the streaming service and the strings
		assertNotNull(StreamingService.getInstance());
		assertTrue(Localization.ready());
		register("me@example.com");
		assertTrue(host.runUntil(15000, this::onMainScreen));
		// The expected class comes from the app's own choice, so the test follows it.
		assertEquals(SplashActivity.getMainActivityClass(true), host.front.getClass());
		int clientID = AppletApplication.getInstance().getAppletUser().getClientID();
		assertTrue(clientID > 0);
		assertEquals(1, host.backend.requestCount("RegisterClient"));

		// a later start: the user leaves with Back, the app is torn down as when it stopped, then the launcher again
		Activity main = host.front;
		host.back();
		assertNull(host.front);
		// After clear the second launch has to read the stored client again rather than reuse
		// memory.
		AppletApplication.getInstance().clear();
		host.launch(SplashActivity.class, null);
		// A one-element array lets the lambda record whether RegisterActivity came to the front at
		// any point during the wait.
		boolean[] registration = { false };
		assertTrue(host.runUntil(15000, () -> {
			registration[0] |= host.front instanceof RegisterActivity;
			// Requiring a different activity keeps the earlier main screen from satisfying the
			// wait.
			return host.front != main && onMainScreen();
		}));
		assertFalse(registration[0]);
		assertEquals(main.getClass(), host.front.getClass());
		assertEquals(clientID, AppletApplication.getInstance().getAppletUser().getClientID());
		assertEquals(1, host.backend.requestCount("RegisterClient"));
		// Each launch asks for client features, but registration is sent only once.
		assertEquals(2, host.backend.requestCount("GetClientFeatures"));
	}

	@Test
	public void invalidOrEmptyEmailShowsErrorAndSendsNothing() throws Exception {
		host(null);
		host.launch(SplashActivity.class, null);
		assertTrue(host.runUntilFront(15000, RegisterActivity.class));
		TextView error = host.front.findViewById(R.id.register_error_message);
		String expected = Localization.getString("LABEL_DETAILS_VALID_EMAIL");
		// A blank string or one starting with :: would not prove an error was shown, so a real
		// message is required first.
		assertFalse(expected.startsWith("::") || expected.trim().isEmpty());
		register("me@example");
		assertEquals(expected, error.getText().toString());
		// Clearing the error makes the empty-address check show the message was set again.
		error.setText("");
		register("");
		assertEquals(expected, error.getText().toString());
		// Half a second with a never-true condition gives any stray request time to arrive before
		// counting.
		host.runUntil(500, () -> false);
		assertEquals(0, host.backend.requestCount("RegisterClient"));
		assertTrue(host.front instanceof RegisterActivity && !host.front.isFinishing());
		assertTrue(host.front.findViewById(R.id.register_ok).isEnabled());
	}

	@Test
	public void silentRegistrationRetriedThenInfoPopupThenMainScreen() throws Exception {
		host("<ServerStatus status=\"INFO\"><Message>New stations this week</Message></ServerStatus>");
		AppletApplication.getInstance().init();
		// Set after init so the splash takes the registration without email.
		AppletApplication.getInstance().getAppletCustomization().noEmailRegistration = true;
		// the first try fails: the server is down
		String server = System.getProperty("rc.server");
		System.setProperty("rc.server", Host.downServer());
		host.launch(SplashActivity.class, null);
		// The failed first try leaves the register screen with its popup container visible.
		assertTrue(host.runUntil(15000, () -> host.front instanceof RegisterActivity
				&& host.front.findViewById(R.id.popup_container).getVisibility() == View.VISIBLE));
		// the server is back and the retry button sends again (the device has no email)
		System.setProperty("rc.server", server);
		host.front.findViewById(R.id.register_ok).performClick();
		assertTrue(host.runUntil(15000, () -> shownPopup("New stations this week") != null));
		assertTrue(host.front instanceof RegisterActivity);
		// In this mode the email field stays hidden.
		assertEquals(View.GONE, host.front.findViewById(R.id.register_email).getVisibility());
		// Only the retry reached the backend; the first try went to the down server.
		assertEquals(1, host.backend.requestCount("RegisterClient"));
		assertTrue(AppletApplication.getInstance().getAppletUser().getClientID() > 0);
		shownPopup("New stations this week").dismiss();
		assertTrue(host.runUntil(5000, this::onMainScreen));
	}

	@Test
	public void splashPausedAndResumedInItsFirstSecondGoesOn() throws Exception {
		host(null);
		host.launch(SplashActivity.class, null);
		// the person switches to another app and straight back
		host.cover(new android.content.Intent(android.content.Intent.ACTION_MAIN));
		host.back();
		assertTrue(host.runUntilFront(15000, RegisterActivity.class));
	}

	@Test
	public void stopStatusClosesTheAppAfterItsPopup() throws Exception {
		host("<ServerStatus status=\"STOP\"><Message>Service closed</Message></ServerStatus>");
		host.launch(SplashActivity.class, null);
		assertTrue(host.runUntilFront(15000, RegisterActivity.class));
		Activity register = host.front;
		register("me@example.com");
		assertTrue(host.runUntil(15000, () -> shownPopup("Service closed") != null));
		shownPopup("Service closed").dismiss();
		// Dismissing the STOP popup finishes the register activity; the extra half second checks
		// that nothing opens afterwards.
		assertTrue(host.runUntil(5000, register::isFinishing));
		host.runUntil(500, () -> false);
		// the app closed: nothing opened after it
		assertNull(host.front);
	}
}
