/*
 * Asks for the most recent items played on one station, up to a count the caller gives. Each
 * returned item becomes a PlaylistItem with an ordered list of actions built from its fields.
 * Actions are added in a fixed order: a GetIt when its menu text exists, then one web action from
 * the flat WebIt fields, then one web action per WebIts/WebIt entry in document order. The station
 * ID given to the constructor is both sent in the request and stored in every GetIt action.
 * RefreshTime is read after the items and is kept even when Items is absent.
 */
package com.bralevio.rc.core.server;

import android.text.TextUtils;

import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.PlaylistItemClientAdWebIt;
import com.bralevio.rc.core.data.PlaylistItemDoIt;
import com.bralevio.rc.core.data.PlaylistItemGetIt;
import com.bralevio.rc.core.data.PlaylistItemWebIt;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import java.util.Vector;

import org.w3c.dom.Element;

public class GetLastStationItemsServerRequest extends ServerRequest
{
	/**
	 * Static, so turning it on logs every parsed item and its actions for all instances of this
	 * request.
	 */
	public static boolean debug = false;
	
	private String	_stationID;
	private int		_maxCount;
	private PlaylistItem[]	_playlistItems;
	/**
	 * Stays 0 if the response lacks Stations or Station, since parsing returns before it reaches
	 * RefreshTime.
	 */
	private int				_refreshTime;
	
	public GetLastStationItemsServerRequest(String stationID, int maxCount)
	{
		super("GetLastStationItems",false);
		_stationID = stationID;
		_maxCount = maxCount;
	}
	
	public String getStationID(){return _stationID;}
	public int getMaxCount(){return _maxCount;}
	public PlaylistItem[] getPlaylistItems(){return _playlistItems;}
	public int getRefreshTime(){return _refreshTime;}
	
	protected void buildRequest(XMLWriter xw)
	{
		xw.startElement("Params");
		
		// The single station ID is still wrapped in a Stations element, the same shape GetStations
		// uses for many IDs.
		xw.startElement("Stations");
		
		xw.withElement("StationID", _stationID);
		
		xw.endElement();
		
		xw.withElement("MaxCount", _maxCount);
		
		xw.endElement();
	}

	protected void parseResponse(Element responseElement, byte[] data)
	{
		// Stations
		
		Element stationsElement = XMLUtils.getChildElement(responseElement, "Stations");
		if (stationsElement == null)
			return;
		
		// Station
		
		Element stationElement = XMLUtils.getChildElement(stationsElement, "Station");
		if (stationElement == null)
			return;
		
		// Items
		
		Element itemsElement = XMLUtils.getChildElement(stationElement, "Items");
		// Without Items, _playlistItems stays null, but the code still falls through to read
		// RefreshTime.
		if (itemsElement != null)
		{
			// Item
			
			Element itemElements[] = XMLUtils.getChildElements(itemsElement, "Item");
			
			_playlistItems = new PlaylistItem[itemElements.length];
			
			for (int item = 0; item < itemElements.length; item++)
			{
				Element itemElement = itemElements[item];
				
				int detectionID = XMLUtils.getChildElementIntValue(itemElement, "DetectionID");
				String whenPlayed = XMLUtils.getChildElementStringValue(itemElement, "WhenPlayed");
				String type = XMLUtils.getChildElementStringValue(itemElement, "Type");
				String title = XMLUtils.getChildElementStringValue(itemElement, "Title");
				String subtitle = XMLUtils.getChildElementStringValue(itemElement, "Subtitle");
				String auxID = XMLUtils.getChildElementStringValue(itemElement, "AuxID");
				
				Vector<PlaylistItemDoIt>	doItsVector = new Vector<PlaylistItemDoIt>();
				
				// GetIt
				
				String getItMenuItemText = XMLUtils.getChildElementStringValue(itemElement, "GetItMenuItemText");
				// Only a non-null menu text adds a GetIt action.
				if (getItMenuItemText != null)
				{
					doItsVector.addElement(new PlaylistItemGetIt(getItMenuItemText, _stationID,  type, auxID));
				}
				
				// Webit

				String webItMenuItemText = XMLUtils.getChildElementStringValue(itemElement, "WebItMenuItemText");
				String webItIcon = XMLUtils.getChildElementStringValue(itemElement, "WebItIcon");
				String webItURL = XMLUtils.getChildElementStringValue(itemElement, "WebItURL");
				// The flat web action always gets share 0; only entries under WebIts carry their
				// own Share value.
				int share = 0;
				int webItURLType = XMLUtils.getChildElementIntValue(itemElement, "WebItURLType");
				if (webItMenuItemText != null)
				{
					// advertisement items with an aux ID get a client ad web-it
					if (type.equals("Advertisement") && !TextUtils.isEmpty(auxID))
					{
						// The AuxID is passed as an extra last argument. An item of another type,
						// or one with an empty or null AuxID, gets the plain web action below
						// instead.
						doItsVector.addElement(new PlaylistItemClientAdWebIt(
								webItMenuItemText,
								webItIcon,
								share,
								webItURL,
								webItURLType,
								auxID));
					}
					else
					{
				           doItsVector.addElement(new PlaylistItemWebIt(
	                               webItMenuItemText,
				                          webItIcon,
				        		  		  share,
	             					       webItURL,
	                                 webItURLType));
					}
				}
				
				// WebIts
				
				Element webItsElement = XMLUtils.getChildElement(itemElement, "WebIts");
				if (webItsElement != null)
				{
					Element webItElements[] = XMLUtils.getChildElements(webItsElement, "WebIt");
					if (webItElements != null)
					{
						for ( int i=0; i < webItElements.length; i++ )
						{
							Element webItElement = webItElements[i];
							// Reuses the flat web-it variables. The flat action was already added
							// above, so overwriting them here does not change it.
							webItMenuItemText = XMLUtils.getChildElementStringValue(webItElement, "MenuItemText");
							webItIcon = XMLUtils.getChildElementStringValue(webItElement, "Icon");
							share = XMLUtils.getChildElementIntValue(webItElement, "Share");
							webItURL = XMLUtils.getChildElementStringValue(webItElement, "URL");
							webItURLType = XMLUtils.getChildElementIntValue(webItElement, "URLType");
							
						    doItsVector.addElement(new PlaylistItemWebIt(
						    		webItMenuItemText,
						    		webItIcon,
						    		share,
		                            webItURL,
		                            webItURLType));
						}
					}
				}
				
				// Sized exactly to the collected actions, so an item with none gets an empty array
				// rather than null.
				PlaylistItemDoIt[] doIts = new PlaylistItemDoIt[doItsVector.size()];
				doItsVector.copyInto(doIts);
				
				_playlistItems[item] = PlaylistItem.createItem(detectionID, whenPlayed,
						type, title, subtitle, auxID, doIts);
				
				if (debug)
				{
					Logger.logE("item: " + auxID + " " + title);
					for (PlaylistItemDoIt di:doIts)
						Logger.logE("  " + di);
				}
			}
		}
		
		// Read from the Station element, not from Items.
		_refreshTime = XMLUtils.getChildElementIntValue(stationElement, "RefreshTime");
	}
}
