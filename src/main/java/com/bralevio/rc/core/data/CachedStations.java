/*
 * Keeps an in-memory map of Station objects keyed by station ID and persists it as XML through
 * User.getCachedStations and setCachedStations. Construction loads the stored XML and keeps only
 * the stations in the user's favorites or recently played lists. It then asks the server for fresh
 * data for every kept ID. When that request finishes with a response, matching stations are
 * updated in place and the whole map is saved back. New entries come only through putStation;
 * server responses never add stations.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.server.GetStationsServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CachedStations implements ServerRequest.ChangeListener {

	
	/**
	 * Keys are Station.getID values, so putStation with an existing ID replaces the earlier
	 * station.
	 */
	private Map<String, Station> _stations = new HashMap<String, Station>();

	private User _user;
	
	
	public CachedStations() {
		_user = User.getInstance();
		
		// load must run first, because updateFromServer builds its ID list from the map; in the
		// reverse order the map is empty and no request is sent.
		load();
		updateFromServer();
	}
	
	public Station getStation(String id) {
		return _stations.get(id);
	}
	
	public void putStation(Station station) {
		_stations.put(station.getID(), station);
	}
	
	@Deprecated
	public void updateFromServer(Station station) {
		String[] stationIDs = { station.getID() };
		GetStationsServerRequest request = new GetStationsServerRequest(stationIDs);
		// The listener is registered before post so that the DONE phase change is not missed.
		request.addChangeListener(this);
		request.post();
	}
	
	private void updateFromServer() {
		int count = _stations.size();
		// With an empty cache, no request is sent at all.
		if (count > 0) {
			String[] stationIDs = new String[count];
			int i = 0;
			// ID order follows HashMap iteration, which has no defined order.
			for (String stationID : _stations.keySet()) {
				stationIDs[i++] = stationID;
			}
			GetStationsServerRequest request = new GetStationsServerRequest(stationIDs);
			request.addChangeListener(this);
			request.post();
		}		
	}
	
	private void load() {
		boolean saveNeeded = false;
		
		String serializedStations = _user.getCachedStations();
		if (serializedStations != null) {
			// When no document element comes back, nothing is loaded and nothing is saved.
			Element stationsElement = XMLUtils.getDocumentElement(serializedStations);
			if (stationsElement != null) {
				Node child = stationsElement.getFirstChild();
				while (child != null) {
					if (XMLUtils.isElement(child, "Station")) {
						Element stationElement = (Element) child;
						Station station = new Station(stationElement);
						// A station in neither list is dropped, and saveNeeded makes a single save
						// after the loop write the pruned XML back.
						if (isStationInUse(station.getID())) {
							putStation(station);
						} else {
							saveNeeded = true;
						}
					}
					child = child.getNextSibling();
				}
			}
		}
		
		if (saveNeeded) {
			save();
		}
	}
	
	private boolean isStationInUse(String stationID) {
		boolean res = true;
		
		String[] favoriteStationIDs = _user.getFavoriteStationIDs();
		// A null list counts as not containing the ID. For example, with favorites null and recent
		// {"a","b"}, "b" is in use and "c" is not.
		if (favoriteStationIDs == null || Utils.indexOf(favoriteStationIDs, stationID) <= -1) {
			String[] recentlyPlayedStationIDs = _user.getRecentlyPlayedStationIDs();
			if (recentlyPlayedStationIDs == null || Utils.indexOf(recentlyPlayedStationIDs, stationID) <= -1) {
				res = false;
			}
		}

		return res;
	}
	
	public void save() {
		XMLWriter xw = new XMLWriter();
		xw.startElement("Stations");
		// Writes every cached station, so the stored XML is replaced as a whole, not merged.
		for (Station s : _stations.values()) {
			serialize(xw, s);
		}
		xw.endElement();
		
		_user.setCachedStations(xw.toString());
	}
	
	/**
	 * The id is written as an attribute and the other fields as child elements, inside the Station
	 * elements that load walks.
	 */
	private void serialize(XMLWriter xw, Station station) {
		xw.startElement("Station");
		xw.withAttribute("id", station.getID());
		xw.withElement("Name", station.getName());
		xw.withElement("Frequency", station.getFrequency());
		xw.withElement("DisplayName", station.getDisplayName());
		xw.withElement("Description", station.getDescription());
		xw.withElement("PrimaryLocation", station.getPrimaryLocation());
		xw.withElement("Streamable", station.getStreamable());
		xw.withElement("ShowItems", station.getShowItems());
		xw.endElement();
	}
	
	@Override
	public void onRequestPhaseChange(ServerRequest request) {
		// Other phases and results are ignored, and the cached data stays as loaded.
		if (request.getPhase() == ServerRequest.Phase.DONE) {
			if (request.getResult() == ServerRequest.Result.RESPONSE) {
				// The cast holds because this class registers itself only on
				// GetStationsServerRequest instances.
				onResponse((GetStationsServerRequest)request);
			}
		}
	}
	
	private void onResponse(GetStationsServerRequest request) {
		Station[] stations = request.getStations();
		for (int iStation=0; iStation<stations.length; iStation++) {
			Station station = stations[iStation];
			updateStation(station.getID(), station.getName(), station.getFrequency(), 
				station.getDisplayName(), station.getDescription(), 
				station.getPrimaryLocation(), station.getStreamable(), 
				station.getShowItems());
		}
		
		// Saves even when no returned station matched a cached one.
		save();
	}
	
	private void updateStation(String id, String name, String frequency, String displayName,
			String description, String primaryLocation, int streamable, 
			int showItems) {
		Station station = _stations.get(id);
		// Stations the server returns that are not already cached are ignored.
		if (station != null) {
			station.update(name, frequency, displayName, description, primaryLocation, streamable, 
				showItems);
		}
	}
	
}
