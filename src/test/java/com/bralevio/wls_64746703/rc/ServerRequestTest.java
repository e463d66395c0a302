/*
 * Robolectric tests that send the app's server requests one at a time to the stub backend and
 * check how each answer changes app state. They cover the stored user, client features, server
 * status, localization, cached stations and failure results. start builds a Host on the shared
 * catalog with text edits, then re-inits the application. call runs a request synchronously and
 * returns it, or null when no response came. Some tests point the rc.server system property at a
 * down server to reach the failure paths.
 */
package com.bralevio.wls_64746703.rc;

import static org.junit.Assert.*;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.CachedStations;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.*;
import com.bralevio.rc.core.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/** Issue #3: the app's requests reach the backend replacement and their answers change the app. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {
	/**
	 * Null when a test builds no host, and tearDown then skips stopping.
	 */
	private Host host;

	/** Starts the backend on the shared catalog with the given (old, new) text replacements, then inits the app. */
	private AppletApplication start(String... edits) throws Exception {
		host = new Host(Host.catalog(edits));
		AppletApplication app = AppletApplication.getInstance();
		// init comes after the Host so it runs with that backend already in place.
		app.init();
		return app;
	}

	private static ServerRequest call(ServerRequest r) {
		// Returns the request itself on success, which the casts below rely on, and null on
		// failure, as failuresEndDoneWithoutResponse asserts.
		return new SynchronousServerRequestWrapper(r, true).call();
	}

	@After
	public void tearDown() {
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void registrationStoresAndPersistsTheClient() throws Exception {
		AppletApplication app = start();
		assertNotNull(call(new RegisterClientServerRequest("me@example.com", null)));
		User user = app.getAppletUser();
		// A positive client ID shows the registration answer was stored on the user.
		assertTrue(user.getClientID() > 0);
		assertEquals("Test radio backend on this machine.", user.getAboutNote());
		assertEquals(1, host.backend.requestCount("RegisterClient"));
		// a later init reads the stored client back
		app.init();
		// init builds a new User object yet reads back the same ID, GUID and email, so the
		// registration was persisted and not only kept in memory.
		assertNotSame(user, app.getAppletUser());
		assertEquals(user.getClientID(), app.getAppletUser().getClientID());
		assertEquals(user.getClientGUID(), app.getAppletUser().getClientGUID());
		assertEquals("me@example.com", app.getAppletUser().getEmailAddress());
	}

	@Test
	public void clientFeaturesAreSaved() throws Exception {
		// Two edit pairs: a message on use for streaming, and location status 1 with interval 45;
		// the other values asserted come from the catalog unchanged.
		start("<MessageOnUse></MessageOnUse></Feature>", "<MessageOnUse>Streaming costs data</MessageOnUse></Feature>",
				"\"Location\"><Status>0</Status><Interval>0</Interval>", "\"Location\"><Status>1</Status><Interval>45</Interval>");
		assertNotNull(call(new GetClientFeaturesServerRequest()));
		User user = User.getInstance();
		assertEquals(1, user.getStreamingStatus());
		assertEquals("Streaming costs data", user.getStreamingMessageOnUse());
		assertEquals("Share", user.getSocialMenuItemText());
		assertEquals(1, user.getLocationStatus());
		assertEquals(45, user.getLocationInterval());
		assertEquals(2, user.getGenericLists().length);
	}

	@Test
	public void statusCarriesMessageAndCommands() throws Exception {
		start("<ServerStatus status=\"OK\"/>", "<ServerStatus status=\"INFO\"><Message>Maintenance tonight</Message>"
				+ "<Commands><Command Text=\"::BUTTON_OK\" Type=\"url\" URL=\"http://127.0.0.1:1/m\"/></Commands></ServerStatus>");
		// The status element becomes INFO with a message and one command, read here through the
		// request's fields.
		GetStatusServerRequest r = (GetStatusServerRequest) call(new GetStatusServerRequest());
		assertEquals("INFO", r.getStatus());
		assertEquals("Maintenance tonight", r._message);
		assertEquals(1, r._commands.length);
	}

	@Test
	public void localizationFromServerIsLoaded() throws Exception {
		start("<String id=\"BUTTON_OK\">OK</String>", "<String id=\"BUTTON_OK\">Fine &amp; dandy</String>");
		// the app's own localization request, sent by init, stores the same file: let it finish first
		assertTrue(host.runUntil(5000, () -> host.backend.requestCount("GetLocalization") == 1));
		host.runUntil(500, () -> false);
		assertNotNull(call(new GetLocalizationServerRequest("en-US", true)));
		// The catalog's entity is decoded, so the stored string holds a plain ampersand.
		assertEquals("Fine & dandy", Localization.getString("BUTTON_OK"));
	}

	@Test
	public void noStringsAnywhereGiveEmptyStrings() throws Exception {
		host = new Host(Host.catalog());
		// Replaces the server address after the Host is built, so init and the Localization below
		// get no answer.
		System.setProperty("rc.server", Host.downServer());
		AppletApplication.getInstance().init();
		// a default locale with no bundled strings, none saved and the server down: nothing loads
		new Localization(host.app(), "Radio", "fr-FR");
		// With no strings from any source, getString gives an empty string.
		assertEquals("", Localization.getString("BUTTON_OK"));
	}

	@Test
	public void cachedStationsUpdateFromServerAndSaveReadableXml() throws Exception {
		// The edited name is escaped in the XML; the test checks it is decoded on the station and
		// still reads the same after saving and parsing again.
		start("name=\"KJAZ\"", "name=\"Jazz &amp; Blues &lt;FM&gt;\"");
		CachedStations cached = new CachedStations();
		Station station = new Station("1002", "old", "", "", "", "", 1, 1);
		cached.putStation(station);
		cached.updateFromServer(station);
		// The update finishes later, so the test waits until the user's cached stations XML
		// contains the station's id.
		assertTrue(host.runUntil(5000, () -> User.getInstance().getCachedStations() != null
				&& User.getInstance().getCachedStations().contains("1002")));
		assertEquals("Jazz & Blues <FM>", station.getName());
		// The frequency comes from the catalog, because the local station was created with an
		// empty one.
		assertEquals("88.5 FM", station.getFrequency());
		Element saved = XMLUtils.getChildElement(XMLUtils.getDocumentElement(User.getInstance().getCachedStations()), "Station");
		assertEquals("Jazz & Blues <FM>", new Station(saved).getName());
	}

	@Test
	public void failuresEndDoneWithoutResponse() throws Exception {
		start();
		// the backend answers Status="ERROR" for an unknown list
		GetGenericListServerRequest unknown = new GetGenericListServerRequest("NoSuchList");
		// The backend's ERROR status gives a null from call and an ERROR result on the request.
		assertNull(call(unknown));
		assertEquals(ServerRequest.Result.ERROR, unknown.getResult());
		// the server is down
		System.setProperty("rc.server", Host.downServer());
		GetStatusServerRequest r = new GetStatusServerRequest();
		List<ServerRequest.Phase> phases = new ArrayList<>();
		// Records every phase change so the last one can be checked to be DONE.
		r.addChangeListener(q -> phases.add(q.getPhase()));
		assertNull(call(r));
		assertEquals(ServerRequest.Phase.DONE, r.getPhase());
		// Any result except RESPONSE is accepted for a down server.
		assertNotEquals(ServerRequest.Result.RESPONSE, r.getResult());
		assertNull(r.getStatus());
		assertEquals(ServerRequest.Phase.DONE, phases.get(phases.size() - 1));
	}
}
