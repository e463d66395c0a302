/*
 * A single Robolectric test that runs the app from launch for a set time and records its screens.
 * The work is done by Host, configured here from system properties that each have a default.
 */
package com.bralevio.wls_64746703.rc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): launches the launcher activity against the backend replacement, registers
 * with -Dstart.email when the registration screen opens, follows the activities the app opens and
 * saves a screenshot of each to target/screens/. -Dstart.qualifiers (e.g. "xlarge-land") picks the
 * device; -Dstart.catalog the backend's catalog; -Dstart.seconds how long to follow.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		String qualifiers = System.getProperty("start.qualifiers", "");
		if (!qualifiers.isEmpty()) {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		Host host = new Host(System.getProperty("start.catalog", "stubs/server/catalog.xml"));
		try {
			// start.seconds, 30 by default, becomes milliseconds. stop runs in finally, so the
			// Host is stopped even when the run fails.
			host.start(System.getProperty("start.email", ""), Long.getLong("start.seconds", 30) * 1000, true);
		} finally {
			host.stop();
		}
	}
}
