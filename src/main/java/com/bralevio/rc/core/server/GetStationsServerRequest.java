/*
 * Sends a list of station IDs and builds one Station per Station element in the response, in the
 * response's order. Each station's ID comes from the element's id attribute.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import org.w3c.dom.Element;

public class GetStationsServerRequest extends ServerRequest
{
	private String[]	_stationIDs;
	private Station[]	_stations;
	
	public GetStationsServerRequest(String[] stationIDs)
	{
		super("GetStations",false);
		_stationIDs = stationIDs;
	}
	
	public Station[] getStations(){return _stations;}

	protected void buildRequest(XMLWriter xw)
	{
		xw.startElement("Params");
		
		xw.startElement("Stations");
		
		// Each ID becomes its own StationID element; an empty array sends an empty Stations
		// element.
		for (int i = 0; i < _stationIDs.length; i++)
			xw.withElement("StationID", _stationIDs[i]);
		
		xw.endElement();
		
		xw.endElement();
	}
	
	protected void parseResponse(Element responseElement, byte[] data)
	{
		Element stationsElement = XMLUtils.getChildElement(responseElement, "Stations");
		// Returning here leaves _stations null, which getStations passes straight to the caller.
		if (stationsElement == null)
			return;
		
		Element[] stationElements = XMLUtils.getChildElements(stationsElement, "Station");
		
		// One slot per Station element, so the count follows the response, not the number of IDs
		// asked for.
		_stations = new Station[stationElements.length];
		
		for (int iStation = 0; iStation < stationElements.length; iStation++)
		{
			Element stationElement = stationElements[iStation];
			
			String id = XMLUtils.getAttributeStringValue(stationElement, "id");
			String name = XMLUtils.getChildElementStringValue(stationElement, "Name");
			String frequency = XMLUtils.getChildElementStringValue(stationElement, "Frequency");
			String displayName = XMLUtils.getChildElementStringValue(stationElement, "DisplayName");
			String description = XMLUtils.getChildElementStringValue(stationElement, "Description");
			String primaryLocation = XMLUtils.getChildElementStringValue(stationElement, "PrimaryLocation");
			int streamable = XMLUtils.getChildElementIntValue(stationElement, "Streamable");
			int showItems = XMLUtils.getChildElementIntValue(stationElement, "ShowItems");
			
			_stations[iStation] = new Station(id, name, frequency, displayName, description, primaryLocation, streamable,showItems);
		}
	}
}
