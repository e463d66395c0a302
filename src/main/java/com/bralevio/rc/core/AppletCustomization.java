/*
 * Turns the app's raw config resource into typed settings. The constructor reads every key=value
 * pair once and copies the known keys into fields. It gathers the analytics URL templates by key
 * prefix and builds the default station from the defaultStation.* keys. Construction throws unless
 * reading succeeds and adType is valid. Only getServerURL consults the system property on each
 * call, so the analytics URLs are rewritten once, with whatever override is in force at
 * construction time.
 */
package com.bralevio.rc.core;

import android.content.Context;

import com.bralevio.rc.core.data.Station;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The applet's settings, read from the raw resource "config" of the app's R class: one
 * {@code key=value} a line, '#' starts a comment. The Java system property "rc.server" overrides
 * the server address; analytics URLs that start with the configured address follow it.
 */
public class AppletCustomization
{
	public static final String SERVER_PROPERTY = "rc.server";
	/**
	 * Key prefixes: the rest of the key after the prefix becomes the map key or the station field
	 * name.
	 */
	private static final String ANALYTICS_PREFIX = "analytics.";
	private static final String GENERIC_LIST_ANALYTICS_PREFIX = "genericListAnalytics.";
	private static final String DEFAULT_STATION_PREFIX = "defaultStation.";
	
	public String logtag;
	public String customId;
	public String appletId;
	public String aboutSlogan;
	public String defaultLocaleID;
	public AdType adType;
	/** event name -> URL template (%DEVICETYPE%, %NAME%, %CLIENTVERSION%) */
	public Map<String, String> analyticURLs = new HashMap<String, String>();
	/** generic list id (or "Default") -> URL template */
	public Map<String, String> genericListAnalyticURLs = new HashMap<String, String>();
	public String browseRootID;
	public boolean canAddStations;
	/** the first favourite when there is no home screen; null when the config names none */
	public Station defaultStation;
	public boolean hidePlayerModeButton;
	public boolean hideStationFrequencies;
	public boolean hideStationLocation;
	public String myStationsTitle;
	public boolean noEmailRegistration;
	public boolean showHomeScreen;
	
	private String _serverURL;
	private String _browseTitle;
	private boolean _favoritesEnabled;
	private boolean _interstitialOnlyAfterSplash;
	
	public AppletCustomization(Context context, Class<?> rClass)
	{
		// Everything below reads from this one map, so a key missing from the resource reads as
		// null.
		Map<String, String> config = read(context, rClass);
		
		_serverURL = config.get("serverURL");
		logtag = config.get("logtag");
		customId = config.get("customId");
		appletId = config.get("appletId");
		aboutSlogan = config.get("aboutSlogan");
		defaultLocaleID = config.get("defaultLocaleID");
		// valueOf throws when adType is absent (null) or matches no constant exactly, so every
		// config must set it.
		adType = AdType.valueOf(config.get("adType"));
		browseRootID = config.get("browseRootID");
		_browseTitle = config.get("browseTitle");
		myStationsTitle = config.get("myStationsTitle");
		// parseBoolean gives true only for "true" in any letter case, so a missing or misspelt
		// flag is off.
		canAddStations = Boolean.parseBoolean(config.get("canAddStations"));
		hidePlayerModeButton = Boolean.parseBoolean(config.get("hidePlayerModeButton"));
		hideStationFrequencies = Boolean.parseBoolean(config.get("hideStationFrequencies"));
		hideStationLocation = Boolean.parseBoolean(config.get("hideStationLocation"));
		noEmailRegistration = Boolean.parseBoolean(config.get("noEmailRegistration"));
		showHomeScreen = Boolean.parseBoolean(config.get("showHomeScreen"));
		_favoritesEnabled = Boolean.parseBoolean(config.get("favoritesEnabled"));
		_interstitialOnlyAfterSplash = Boolean.parseBoolean(config.get("interstitialOnlyAfterSplash"));
		
		// Each key can match at most one prefix, since "genericListAnalytics." does not start with
		// "analytics.", so the arbitrary HashMap order does not matter; e.g. "analytics.play" is
		// stored under "play".
		for (Map.Entry<String, String> entry : config.entrySet())
		{
			String key = entry.getKey();
			if (key.startsWith(ANALYTICS_PREFIX))
				analyticURLs.put(key.substring(ANALYTICS_PREFIX.length()), onServer(entry.getValue()));
			else if (key.startsWith(GENERIC_LIST_ANALYTICS_PREFIX))
				genericListAnalyticURLs.put(key.substring(GENERIC_LIST_ANALYTICS_PREFIX.length()), onServer(entry.getValue()));
		}
		
		// The station exists only when defaultStation.id is set; its other text keys fall back to
		// empty, but streamable and showItems must then hold integers, as parseInt of an empty
		// string throws.
		String stationID = config.get(DEFAULT_STATION_PREFIX + "id");
		if (stationID != null)
		{
			defaultStation = new Station(stationID,
					value(config, DEFAULT_STATION_PREFIX + "name"),
					value(config, DEFAULT_STATION_PREFIX + "frequency"),
					value(config, DEFAULT_STATION_PREFIX + "displayName"),
					value(config, DEFAULT_STATION_PREFIX + "description"),
					value(config, DEFAULT_STATION_PREFIX + "primaryLocation"),
					Integer.parseInt(value(config, DEFAULT_STATION_PREFIX + "streamable")),
					Integer.parseInt(value(config, DEFAULT_STATION_PREFIX + "showItems")));
		}
	}
	
	/**
	 * The address requests are posted to: the "rc.server" system property when set, otherwise the
	 * config's serverURL.
	 */
	public String getServerURL()
	{
		// Read on every call: an empty property counts as unset, and a later change affects this
		// result but not the analytics URLs already rewritten.
		String server = System.getProperty(SERVER_PROPERTY);
		return server != null && server.length() > 0 ? server : _serverURL;
	}
	
	/**
	 * Null when the config sets no browseTitle; callers then use their own label.
	 */
	public String getBrowseTitle()
	{
		return _browseTitle;
	}
	
	public boolean isFavoritesEnabled()
	{
		return _favoritesEnabled;
	}
	
	public boolean shouldShowInterstitialOnlyAfterSplash()
	{
		return _interstitialOnlyAfterSplash;
	}
	
	/**
	 * A URL under the configured server address moves with the override.
	 */
	private String onServer(String url)
	{
		// Example: with serverURL S and the property set to T, S + "/stat" becomes T + "/stat";
		// other URLs are kept as given. serverURL must be set whenever an analytics key is, as
		// startsWith(null) throws.
		return url.startsWith(_serverURL) ? getServerURL() + url.substring(_serverURL.length()) : url;
	}
	
	private static String value(Map<String, String> config, String key)
	{
		String value = config.get(key);
		// Missing keys become empty strings, so the Station constructor receives no nulls from
		// here.
		return value != null ? value : "";
	}
	
	private static Map<String, String> read(Context context, Class<?> rClass)
	{
		Map<String, String> config = new HashMap<String, String>();
		try
		{
			// The app's nested R$raw class is found by name through R's own class loader, and its
			// static int field "config" holds the resource id.
			Class<?> raw = Class.forName(rClass.getName() + "$raw", true, rClass.getClassLoader());
			int id = raw.getField("config").getInt(null);
			InputStream is = context.getResources().openRawResource(id);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Trimming comes first, so indented '#' lines are skipped too. Lines without '='
				// are ignored. Only the first '=' splits, so values may contain '=', and a
				// repeated key keeps its last value.
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.startsWith("#") || eq < 0)
					continue;
				config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			reader.close();
		}
		catch (Exception e)
		{
			// Any failure (no R$raw class, no config field or resource, an I/O error) becomes an
			// unchecked exception, so construction fails instead of yielding empty settings.
			throw new RuntimeException("Cannot read the config resource of " + rClass.getName(), e);
		}
		return config;
	}
}
