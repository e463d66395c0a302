/*
 * Holds the client's per-user state and keeps most of it in the application's SharedPreferences,
 * which it fetches through getPref on every access. The constructor publishes the new object as
 * the static instance that getInstance returns, and stop clears it, so a User must be constructed
 * before any code relies on getInstance. The current station is held both in memory and in
 * preferences: getCurrentStation loads it lazily, and setCurrentStation saves it and then notifies
 * the registered listeners. saveClientFeatureFromServer turns a server XML response into feature
 * preferences, which the many getters read back with fixed defaults. It also clears the parsed
 * generic-list cache that getGenericLists rebuilds on demand.
 */
package com.bralevio.rc.core.global;

import android.content.SharedPreferences;

import com.bralevio.rc.core.AdType;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.data.FavoritesList;
import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.data.RecentlyPlayedList;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.server.RegisterClientServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Nothing prevents a second construction, which replaces the static instance. The earlier object
 * keeps its own in-memory fields and listeners, while both objects read and write the same
 * preferences.
 */
public class User {
	//---------------------------------------------------------------------------------------------

	private static User instance;

	/**
	 * The identity fields below are held only in memory. Nothing in this class writes them to
	 * preferences, so each new User starts with null strings and a clientID of 0 until the setters
	 * run.
	 */
	private String clientGUID;
	private int clientID;
	private String emailAddress;
	private String subscriptionKey;
	private String aboutNote;
	/**
	 * In-memory copy of the current station. Null means it has not been loaded yet or no station
	 * ID is stored, and getCurrentStation then tries preferences again.
	 */
	private Station currentStation;
	/**
	 * Null until initFavorites runs, so getFavoritesList returns null before that call.
	 */
	private FavoritesList favoritesList;
	/**
	 * Null until initRecentlyPlayedList runs. deleteRecentlyPlayedList sets it back to null, so a
	 * later init starts from a fresh object.
	 */
	private RecentlyPlayedList recentlyPlayedList;
	/**
	 * Cache of the lists parsed from the stored GenericLists XML. Null means the next
	 * getGenericLists call must parse them again.
	 */
	private GenericList[] _genericLists;
	/**
	 * Only one carrier listener is held at a time: setting a new one replaces the old one, and
	 * null means nobody is notified.
	 */
	private CarrierAcceptableForStreamingListener carrierAcceptableForStreamingListener;
	/**
	 * Created together with the object, so add and remove never see a null list. An ArrayList
	 * accepts the same listener twice, and that listener is then notified twice.
	 */
	private List<StationChangedListener> stationChangedListeners = new ArrayList<User.StationChangedListener>();
	//---------------------------------------------------------------------------------------------
	private static final String PREF_CURRENT_STATION_ID = "currentStationId";
	/**
	 * Keys for the stored station fields. saveCurrentStationToPref writes all of them, and
	 * updateCurrentStationFromPref reads them only when the ID key is present.
	 */
	private static final String PREF_CURRENT_STATION_NAME = "currentStationName";
	private static final String PREF_CURRENT_STATION_FREQUENCY = "currentStationFrequency";
	private static final String PREF_CURRENT_STATION_DISPLAY_NAME = "currentStationDisplayName";
	private static final String PREF_CURRENT_STATION_DESCRIPTION = "currentStationDescription";
	private static final String PREF_CURRENT_STATION_PRIMARY_LOCATION = "currentStationPrimaryLocation";
	private static final String PREF_CURRENT_STATION_STREAMABLE = "currentStationStreamable";
	private static final String PREF_CURRENT_STATION_SHOW_ITEMS = "currentStationShowItems";
	/**
	 * Values are stored under these exact strings, so renaming a constant makes values saved under
	 * the old name unreachable.
	 */
	private static final String PREF_FAVORITES_PANE_VISIBLE = "currentFavoritesPaneVisible";
	private static final String PREF_FAVORITES_STATION_IDS = "favoritesStationIds";
	private static final String PREF_RECENTLY_PLAYED_STATION_IDS = "recentlyPlayedStationIds";
	private static final String PREF_USER_CACHED_STATIONS = "userCachedStations";
	private static final String PREF_CARRIER_ACCEPTABLE_FOR_STREAMING = "carrierAcceptableForStreaming";
	/**
	 * The clientFeatures keys are filled only by saveClientFeatureFromServer from the server's
	 * Features element. Each getter below supplies its own default until that has happened.
	 */
	private static final String PREF_CLIENT_FEATURES_LOCATION_STATUS = "clientFeatures.LocationStatus";
	private static final String PREF_CLIENT_FEATURES_LOCATION_INTERVAL = "clientFeatures.LocationInterval";
	private static final String PREF_CLIENT_FEATURES_CELL_INFO_STATUS = "clientFeatures.CellInfoStatus";
	private static final String PREF_CLIENT_FEATURES_CELL_INFO_INTERVAL = "clientFeatures.CellInfoInterval";
	private static final String PREF_CLIENT_FEATURES_STREAMING_STATUS = "clientFeatures.StreamingStatus";
	private static final String PREF_CLIENT_FEATURES_STREAMING_WIFI_ONLY = "clientFeatures.StreamingWiFiOnly";
	private static final String PREF_CLIENT_FEATURES_STREAMING_MESSAGE_ON_USE = "clientFeatures.StreamingMessageOnUse";
	private static final String PREF_CLIENT_FEATURES_STATION_CHAT_STATUS = "clientFeatures.StationChatStatus";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_STATUS = "clientFeatures.BannerAdsStatus";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_ZONE_ID = "clientFeatures.BannerAdsZoneID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_TEST_MODE = "clientFeatures.BannerAdsTestMode";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_HTML_BASE_URL = "clientFeatures.BannerAdsHtmlBaseUrl";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_HTML = "clientFeatures.BannerAdsHtml";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_URL = "clientFeatures.BannerAdsUrl";	
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_GBA_MODE = "clientFeatures.BannerAdsGBAMode";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_SAMSUNG_BANNER_INV_ID = "clientFeatures.BannerAdsSamsungBannerInvID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_SAMSUNG_PLAY_INV_ID = "clientFeatures.BannerAdsSamsungPlayInvID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_GOOGLE_BANNER_UNIT_ID = "clientFeatures.BannerAdsGoogleBannerUnitID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_GOOGLE_PLAY_UNIT_ID = "clientFeatures.BannerAdsGooglePlayUnitID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_REFRESH_RATE = "clientFeatures.BannerAdsAdMarvelRefreshRate";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_PARTNER_ID = "clientFeatures.BannerAdsAdMarvelPartnerID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_SITE_ID = "clientFeatures.BannerAdsAdMarvelSiteID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_INTERSTITIAL_SITE_ID = "clientFeatures.BannerAdsAdMarvelInterstitialSiteID";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_INTERSTITIAL_TIMEOUT = "clientFeatures.BannerAdsAdMarvelInterstitialTimeout";
	private static final String PREF_CLIENT_FEATURES_BANNER_ADS_MILLENNIAL_APID = "clientFeatures.BannerAdsMillennialAPID";
	private static final String PREF_CLIENT_FEATURES_SOCIAL_STATUS = "clientFeatures.SocialStatus";
	private static final String PREF_CLIENT_FEATURES_SOCIAL_MESSAGE_ON_USE = "clientFeatures.SocialMessageOnUse";
	private static final String PREF_CLIENT_FEATURES_SOCIAL_MENU_ITEM_TEXT = "clientFeatures.SocialMenuItemText";
	private static final String PREF_CLIENT_FEATURES_SOCIAL_ICON = "clientFeatures.SocialIcon";
	private static final String PREF_CLIENT_FEATURES_SOCIAL_URL = "clientFeatures.SocialURL";
	private static final String PREF_CLIENT_FEATURES_SOCIAL_URL_TYPE = "clientFeatures.SocialURLType";
	private static final String PREF_CLIENT_FEATURES_CLIENT_AD_IMPRESSION_STATUS = "clientFeatures.ClientAdImpressionStatus";
	private static final String PREF_CLIENT_FEATURES_CLIENT_AD_IMPRESSION_TIMER1 = "clientFeatures.ClientAdImpressionTimer1";
	private static final String PREF_CLIENT_FEATURES_CLIENT_AD_IMPRESSION_TIMER2 = "clientFeatures.ClientAdImpressionTimer2";
	private static final String PREF_CLIENT_FEATURES_GENERIC_LISTS = "clientFeatures.GenericLists";
	/**
	 * The pref keys hold options set through the setter and getter pairs further down. Each getter
	 * has its own default for a key that was never written.
	 */
	private static final String PREF_AUTO_START = "pref.autoStart";
	private static final String PREF_AUTO_SLEEP_TIME_IN_MINUTES = "pref.autoSleepTimeInMinutes";
	private static final String PREF_PLAYLIST_MODE = "pref.playlistMode";
	private static final String PREF_OPEN_TAB = "pref.openTab";
	private static final String PREF_MY_STATION_OPEN = "pref.myStationOpen";
	private static final String PREF_PLAYLIST_DRAWER_OPEN = "pref.playlistDrawerOpen";
	private static final String PREF_FAVORITES_TAB_SELECTED = "pref.favoritesTabSelected";
	//----------------------------------------------------------------------
	public User() {
		// Construction is the only place where the static reference becomes non-null, and the last
		// User constructed wins.
		instance = this;
	}
	//---------------------------------------------------------------------------------------------
	public void stop() {
		// Clears only the static reference. This object's fields and listeners, and everything
		// stored in preferences, are left untouched.
		instance = null;
	}
	//---------------------------------------------------------------------------------------------
	public void deleteRecentlyPlayedList() {
		// Afterwards getRecentlyPlayedList returns null until initRecentlyPlayedList runs again.
		// The recently-played IDs stored in preferences are not removed.
		recentlyPlayedList = null;
	}
	//---------------------------------------------------------------------------------------------
	public void addStationChangedListener (StationChangedListener listener) {
		// Listeners are called in the order they were added.
		stationChangedListeners.add(listener);
	}
	//---------------------------------------------------------------------------------------------
	public void removeStationChangedListener (StationChangedListener listener) {
		// List.remove takes out only the first matching entry, so a listener added twice must be
		// removed twice.
		stationChangedListeners.remove(listener);
	}
	//---------------------------------------------------------------------------------------------
	public void initFavorites() {
		// Each call replaces any existing favorites object with a new FavoritesList.
		favoritesList = new FavoritesList();
	}
	//---------------------------------------------------------------------------------------------
	public void initRecentlyPlayedList() {
		// Each call replaces any existing recently-played object with a new RecentlyPlayedList.
		recentlyPlayedList = new RecentlyPlayedList();
	}
	//---------------------------------------------------------------------------------------------
	public static User getInstance() {
		// Returns null before the first construction and after stop.
		return instance;
	}
	//---------------------------------------------------------------------------------------------
	public FavoritesList getFavoritesList() {
		return favoritesList;
	}
	//---------------------------------------------------------------------------------------------
	public RecentlyPlayedList getRecentlyPlayedList() {
		return recentlyPlayedList;
	}
	//---------------------------------------------------------------------------------------------
	public int getClientID() {
		return clientID;
	}
	//---------------------------------------------------------------------------------------------
	public String getClientGUID() {
		return clientGUID;
	}
	//---------------------------------------------------------------------------------------------
	public String getEmailAddress() {
		return emailAddress;
	}
	//---------------------------------------------------------------------------------------------
	public void requestEmailAddressChange(String newEmail, final EmailAddressChangeListener listener) {
		// For an invalid address the listener is called at once, on the caller's thread, with the
		// LABEL_DETAILS_VALID_EMAIL text, and no request is sent.
		if (Utils.isEmailAddressValid(newEmail) == false) {
			listener.onEmailFailed(Localization.getString("LABEL_DETAILS_VALID_EMAIL"));
		} else {
			RegisterClientServerRequest request = new RegisterClientServerRequest(newEmail, null);
			// The listener is attached before send, so phase changes raised while the request is
			// sent also reach it.
			request.addChangeListener(new ServerRequest.ChangeListener() {
				@Override
				public void onRequestPhaseChange(ServerRequest request) {
					// The else belongs to the inner if. Phases other than DONE are ignored, and on
					// DONE any result other than RESPONSE reports the LABEL_SAVING_FAILED text.
					// Neither path changes the emailAddress field.
					if (request.getPhase() == ServerRequest.Phase.DONE)
						if (request.getResult() == ServerRequest.Result.RESPONSE)
							listener.onEmailChanged();
						else
							listener.onEmailFailed(Localization.getString("LABEL_SAVING_FAILED"));
				}
			});
			request.send();
		}
	}
	//---------------------------------------------------------------------------------------------
	public String getSubscriptionKey() {
		return subscriptionKey;
	}
	//---------------------------------------------------------------------------------------------
	public String getAboutNote() {
		return aboutNote;
	}
	//---------------------------------------------------------------------------------------------
	public void setClientID(int clientID) {
		this.clientID = clientID;
	}
	//---------------------------------------------------------------------------------------------
	public void setClientGUID(String clientGUID) {
		this.clientGUID = clientGUID;
	}
	//---------------------------------------------------------------------------------------------
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	//---------------------------------------------------------------------------------------------
	public void setSubscriptionKey(String subscriptionKey) {
		this.subscriptionKey = subscriptionKey;
	}
	//---------------------------------------------------------------------------------------------
	public void setAboutNote(String aboutNote) {
		this.aboutNote = aboutNote;
	}
	//---------------------------------------------------------------------------------------------
	public Station getCurrentStation() {
		// While the field stays null, every call reads preferences again, because the read leaves
		// the field null when no ID key is stored.
		if (currentStation == null) {
			updateCurrentStationFromPref();
		}
		return currentStation;
	}
	//---------------------------------------------------------------------------------------------
	private void updateCurrentStationFromPref() {
		//read from pref
		SharedPreferences prefs = getPref();
		// These are the values used when a key is missing: null for the strings and 0 for the two
		// int fields.
		String id = null;
		String name = null;
		String frequency = null;
		String displayName = null;
		String description = null;
		String primaryLocation = null;
		int streamable = 0;
		int showItems = 0;
		try {
			// SharedPreferences.getString throws ClassCastException when the key holds a value of
			// a different type.
			id = prefs.getString(PREF_CURRENT_STATION_ID, null);
		} catch (ClassCastException cce) {
			//the station id may have been stored as an int
			int intVal = prefs.getInt(PREF_CURRENT_STATION_ID, 0);
			// For example, a stored int 42 becomes the ID "42". It is written back as a string so
			// that later getString calls no longer throw.
			id = Integer.toString(intVal);
			//store back as a string (remove / put)
			prefs.edit().remove(PREF_CURRENT_STATION_ID).putString(PREF_CURRENT_STATION_ID, id).commit();
		}
		// The ID alone decides whether a station exists. The other keys are read only when it is
		// present, so values left behind after the ID was removed are ignored.
		if (id != null) {
			name = prefs.getString(PREF_CURRENT_STATION_NAME, null);
			frequency = prefs.getString(PREF_CURRENT_STATION_FREQUENCY, null);
			displayName = prefs.getString(PREF_CURRENT_STATION_DISPLAY_NAME, null);
			description = prefs.getString(PREF_CURRENT_STATION_DESCRIPTION, null);
			primaryLocation = prefs.getString(PREF_CURRENT_STATION_PRIMARY_LOCATION, null);
			streamable = prefs.getInt(PREF_CURRENT_STATION_STREAMABLE, 0);
			showItems = prefs.getInt(PREF_CURRENT_STATION_SHOW_ITEMS, 0);
			currentStation = new Station(id, name, frequency, displayName, description, primaryLocation, streamable, showItems);
		}
	}
	//---------------------------------------------------------------------------------------------
	public void updateCurrentStationOnStartup() {
		//get known station data
		Station newStationData = DatabaseHandler.getInstance().getCachedStations().getStation(getCurrentStation().getID());
		//update stored and in-memory copy
		currentStation = newStationData;
		// Overwrites every stored station field with the cached station data. If the lookup
		// produced null, the save removes the ID key instead. Unlike setCurrentStation, this
		// method notifies no listeners. It relies on getCurrentStation returning a station whose
		// ID it can look up.
		saveCurrentStationToPref();
	}
	//---------------------------------------------------------------------------------------------
	public void setCurrentStation(Station currentStation) {
		// The parameter shadows the field, and the field is assigned first so the save below
		// writes the new station. Listeners run only after the commit, so a listener that calls
		// getCurrentStation sees the new value. A null station is saved as a removed ID and is
		// also passed on to listeners.
		this.currentStation = currentStation;
		//save to pref
		saveCurrentStationToPref();
		//notify
		for (StationChangedListener listener : stationChangedListeners)
			listener.onStationChanged(currentStation);
	}
	//---------------------------------------------------------------------------------------------
	private void saveCurrentStationToPref() {
		// One editor gathers all the changes, and a single commit at the end writes them together.
		SharedPreferences.Editor editor = getPref().edit();
		if (currentStation == null) {
			// Only the ID key is removed. The other station keys stay in place but are never read
			// without an ID.
			editor.remove(PREF_CURRENT_STATION_ID);
		} else {
			editor.putString(PREF_CURRENT_STATION_ID, currentStation.getID());
			editor.putString(PREF_CURRENT_STATION_NAME, currentStation.getName());
			editor.putString(PREF_CURRENT_STATION_FREQUENCY, currentStation.getFrequency());
			editor.putString(PREF_CURRENT_STATION_DISPLAY_NAME, currentStation.getDisplayName());
			editor.putString(PREF_CURRENT_STATION_DESCRIPTION, currentStation.getDescription());
			editor.putString(PREF_CURRENT_STATION_PRIMARY_LOCATION, currentStation.getPrimaryLocation());
			// Streamable and show-items are stored as ints, which matches the getInt calls in
			// updateCurrentStationFromPref.
			editor.putInt(PREF_CURRENT_STATION_STREAMABLE, currentStation.getStreamable());
			editor.putInt(PREF_CURRENT_STATION_SHOW_ITEMS, currentStation.getShowItems());
		}
		// commit writes synchronously and returns a success flag, which is not checked here.
		editor.commit();
	}
	//---------------------------------------------------------------------------------------------
	public void setFavoritesPaneVisible(boolean isVisible) {
		getPref().edit().putBoolean(PREF_FAVORITES_PANE_VISIBLE, isVisible).commit();
	}
	//---------------------------------------------------------------------------------------------
	public boolean getFavoritesPaneVisible() {
		// Defaults to visible when the flag was never saved.
		return getPref().getBoolean(PREF_FAVORITES_PANE_VISIBLE, true);
	}
	//---------------------------------------------------------------------------------------------
	public String getCachedStations() {
		// Returns the raw XML saved by setCachedStations, or null when nothing has been saved.
		// Parsing is left to the caller.
		return getPref().getString(PREF_USER_CACHED_STATIONS, null);
	}
	//---------------------------------------------------------------------------------------------
	public void setCachedStations(String xml) {
		getPref().edit().putString(PREF_USER_CACHED_STATIONS, xml).commit();
	}
	//---------------------------------------------------------------------------------------------
	public String[] getFavoriteStationIDs() {
		// A missing key means the list was never saved, and parseArray passes that through as
		// null. A saved empty list comes back as a zero-length array, so callers can tell the two
		// cases apart.
		String idList = getPref().getString(PREF_FAVORITES_STATION_IDS, null);
		return parseArray(idList);
	}
	//---------------------------------------------------------------------------------------------
	public String[] getRecentlyPlayedStationIDs() {
		return parseArray(getPref().getString(PREF_RECENTLY_PLAYED_STATION_IDS, null));
	}
	//---------------------------------------------------------------------------------------------
	private String[] parseArray(String list) {
		String[] stationIds;
		if (list == null) {
			stationIds = null;
		} else if (list.length() == 0) {
			stationIds = new String[0];
		} else {
			stationIds = list.split(",");
		}
		return stationIds;
	}
	//---------------------------------------------------------------------------------------------
    public void setFavoriteStationIDs(String[] stationIDs) {
    	// Stored as the comma-joined string from formatArray and read back through parseArray by
    	// getFavoriteStationIDs.
    	String listStr = formatArray(stationIDs);
    	getPref().edit().putString(PREF_FAVORITES_STATION_IDS, listStr).commit();
    }
	//---------------------------------------------------------------------------------------------
    public void setRecentlyPlayedStationIDs(String[] stationIDs) {
    	// Uses the same comma-joined format as the favorites and is read back by
    	// getRecentlyPlayedStationIDs.
    	String listStr = formatArray(stationIDs);
    	getPref().edit().putString(PREF_RECENTLY_PLAYED_STATION_IDS, listStr).commit();
    }
	//---------------------------------------------------------------------------------------------
	private String formatArray(String[] stationIDs) {
		String listStr = "";
    	if (stationIDs.length <= 0)
    		listStr = "";
    	else {
    		for (String stationId : stationIDs) {
    			listStr += stationId + ",";
    		}
    	}
		return listStr;
	}
	//---------------------------------------------------------------------------------------------
	public boolean isCarrierAcceptableForStreaming() {
		// Defaults to false when the flag was never saved.
		return getPref().getBoolean(PREF_CARRIER_ACCEPTABLE_FOR_STREAMING, false);
	}
	//---------------------------------------------------------------------------------------------
	public void setCarrierAcceptableForStreamingListener(CarrierAcceptableForStreamingListener carrierAcceptableForStreamingListener) {
		// Replaces any listener set earlier.
		this.carrierAcceptableForStreamingListener = carrierAcceptableForStreamingListener;
	}
	//---------------------------------------------------------------------------------------------
	public void removeCarrierAcceptableForStreamingListener() {
		this.carrierAcceptableForStreamingListener = null;
	}
	//---------------------------------------------------------------------------------------------
	public void setCarrierAcceptableForStreaming(boolean carrierAcceptableForStreaming) {
		// The value is committed before the listener runs, so isCarrierAcceptableForStreaming
		// already returns it inside the callback. The listener is called even when the value is
		// unchanged.
		getPref().edit().putBoolean(PREF_CARRIER_ACCEPTABLE_FOR_STREAMING, carrierAcceptableForStreaming).commit();
		if (carrierAcceptableForStreamingListener != null)
			carrierAcceptableForStreamingListener.onCarrierAcceptableForStreamingChanged(carrierAcceptableForStreaming);
	}
	//---------------------------------------------------------------------------------------------
	public void saveClientFeatureFromServer(Element response) {
		// If the response has no Features child, the method returns without writing anything.
		Element featureElm = XMLUtils.getChildElement(response, "Features");
		if (featureElm != null) {
			// All features share this one editor, which is committed once after the loop.
			SharedPreferences.Editor editor = getPref().edit();
			Element[] feature = XMLUtils.getChildElements(featureElm, "Feature");
			for (int fIndex = 0; fIndex < feature.length; fIndex++) {
				Element featureItem = feature[fIndex];
				// Names are compared exactly and are case-sensitive. Unknown names, as well as
				// Testing and ConnectionParams, write nothing.
				String featureName = XMLUtils.getAttributeStringValue(featureItem, "name");
				
			 	if (featureName.equals("Streaming")) {
	                 int status = XMLUtils.getChildElementIntValue(featureItem, "Status");
	                 int wifiOnly = XMLUtils.getChildElementIntValue(featureItem, "WiFiOnly");
	                 String msgOnUse = XMLUtils.getChildElementStringValue(featureItem, "MessageOnUse");
	                 // Only features present in this response are written. Keys for features the
	                 // response omits keep the values stored earlier.
	                 editor.putInt(PREF_CLIENT_FEATURES_STREAMING_STATUS, status);
	                 editor.putInt(PREF_CLIENT_FEATURES_STREAMING_WIFI_ONLY, wifiOnly);
	                 editor.putString(PREF_CLIENT_FEATURES_STREAMING_MESSAGE_ON_USE, msgOnUse);
				} else if (featureName.equals("Testing")){
					// nothing to store
				} else if (featureName.equals("StationChat")){
	                 int status = XMLUtils.getChildElementIntValue(featureItem, "Status");
	                 editor.putInt(PREF_CLIENT_FEATURES_STATION_CHAT_STATUS, status);
				} else if (featureName.equals("BannerAds")){
					// All the BannerAds children are read up front whatever the ad source, but
					// only some of them are stored below.
					int status = XMLUtils.getChildElementIntValue(featureItem, "Status");
	                int zoneId = XMLUtils.getChildElementIntValue(featureItem, "ZoneID");
	                int testMode = XMLUtils.getChildElementIntValue(featureItem, "TestMode");
	                String adHtml = XMLUtils.getChildElementStringValue(featureItem, "AdHtml");
	                String adHtmlBaseUrl = XMLUtils.getChildElementStringValue(featureItem, "AdHtmlBaseUrl");
	                String adUrl = XMLUtils.getChildElementStringValue(featureItem, "AdUrl");
					int gbaMode = XMLUtils.getChildElementIntValue(featureItem, "GBAMode");
					
					String bannerAdsSamsungBannerInvID = XMLUtils.getChildElementStringValue(featureItem, "SamsungBannerInvID");
					String bannerAdsSamsungPlayInvID = XMLUtils.getChildElementStringValue(featureItem, "SamsungPlayInvID");
					String bannerAdsGoogleBannerUnitID = XMLUtils.getChildElementStringValue(featureItem, "GoogleAdUnitID");
					String bannerAdsGooglePlayUnitID = XMLUtils.getChildElementStringValue(featureItem, "GoogleAdInterstitialUnitID");
					
					String adSource = XMLUtils.getChildElementStringValue(featureItem, "AdSource");
					int admarvelRefreshRate = XMLUtils.getChildElementIntValue(featureItem, "AdMarvelRefreshRate");
					String partnerID = XMLUtils.getChildElementStringValue(featureItem, "AdMarvelPartnerID");
					String adMarvelSiteID = XMLUtils.getChildElementStringValue(featureItem, "AdMarvelSiteID");
					String adMarvelInterstitialSiteID = XMLUtils.getChildElementStringValue(featureItem, "AdMarvelInterstitialSiteID");
					int adMarvelInterstitialTimeout = XMLUtils.getChildElementIntValue(featureItem, "AdMarvelInterstitialTimeout");
					String millennialAdAPID = XMLUtils.getChildElementStringValue(featureItem, "MillennialAPID");

					// Debug output of the provider-specific values before any of them are stored.
					Logger.logD("GBAMode=" + gbaMode);
					Logger.logD("SamsungBannerInvID=" + bannerAdsSamsungBannerInvID);
					Logger.logD("SamsungPlayInvID=" + bannerAdsSamsungPlayInvID);
					Logger.logD("bannerAdsGoogleBannerUnitId=" + bannerAdsGoogleBannerUnitID);
					Logger.logD("bannerAdsGooglePlayUnitId=" + bannerAdsGooglePlayUnitID);

					Logger.logD("adSource=" + adSource);
					Logger.logD("bannerAdsAdMarvelRefreshRate=" + admarvelRefreshRate);
					Logger.logD("bannerAdsAdMarvelPartnerID=" + partnerID);
					Logger.logD("bannerAdsAdMarvelSiteID=" + adMarvelSiteID);
					
					Logger.logD("bannerAdsAdMarvelInterstitialSiteID=" + adMarvelInterstitialSiteID);
					Logger.logD("bannerAdsAdMarvelInterstitialTimeout=" + adMarvelInterstitialTimeout);
					
					Logger.logD("millennialAdAPID=" + millennialAdAPID);
	                 
	                // These seven banner values are stored for every ad source.
	                editor.putInt(PREF_CLIENT_FEATURES_BANNER_ADS_STATUS, status);
	                editor.putInt(PREF_CLIENT_FEATURES_BANNER_ADS_ZONE_ID, zoneId);
	                editor.putInt(PREF_CLIENT_FEATURES_BANNER_ADS_TEST_MODE, testMode);
	                editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_HTML, adHtml);
	                editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_HTML_BASE_URL, adHtmlBaseUrl);
	                editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_URL, adUrl);
	                editor.putInt(PREF_CLIENT_FEATURES_BANNER_ADS_GBA_MODE, gbaMode);
	                
	                // Calling equals on the literal means a null adSource falls through to the
	                // else branch without throwing. The adType chosen here is set on the in-memory
	                // customization object only and is not written to preferences.
	                if("AdMarvel".equals(adSource)){
	                	AppletApplication.getInstance().getAppletCustomization().adType = AdType.ADMARVEL;
	                	editor.putInt(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_REFRESH_RATE, admarvelRefreshRate);
	                	editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_PARTNER_ID, partnerID);
	                	editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_SITE_ID, adMarvelSiteID);
	                	editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_INTERSTITIAL_SITE_ID, adMarvelInterstitialSiteID);
	                	editor.putInt(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_INTERSTITIAL_TIMEOUT, adMarvelInterstitialTimeout);
	                } else if("Millennial".equals(adSource)){
	                	// For the Millennial source, only the APID is stored from the
	                	// provider-specific values.
	                	AppletApplication.getInstance().getAppletCustomization().adType = AdType.MILLENNIAL;
	                	editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_MILLENNIAL_APID, millennialAdAPID);
	                	
	                } else {
		                // Any other source, including a missing one, stores the Samsung and Google
		                // IDs and leaves adType as it was. Provider keys written by an earlier
		                // response under a different source keep their old values.
		                editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_SAMSUNG_BANNER_INV_ID, bannerAdsSamsungBannerInvID);
		                editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_SAMSUNG_PLAY_INV_ID, bannerAdsSamsungPlayInvID);
		                editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_GOOGLE_BANNER_UNIT_ID, bannerAdsGoogleBannerUnitID);
		                editor.putString(PREF_CLIENT_FEATURES_BANNER_ADS_GOOGLE_PLAY_UNIT_ID, bannerAdsGooglePlayUnitID);
	                }
				} else if (featureName.equals("Social")) {
	                 // The Social values are stored as they are. The getters below return "" for
	                 // the text fields if this feature never arrived.
	                 int status = XMLUtils.getChildElementIntValue(featureItem, "Status");
	                 String msgOnUse = XMLUtils.getChildElementStringValue(featureItem, "MessageOnUse");
	                 String menuItemText = XMLUtils.getChildElementStringValue(featureItem, "MenuItemText");
	                 String icon = XMLUtils.getChildElementStringValue(featureItem, "Icon");
	                 String url = XMLUtils.getChildElementStringValue(featureItem, "URL");
	                 int urlType = XMLUtils.getChildElementIntValue(featureItem, "URLType");
	                 editor.putInt(PREF_CLIENT_FEATURES_SOCIAL_STATUS, status);
	                 editor.putString(PREF_CLIENT_FEATURES_SOCIAL_MESSAGE_ON_USE, msgOnUse);
	                 editor.putString(PREF_CLIENT_FEATURES_SOCIAL_MENU_ITEM_TEXT, menuItemText);
	                 editor.putString(PREF_CLIENT_FEATURES_SOCIAL_ICON, icon);
	                 editor.putString(PREF_CLIENT_FEATURES_SOCIAL_URL, url);
	                 editor.putInt(PREF_CLIENT_FEATURES_SOCIAL_URL_TYPE, urlType);

					// Debug output of the social URL that was just queued for storage.
					Logger.logD("PREF_CLIENT_FEATURES_SOCIAL_URL=" + url);
	             } else if (featureName.equals("Location")) {
	                 // Location status and interval are stored as raw ints. Their units are not
	                 // set anywhere in this class.
	                 int status = XMLUtils.getChildElementIntValue(featureItem, "Status");
	                 int interval = XMLUtils.getChildElementIntValue(featureItem, "Interval");
	                 editor.putInt(PREF_CLIENT_FEATURES_LOCATION_STATUS, status);
	                 editor.putInt(PREF_CLIENT_FEATURES_LOCATION_INTERVAL, interval);
	             } else if (featureName.equals("CellInfo")) {
	                 // CellInfo uses the same Status and Interval layout as Location, under its
	                 // own keys.
	                 int status = XMLUtils.getChildElementIntValue(featureItem, "Status");
	                 int interval = XMLUtils.getChildElementIntValue(featureItem, "Interval");
	                 editor.putInt(PREF_CLIENT_FEATURES_CELL_INFO_STATUS, status);
	                 editor.putInt(PREF_CLIENT_FEATURES_CELL_INFO_INTERVAL, interval);
				} else if (featureName.equals("ClientAdImpressions")) {
					// Stores the ad impression status and its two timer values as raw ints.
					int status = XMLUtils.getChildElementIntValue(featureItem, "Status");
		            int timer1 = XMLUtils.getChildElementIntValue(featureItem, "Timer1");
		            int timer2 = XMLUtils.getChildElementIntValue(featureItem, "Timer2");
		            editor.putInt(PREF_CLIENT_FEATURES_CLIENT_AD_IMPRESSION_STATUS, status);
		            editor.putInt(PREF_CLIENT_FEATURES_CLIENT_AD_IMPRESSION_TIMER1, timer1);
		            editor.putInt(PREF_CLIENT_FEATURES_CLIENT_AD_IMPRESSION_TIMER2, timer2);
				} else if(featureName.equals("ConnectionParams")){
					// nothing to store
				} else if(featureName.equals("GenericLists")){
					// The whole GenericLists element is stored as raw XML and parsed later by
					// getGenericLists. Storing new XML here clears the lists parsed from the old.
					String xml = XMLUtils.xmlToString(featureItem);
					editor.putString(PREF_CLIENT_FEATURES_GENERIC_LISTS, xml);
					_genericLists = null;
				}
	                 
			}
			// Writes every feature collected during the loop in this single commit.
			editor.commit();
		}
	}
	//---------------------------------------------------------------------------------------------
	public int getStreamingStatus() {
		// Defaults to 1 when no Streaming feature has been stored, whereas most other status
		// getters default to 0.
		return getFromPref(PREF_CLIENT_FEATURES_STREAMING_STATUS, 1);
	}
	//---------------------------------------------------------------------------------------------
	public int getStreamingWiFiOnly() {
		return getFromPref(PREF_CLIENT_FEATURES_STREAMING_WIFI_ONLY, 0);
	}
	//---------------------------------------------------------------------------------------------
	public String getStreamingMessageOnUse() {
		// Passing the null literal selects the String overload of getFromPref, the only one whose
		// parameter type accepts null.
		return getFromPref(PREF_CLIENT_FEATURES_STREAMING_MESSAGE_ON_USE, null);
	}
	//---------------------------------------------------------------------------------------------
	@Deprecated
	public int getStationChatStatus() {
		// saveClientFeatureFromServer still writes this value when a StationChat feature arrives.
		return getFromPref(PREF_CLIENT_FEATURES_STATION_CHAT_STATUS, 0);
	}
	//---------------------------------------------------------------------------------------------
	public int getBannerAdsStatus() {
		// Defaults to 0 until a BannerAds feature is stored.
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_STATUS, 0);
	}
	//---------------------------------------------------------------------------------------------
	public int getBannerAdsGbaMode() {
		// Defaults to 1 rather than 0 when no BannerAds feature has been stored.
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_GBA_MODE, 1);
	}

	public String getBannerAdsSamsungBannerInvID() {
		// The Samsung and Google IDs are written only when the ad source was neither AdMarvel nor
		// Millennial. Until then they are null.
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_SAMSUNG_BANNER_INV_ID, null);
	}

	public String getBannerAdsSamsungPlayInvID() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_SAMSUNG_PLAY_INV_ID, null);
	}
	
	public String getBannerAdsGoogleBannerUnitId() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_GOOGLE_BANNER_UNIT_ID, null);
	}

	public String getBannerAdsGooglePlayUnitId() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_GOOGLE_PLAY_UNIT_ID, null);
	}
	
	/**
	 * The AdMarvel values are written only after a response names AdMarvel as its ad source. Until
	 * then the strings are null and the ints 0.
	 */
	public String getBannerAdsAdMarvelPartnerId() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_PARTNER_ID, null);
	}
	
	public String getBannerAdsAdMarvelSiteId() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_SITE_ID, null);
	}

	public int getBannerAdsAdMarvelRefreshRate() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_REFRESH_RATE, 0);
	}

	public String getBannerAdsAdMarvelInterstitialSiteId() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_INTERSTITIAL_SITE_ID, null);
	}
	
	public int getBannerAdsAdMarvelInterstitialTimeout() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_ADMARVEL_INTERSTITIAL_TIMEOUT, 0);
	}
	/**
	 * Written only after a response names Millennial as its ad source, and null until then.
	 */
	public String getBannerAdsMillennialAPID() {
		return getFromPref(PREF_CLIENT_FEATURES_BANNER_ADS_MILLENNIAL_APID, null);
	}
	//---------------------------------------------------------------------------------------------
	public int getSocialStatus() {
		return getFromPref(PREF_CLIENT_FEATURES_SOCIAL_STATUS, 0);
	}
	//---------------------------------------------------------------------------------------------
	public String getSocialMenuItemText() {
		// The social text values default to "" rather than null, so callers can use them without
		// checking for null.
		return getFromPref(PREF_CLIENT_FEATURES_SOCIAL_MENU_ITEM_TEXT, "");
	}
	//---------------------------------------------------------------------------------------------
	public String getSocialUrl() {
		return getFromPref(PREF_CLIENT_FEATURES_SOCIAL_URL, "");
	}
	//---------------------------------------------------------------------------------------------
	public int getLocationStatus() {
		// Location and CellInfo values default to 0 until the server sends them.
		return getFromPref(PREF_CLIENT_FEATURES_LOCATION_STATUS, 0);
	}
	//---------------------------------------------------------------------------------------------
	public int getLocationInterval() {
		return getFromPref(PREF_CLIENT_FEATURES_LOCATION_INTERVAL, 0);
	}
	//---------------------------------------------------------------------------------------------
	public int getCellInfoStatus() {
		return getFromPref(PREF_CLIENT_FEATURES_CELL_INFO_STATUS, 0);
	}
	//---------------------------------------------------------------------------------------------
	public int getCellInfoInterval() {
		return getFromPref(PREF_CLIENT_FEATURES_CELL_INFO_INTERVAL, 0);
	}
	//---------------------------------------------------------------------------------------------
	public boolean shouldAutoStart() {
		// Auto-start is on unless it has been turned off.
		return getFromPref(PREF_AUTO_START, true);
	}
	//---------------------------------------------------------------------------------------------
	public void setAutoStart(boolean autoStart) {
		getPref().edit().putBoolean(PREF_AUTO_START, autoStart).commit();
	}
	//---------------------------------------------------------------------------------------------
	public int getAutoSleepTimeInMinutes() {
		// Defaults to 60 minutes when never set. The setter stores any int without checking its
		// range.
		return getFromPref(PREF_AUTO_SLEEP_TIME_IN_MINUTES, 60);
	}
	//---------------------------------------------------------------------------------------------
	public void setAutoSleepTimeInMinutes(int autoSleepTime) {
		getPref().edit().putInt(PREF_AUTO_SLEEP_TIME_IN_MINUTES, autoSleepTime).commit();
	}
	//---------------------------------------------------------------------------------------------
	public boolean isPlaylistMode() {
		// Playlist mode is off by default.
		return getFromPref(PREF_PLAYLIST_MODE, false);
	}
	//---------------------------------------------------------------------------------------------
	public void setPlaylistMode(boolean playlistMode) {
		getPref().edit().putBoolean(PREF_PLAYLIST_MODE, playlistMode).commit();
	}
	//---------------------------------------------------------------------------------------------
	public int getOpenTab() {
		// Defaults to tab index 0.
		return getFromPref(PREF_OPEN_TAB, 0);
	}
	//---------------------------------------------------------------------------------------------
	public void setOpenTab(int openTab) {
		getPref().edit().putInt(PREF_OPEN_TAB, openTab).commit();
	}
	//---------------------------------------------------------------------------------------------
	public boolean isMyStationOpen() {
		// Open by default.
		return getFromPref(PREF_MY_STATION_OPEN, true);
	}
	//---------------------------------------------------------------------------------------------
	public void setMyStationOpen(boolean myStationOpen) {
		getPref().edit().putBoolean(PREF_MY_STATION_OPEN, myStationOpen).commit();
	}
	//---------------------------------------------------------------------------------------------
	public boolean isPlaylistDrawerOpen() {
		// Closed by default.
		return getFromPref(PREF_PLAYLIST_DRAWER_OPEN, false);
	}
	//---------------------------------------------------------------------------------------------
	public void setPlaylistDrawerOpen(boolean isPlaylistDrawerOpen) {
		getPref().edit().putBoolean(PREF_PLAYLIST_DRAWER_OPEN, isPlaylistDrawerOpen).commit();
	}
	//---------------------------------------------------------------------------------------------
	public boolean isFavoritesTabSelected() {
		// Selected by default.
		return getFromPref(PREF_FAVORITES_TAB_SELECTED, true);
	}
	//---------------------------------------------------------------------------------------------
	public void setFavoritesTabSelected(boolean isFavoritesTabSelected) {
		getPref().edit().putBoolean(PREF_FAVORITES_TAB_SELECTED, isFavoritesTabSelected).commit();
	}
	//---------------------------------------------------------------------------------------------
	public GenericList[] getGenericLists() {
		// The cache is filled only when parsing produces at least one list. With no stored XML or
		// no GenericList children it stays null, and the next call reads and parses the preference
		// again.
		if (_genericLists == null) {
			String xml = getPref().getString(PREF_CLIENT_FEATURES_GENERIC_LISTS, null);
			if(xml != null && xml.length() > 0) {
				// The stored string is the whole GenericLists element, so its GenericList children
				// are the entries to build.
				Element root = XMLUtils.getDocumentElement(xml);
				Element[] genericListElement = XMLUtils.getChildElements(root, "GenericList");
				if (genericListElement != null && genericListElement.length > 0) {
					// One GenericList is built per element, in document order, so the array length
					// matches the element count.
					GenericList[] genericLists = new GenericList[genericListElement.length];
					for (int i = 0; i < genericListElement.length; i++) {
						Element gle = genericListElement[i];
						String gl_id = XMLUtils.getAttributeStringValue(gle, "id");
						String gl_text = XMLUtils.getAttributeStringValue(gle, "text");
						// The refresh attribute is read as an int, while the other attributes are
						// kept as strings.
						int gl_refresh = XMLUtils.getAttributeIntValue(gle, "refresh");
						String gl_icon = XMLUtils.getAttributeStringValue(gle, "icon");
						genericLists[i] = GenericList.get(gl_id, gl_text, false, false, false, gl_refresh, gl_icon);
					}
					_genericLists = genericLists;
				}
			}
		}
		return _genericLists;
	}
	//---------------------------------------------------------------------------------------------
	private int getFromPref(String id, int defaultValue) {
		// Returns defaultValue when the key is missing. getInt throws ClassCastException if the
		// key holds a value of another type.
		return getPref().getInt(id, defaultValue);
	}
	//---------------------------------------------------------------------------------------------
	private boolean getFromPref(String id, boolean defaultValue) {
		// Returns defaultValue when the key is missing, and throws ClassCastException if the key
		// holds a non-boolean value.
		return getPref().getBoolean(id, defaultValue);
	}
	//---------------------------------------------------------------------------------------------
	private String getFromPref(String id, String defaultValue) {
		// Returns defaultValue when the key is missing, which lets the callers choose between null
		// and "".
		return getPref().getString(id, defaultValue);
	}
	//---------------------------------------------------------------------------------------------
	private SharedPreferences getPref() {
		// Fetched from the application on every call, so User keeps no reference to the
		// preferences and depends on AppletApplication.getInstance being set.
		return AppletApplication.getInstance().getPreferences();
	}
	//---------------------------------------------------------------------------------------------
	
	
	//=============================================================================================
	// Interfaces
	//=============================================================================================
	public interface StationChangedListener {
		/**
		 * Receives the station passed to setCurrentStation, possibly null, after it has been
		 * committed to preferences.
		 */
		public void onStationChanged(Station newStation);
	}
	
	//=============================================================================================
	public interface EmailAddressChangeListener {
		/**
		 * Called once the registration request reaches DONE with a RESPONSE result.
		 */
		public void onEmailChanged();
		/**
		 * Receives a localized message: LABEL_DETAILS_VALID_EMAIL for an invalid address, or
		 * LABEL_SAVING_FAILED when the request finishes without a response.
		 */
		public void onEmailFailed(String errorMsg);
	}
	
	//=============================================================================================
	public interface CarrierAcceptableForStreamingListener {
		/**
		 * Receives the value that was just committed. It is called on every set, even when the
		 * value did not change.
		 */
		public void onCarrierAcceptableForStreamingChanged(boolean carrierAcceptableForStreaming);
	}

}
