/*
 * Holds one radio station's descriptive fields and builds the display strings shown for it. A
 * station is built from explicit values, from a station element's id attribute and child elements,
 * or by createDefaultStation walking a default-station element by tag name. update overwrites the
 * fields in place. The short name and details methods derive text from these fields, and the
 * details text also depends on two global customization flags that hide location or frequency.
 */
package com.bralevio.rc.core.data;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.utils.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Station implements GenericListItem
{
	private String _id;
	
	private String _name;
	private String _frequency;
	private String _displayName;
	private String _description;
	private String _primaryLocation;
	private int _streamable;
	/**
	 * Starts at 1, so a station built by the no-arg constructor keeps this value;
	 * createDefaultStation uses that constructor and never reads a ShowItems tag.
	 */
	private int _showItems = 1;
	
	
	public Station()
	{ 
	}
	
	/**
	 * Every string argument except id must be non-null, since each is trimmed. The id is stored as
	 * given.
	 */
	public Station(String id, String name, String frequency, String displayName, String description, String primaryLocation, int streamable, int showItems)
	{
		_id = id;
		
		_name = name.trim();
		_frequency = frequency.trim();
		_displayName = displayName.trim();
		_description = description.trim();
		_primaryLocation = primaryLocation.trim();
		_streamable = streamable;
		_showItems = showItems;
	}
	
	public Station(Element stationElement)
	{
		_id = XMLUtils.getAttributeStringValue(stationElement, "id");
				
		_name = XMLUtils.getChildElementStringValue(stationElement, "Name");
		_frequency = XMLUtils.getChildElementStringValue(stationElement, "Frequency");
		_displayName = XMLUtils.getChildElementStringValue(stationElement, "DisplayName");
		_description  = XMLUtils.getChildElementStringValue(stationElement, "Description");
		_primaryLocation = XMLUtils.getChildElementStringValue(stationElement, "PrimaryLocation");	
		_streamable = XMLUtils.getChildElementIntValue(stationElement, "Streamable");
		_showItems = XMLUtils.getChildElementIntValue(stationElement, "ShowItems");
		
		// Forced to an empty string because getFormattedDetails calls length() on the location
		// without a null check.
		if(_primaryLocation == null)
		{
			_primaryLocation = "";
		}
	}
	
	public String getID()
	{
		return _id;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public String getFrequency()
	{
		return _frequency;
	}
	
	public String getDisplayName()
	{
		return _displayName;
	}
	
	public String getDescription()
	{
		return _description;
	}

	public String getPrimaryLocation()
	{
		return _primaryLocation;
	}
	
	public int getStreamable()
	{
		return _streamable;
	}
	
	public int getShowItems()
	{
		return _showItems;
	}

	
	/**
	 * With manipulation on, the word radio is stripped from the name. An empty result becomes a
	 * single space, so the name "Radio " shortens to "" and is returned as " ".
	 */
	public String getFormattedShortName(boolean allowManipulation)
	{
		String shortName;
		
		if(allowManipulation)
		{
			shortName = shortenName(_name);
		}
		else
		{
			shortName = _name;
		}
		
		
		if(shortName.length() == 0)
		{
			shortName = " ";
		}
		return shortName;
	}
	
	/**
	 * Removes a whole-word radio, ignoring case, in three passes. In the middle it collapses to
	 * one space; at the start or end it is dropped with its space. So "Capital Radio London"
	 * becomes "Capital London" and "Jazz Radio" becomes "Jazz".
	 */
	private static String shortenName(String name)
	{
		return name.replaceAll("(?i) radio ", " ").replaceAll("(?i)^radio ", "").replaceAll("(?i) radio$", "");
	}
		
	public String getShortDetails()
	{
		return getFormattedDetails(false);
	}	
	
	public String getLongDetails()
	{
		return getFormattedDetails(true);
	}	
	
	public String getDetails()
	{
		return getFormattedDetails(true);
	}	

	
	/**
	 * Joins location, description and frequency with ", ", and skips the description when it
	 * equals the long name ignoring case. With location Boston, description Best hits, display
	 * name Hits FM, frequency 101.1 and nothing hidden, the result is "Boston, Best hits, 101.1".
	 */
	private String getFormattedDetails(boolean includeFrequency)
	{
		String description1 = getDescription();
		String description2 = getFormattedLongName();		
		String newDescription = "";
		
		if (!description1.equalsIgnoreCase(description2))
		{			
			newDescription = description1;
		}		
		
		if (!AppletApplication.getInstance().getAppletCustomization().hideStationLocation)
		{
			String location = getPrimaryLocation();
			
			if (newDescription.length()>0 && location.length()>0)
				newDescription = location + ", " + newDescription;
			else if (location.length()>0)
				newDescription = location;
		}
		
		if (includeFrequency &&!AppletApplication.getInstance().getAppletCustomization().hideStationFrequencies)
		{
			String freqency = getFrequency();
			
			// When frequency is included but empty and nothing else was gathered, the result is a
			// single space. The short form, or hidden frequencies, can still yield an empty
			// string.
			if (newDescription.length()>0 && freqency.length()>0)
				newDescription = newDescription + ", " + freqency;
			else if (freqency.length()>0)
				newDescription = freqency;
			else if (newDescription.length() == 0)
				newDescription = " ";
		}
		
		return newDescription;
	}	
	
	@Override
	public String getFormattedLongName()
	{
		// Falls back to the name when the display name is missing or empty.
		String formattedDisplaytName = _displayName;
		
		if(formattedDisplaytName == null || formattedDisplaytName.length() == 0)
		{
			formattedDisplaytName = _name;
		}
		
		if(formattedDisplaytName != null)
		{
			formattedDisplaytName = formattedDisplaytName.trim();
		}
		
		return formattedDisplaytName;		
	}
	
	/**
	 * Unlike the string constructor, stores the values untrimmed and exactly as passed.
	 */
	public void update(String name, String frequency, String displayName, String description, String primaryLocation, int streamable, int showItems)
	{		
		_name = name;
		_frequency = frequency;
		_displayName = displayName;
		_description = description;
		_primaryLocation = primaryLocation;	
		_streamable = streamable;
		_showItems = showItems;
	}
	
	/**
	 * Matches only direct child elements by exact tag name, and reads the id from an ID element
	 * rather than an attribute. Unknown tags are ignored and a repeated tag keeps its last value.
	 */
	public static Station createDefaultStation(Element defaultStationElement)
	{
		Station defaultStation = new Station();
		Node node = defaultStationElement.getFirstChild();
		
		while(node != null)
		{
			if(node.getNodeType() == Node.ELEMENT_NODE)
			{
				String nodeName = node.getNodeName();
				Element elem = (Element)node;
				
				if(nodeName.equals("ID"))
				{
					defaultStation._id = XMLUtils.getElementStringValue(elem);
				}
				else if(nodeName.equals("Name"))
				{
					defaultStation._name = XMLUtils.getElementStringValue(elem);
				}
				else if(nodeName.equals("Frequency"))
				{
					defaultStation._frequency = XMLUtils.getElementStringValue(elem);	
				}
				else if(nodeName.equals("DisplayName"))
				{
					defaultStation._displayName = XMLUtils.getElementStringValue(elem); 
				}
				else if(nodeName.equals("Description"))
				{
					defaultStation._description = XMLUtils.getElementStringValue(elem);
				}
				else if(nodeName.equals("PrimaryLocation"))
				{
					defaultStation._primaryLocation = XMLUtils.getElementStringValue(elem);	
				}
				else if(nodeName.equals("Streamable"))
				{
					defaultStation._streamable = XMLUtils.getElementIntValue(elem);
				}
			}
			
			node = node.getNextSibling();
		}
		
		if(defaultStation._primaryLocation == null)
		{
			defaultStation._primaryLocation = "";
		}	
		return defaultStation;
	}
	
	/**
	 * Equality rests on the id alone, so two stations with the same id but different names compare
	 * equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o != null && o instanceof Station)
		{
			return _id.equals(((Station)o)._id);
		}
		
		return false;
	}
}
