/*
 * Requests the playable streams for a station and reads the reply into playback settings and a
 * list of stream URLs. Parsing does more than store values. A non-empty Message opens a blocking
 * popup, and an InAppPurchase element is built and its purchase started at once. Both happen
 * before the Streams element is checked, so they still run when no streams come back.
 */
package com.bralevio.rc.core.server;

import android.text.TextUtils;

import com.bralevio.rc.core.data.InAppPurchase;
import com.bralevio.rc.core.data.StreamURL;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupCommand;
import com.bralevio.rc.core.utils.popup.PopupManager;

import org.w3c.dom.Element;

public class GetStreamsServerRequest extends ServerRequest
{
	private String _message;
	private String _stationID;
	private String	_via;
	private int _playMode;
	private int _wap2Mode;
	private StreamURL[] _streamURLs;
	private InAppPurchase _inAppPurchase;
	private boolean _continuous;
	
	public GetStreamsServerRequest(String stationID, String via)
	{
		super("GetStreams",true);
		_stationID = stationID;
		_via = via;
	}
	
	public String getMessage(){return _message;}
	public int getPlayMode(){return _playMode;}
	public int getWAP2Mode(){return _wap2Mode;}
	public StreamURL[] getStreamURLs(){return _streamURLs;}
	public InAppPurchase getInAppPurchase(){return _inAppPurchase;}
	public boolean getContinuous(){return _continuous;}
	
	protected void buildRequest(XMLWriter xw)
	{
		xw.startElement("Params");
		
		xw.withElement("StationID", _stationID);
		xw.withElement("Via", _via);
		
		xw.endElement();
	}

	protected void parseResponse(Element responseElement, byte[] data)
	{
		// Message
		_message = XMLUtils.getChildElementStringValue(responseElement, "Message");
		// TextUtils.isEmpty is true for both null and "", so neither opens a popup.
		if (!TextUtils.isEmpty(_message)){
			Popup popup = new Popup();
			popup.id = 3;
			popup.message = _message;
			// Offers only a dismiss command; RegisterClient's popup uses id 2 and sets no
			// commands.
			popup.commands = PopupCommand.ONLY_DISMISS_COMMAND_ARRAY;
			PopupManager.getInstance().openBlockingPopup(popup);
		}
		
		// PlayMode
		_playMode = XMLUtils.getChildElementIntValue(responseElement, "PlayMode");

		// WAP2Mode
		_wap2Mode = XMLUtils.getChildElementIntValue(responseElement, "WAP2Mode");
		
		// InAppPurchase
		Element inAppPurchaseElement = XMLUtils.getChildElement(responseElement, "InAppPurchase");
		if (inAppPurchaseElement != null)
		{
			_inAppPurchase = new InAppPurchase(inAppPurchaseElement);
			// Starting the purchase is part of parsing, so every response holding InAppPurchase
			// begins a purchase.
			_inAppPurchase.purchase();
		}
		
		// Continuous
		int continuousValue = XMLUtils.getChildElementIntValue(responseElement, "Continuous");
		// Only positive values count: 1 gives true, while 0 or -1 gives false.
		_continuous = continuousValue > 0;
		
		// Streams
		
		Element streamsElement = XMLUtils.getChildElement(responseElement, "Streams");
		// Without Streams, _streamURLs stays null while the fields set above keep their parsed
		// values.
		if (streamsElement == null)
			return;
		
		Element[] urlElements = XMLUtils.getChildElements(streamsElement, "URL");
		
		_streamURLs = new StreamURL[urlElements.length];
		
			for (int i = 0; i < urlElements.length; i++)
				{
					Element urlElement = urlElements[i];
					
					// The URL is the element's text; type, protocol, sn and flvsf come from its
					// attributes.
					String url = XMLUtils.getElementStringValue(urlElement);
					String type = XMLUtils.getAttributeStringValue(urlElement, "type");
					String protocol = XMLUtils.getAttributeStringValue(urlElement, "protocol");
					int sn = XMLUtils.getAttributeIntValue(urlElement, "sn");
					int flvsf = XMLUtils.getAttributeIntValue(urlElement, "flvsf");
					
					_streamURLs[i] = new StreamURL(url, type, protocol, sn, flvsf);
				}
	}
}
