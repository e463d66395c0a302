/*
 * Sends the requested locale id to the server and stores the returned Localization element as
 * UTF-8 XML bytes in Localization under that id. The wait flag given at construction decides
 * whether parseResponse also calls load at once.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.global.Localization;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

/**
 * Fetches the strings of a locale and persists them through Localization. When the app waits for
 * them (nothing shown yet), they are also loaded at once; otherwise they apply from the next load.
 */
public class GetLocalizationServerRequest extends ServerRequest
{
	private String _localeID;
	private boolean _wait;
	
	public GetLocalizationServerRequest(String localeID, boolean wait)
	{
		// "GetLocalization" becomes the Name attribute of the Request element written by the
		// manager.
		super("GetLocalization",false);
		_localeID = localeID;
		_wait = wait;
	}
	
	protected void buildRequest(XMLWriter xw)
	{
		xw.startElement("Params");
		
		xw.withElement("LocaleID", _localeID);
		
		xw.endElement();
	}
	
	protected void parseResponse(Element responseElement, byte[] data)
	{
		Element localizationElement = XMLUtils.getChildElement(responseElement, "Localization");
		// With no Localization child nothing is stored, yet the request still ends with
		// Result.RESPONSE.
		if (localizationElement == null)
			return;
		
		Localization localization = Localization.getInstance();
		// The element is written back to text and encoded as UTF-8, so the stored bytes hold the
		// Localization subtree only, not the whole answer.
		localization.setXML(_localeID, XMLUtils.xmlToString(localizationElement).getBytes(StandardCharsets.UTF_8));
		// This runs on the sending thread, so load also runs there, before DONE reaches the
		// listeners.
		if (_wait)
			localization.load();
	}
}
