package com.bralevio.wls_64746703.rc;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the launcher activity against the backend replacement, registers
 * with -Dstart.email when the registration screen opens, follows the activities the app opens and
 * saves a screenshot of each to target/screens/. -Dstart.qualifiers (e.g. "xlarge-land") picks the
 * device; -Dstart.catalog the backend's catalog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		String qualifiers = System.getProperty("start.qualifiers", "");
		if (!qualifiers.isEmpty()) {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		Host host = new Host(System.getProperty("start.catalog", "stubs/server/catalog.xml"));
		try {
			host.launch(SplashActivity.class, null);
			host.screenshot("splash");
			Activity seen = host.front;
			long end = System.currentTimeMillis() + Long.getLong("start.seconds", 30) * 1000;
			while (System.currentTimeMillis() < end) {
				final Activity last = seen;
				host.runUntil(end - System.currentTimeMillis(), () -> host.front != last && !host.front.isFinishing());
				if (host.front == seen) {
					break;
				}
				seen = host.front;
				host.runUntil(1500, () -> false);
				System.out.println("START: " + seen.getClass().getSimpleName());
				host.screenshot(seen.getClass().getSimpleName());
				if (seen instanceof RegisterActivity) {
					((EditText) seen.findViewById(R.id.register_email)).setText(System.getProperty("start.email", ""));
					seen.findViewById(R.id.register_ok).performClick();
				}
			}
		} finally {
			host.stop();
		}
	}
}
