/*
 * Requests one list by its ID and turns each Item element of the response into a typed entry. The
 * item's type attribute picks the class: a nested list, a station, a news or video feed item, or a
 * playlist feed item. The result array keeps the server's item order, with one slot per Item
 * element. A slot whose type matches none of the five branches stays null. When the response lacks
 * GenericList or Items, the array is never created and getItems returns null.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.data.GenericList;
import com.bralevio.rc.core.data.GenericListItem;
import com.bralevio.rc.core.data.Station;
import com.bralevio.rc.core.data.feed.NewsFeedItem;
import com.bralevio.rc.core.data.feed.PlaylistFeedItem;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import org.w3c.dom.Element;

public class GetGenericListServerRequest extends ServerRequest
{
	private String 	_id;
	/**
	 * Null until parseResponse has read an Items element; it may hold null slots for unrecognised
	 * item types.
	 */
	private GenericListItem[]	_items;
	
	public GetGenericListServerRequest(String id)
	{
		super("GetGenericList",false);
		_id = id;
	}
	
	public GenericListItem[] getItems(){return _items;}
	
	protected void buildRequest(XMLWriter xw)
	{
		xw.startElement("Params");
		
		// The only parameter sent; the ID given to the constructor is written unchanged.
		xw.withElement("ListID", _id);
		
		xw.endElement();
	}

	protected void parseResponse(Element responseElement, byte[] data)
	{
		// GenericList
		
		Element genericListElement = XMLUtils.getChildElement(responseElement, "GenericList");
		// Both early returns leave _items null rather than empty, so callers must tell "no list"
		// apart from "empty list".
		if (genericListElement == null)
			return;
		
		// Items

		Element itemsElement = XMLUtils.getChildElement(genericListElement, "Items");
		if (itemsElement == null)
			return;
		
		Element[] itemElements = XMLUtils.getChildElements(itemsElement, "Item");
		
		// Sized from the element count, e.g. four Item elements give four slots even if only three
		// have a known type.
		_items = new GenericListItem[itemElements.length];
		
		for (int iItem = 0; iItem < itemElements.length; iItem++)
		{
			Element itemElement = itemElements[iItem];
			
			// The comparison is case sensitive, so "List" or "Station" falls through every branch.
			String itemType = XMLUtils.getAttributeStringValue(itemElement, "type");
			if (itemType.equals("list"))
			{
				// list
				// attributes: type="list"
				// <ID>
				// <Text>
				
				String id = XMLUtils.getChildElementStringValue(itemElement, "ID");
				String text = XMLUtils.getChildElementStringValue(itemElement, "Text");
				// FindEnabled
				boolean findEnabled = XMLUtils.getChildElementIntValue(itemElement, "FindEnabled") != 0 ? true: false;
				// Filterable
				boolean filterable = XMLUtils.getChildElementIntValue(itemElement, "Filterable") != 0 ? true: false;
				// Emphasized
				boolean emphasized = XMLUtils.getChildElementIntValue(itemElement, "Emphasized") != 0 ? true: false;
				
				// The three flags read above treat any nonzero integer as true: FindEnabled 0
				// gives false, while 1 or 2 gives true.
				_items[iItem] = GenericList.get(id, text, findEnabled, filterable, emphasized);
				
			}else if (itemType.equals("station"))
			{
				// station
				
				String id = XMLUtils.getChildElementStringValue(itemElement, "ID");
				String name = XMLUtils.getChildElementStringValue(itemElement, "Name");
				String frequency = XMLUtils.getChildElementStringValue(itemElement, "Frequency");
				String displayName = XMLUtils.getChildElementStringValue(itemElement, "DisplayName");
				String description = XMLUtils.getChildElementStringValue(itemElement, "Description");
				String primaryLocation = XMLUtils.getChildElementStringValue(itemElement, "PrimaryLocation");
				int streamable = XMLUtils.getChildElementIntValue(itemElement, "Streamable");
				int showItems = XMLUtils.getChildElementIntValue(itemElement, "ShowItems");
				
				// Station entries read their ID from a child ID element, while GetStations reads
				// it from an id attribute.
				_items[iItem] = new Station(id, name, frequency, displayName, description, primaryLocation, streamable,showItems);
				
			}else if (itemType.equals("news"))
			{
				// news
				
				String id = XMLUtils.getChildElementStringValue(itemElement, "ID");
				String newsType = XMLUtils.getChildElementStringValue(itemElement, "NewsType");
				String title = XMLUtils.getChildElementStringValue(itemElement, "Title");
				String subtitle = XMLUtils.getChildElementStringValue(itemElement, "Subtitle");
				String imageURL = XMLUtils.getChildElementStringValue(itemElement, "ImageUrl");
				int width = XMLUtils.getChildElementIntValue(itemElement, "ImageWidth");
				int height = XMLUtils.getChildElementIntValue(itemElement, "ImageHeight");
				String time = XMLUtils.getChildElementStringValue(itemElement, "Time");
				String url = XMLUtils.getChildElementStringValue(itemElement, "ClickUrl");
				String thumbnailURL = XMLUtils.getChildElementStringValue(itemElement, "ThumbnailUrl");
				int thumbWidth = XMLUtils.getChildElementIntValue(itemElement, "ThumbnailWidth");
				int thumbHeight = XMLUtils.getChildElementIntValue(itemElement, "ThumbnailHeight");
										
				// Argument order differs from reading order: ClickUrl is passed fourth, NewsType
				// fifth and Time last.
				_items[iItem] = new NewsFeedItem(id, title, subtitle, url, newsType, imageURL, width, height, thumbnailURL, thumbWidth, thumbHeight, time);
				
			}else if (itemType.equals("video"))
			{
				// video
				
				String id = XMLUtils.getChildElementStringValue(itemElement, "ID");
				String newsType = XMLUtils.getChildElementStringValue(itemElement, "NewsType");
				String title = XMLUtils.getChildElementStringValue(itemElement, "Title");
				String subtitle = XMLUtils.getChildElementStringValue(itemElement, "Subtitle");
				String imageURL = XMLUtils.getChildElementStringValue(itemElement, "ImageUrl");
				int width = XMLUtils.getChildElementIntValue(itemElement, "ImageWidth");
				int height = XMLUtils.getChildElementIntValue(itemElement, "ImageHeight");
				String time = XMLUtils.getChildElementStringValue(itemElement, "Time");
				String url = XMLUtils.getChildElementStringValue(itemElement, "ClickUrl");
				String thumbnailURL = XMLUtils.getChildElementStringValue(itemElement, "ThumbnailUrl");
				int thumbWidth = XMLUtils.getChildElementIntValue(itemElement, "ThumbnailWidth");
				int thumbHeight = XMLUtils.getChildElementIntValue(itemElement, "ThumbnailHeight");
										
				// Parsed exactly as the news branch and built as the same NewsFeedItem. The
				// "video" type itself is not passed on, so only the field values tell the two
				// apart.
				_items[iItem] = new NewsFeedItem(id, title, subtitle, url, newsType, imageURL, width, height, thumbnailURL, thumbWidth, thumbHeight, time);
				
			}else if (itemType.equals("playlist"))
			{
				// playlist

				String id = XMLUtils.getChildElementStringValue(itemElement, "ID");
				String playlistType = XMLUtils.getChildElementStringValue(itemElement, "PlaylistType");
				String title = XMLUtils.getChildElementStringValue(itemElement, "Title");
				String subtitle = XMLUtils.getChildElementStringValue(itemElement, "Subtitle");
				String auxID = XMLUtils.getChildElementStringValue(itemElement, "AuxID");
				String time = XMLUtils.getChildElementStringValue(itemElement, "Time");
				String url = XMLUtils.getChildElementStringValue(itemElement, "ClickUrl");
				
				// Playlist entries carry no image fields. ClickUrl is passed fourth and Time
				// fifth, before PlaylistType and AuxID.
				_items[iItem] = new PlaylistFeedItem(id, title, subtitle, url, time, playlistType, auxID);
			}
		}
	}
	
}
