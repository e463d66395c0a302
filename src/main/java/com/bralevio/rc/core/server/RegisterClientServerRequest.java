/*
 * Registers the client with an email address and subscription key, sending device, network and
 * last-known-location details. On reply it stores three server values in the application's user:
 * the client ID, GUID and about note. It stores the request's own email and key there as well. It
 * then persists that user, and only after that shows any message in a blocking popup.
 */
package com.bralevio.rc.core.server;

import android.location.Location;
import android.text.TextUtils;

import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.utils.LocationDataManager;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;
import com.bralevio.rc.core.utils.popup.Popup;
import com.bralevio.rc.core.utils.popup.PopupManager;

import org.w3c.dom.Element;

public class RegisterClientServerRequest extends ServerRequest
{
	private String	_emailAddress;
	private String	_subscriptionKey;
	
	private String _message;
	
	public RegisterClientServerRequest(String emailAddress, String subscriptionKey)
	{
		super("RegisterClient",true);
		_emailAddress = emailAddress;
		_subscriptionKey = subscriptionKey;
	}
	
	public String getMessage(){return _message;}
	
	protected void buildRequest(XMLWriter xw)
	{
		Utils.TelephonyInfo telephonyInfo =
				Utils.getTelephonyInfo();
		
		xw.startElement("Params");
		
		xw.withElement("DeviceType", "DR");
		xw.withElement("DeviceModel", Utils.getDeviceModel());
		xw.withElement("DeviceID", Utils.defaultString(telephonyInfo.deviceID));
		xw.withElement("DeviceOSVersion", Utils.getDeviceOSVersion());
		xw.withElement("EmailAddress", _emailAddress);
		
		xw.withElement("AndroidID", Utils.defaultString(telephonyInfo.androidID));
		xw.withElement("DeviceVendorID", -1);
		xw.withElement("NetworkName", XMLUtils.escape(telephonyInfo.networkName));
		xw.withElement("NetworkMCC", telephonyInfo.networkMCC);
		xw.withElement("NetworkMNC", telephonyInfo.networkMNC);
		
		// All three stay 0 when no last-known location is available, so type 0 marks a request
		// without coordinates.
		int locationType = 0;
		int locationLon = 0;
		int locationLat = 0;
		Location location = LocationDataManager.getInstance().getLastKnownLocation();
		if (location != null)
		{
			locationType = 2;
			// Degrees are scaled by a million and truncated toward zero, e.g. 12.3456789 becomes
			// 12345678 and -0.5000009 becomes -500000. Even 180 degrees fits well within int.
			locationLon = (int)(location.getLongitude() * 1E6);
			locationLat = (int)(location.getLatitude() * 1E6);
		}
		xw.withElement("LocationType", locationType);
		xw.withElement("LocationLon", locationLon);
		xw.withElement("LocationLat", locationLat);
		xw.withElement("CellInfo", telephonyInfo.cellInfo);
		
		xw.endElement();
	}
	
	protected void parseResponse(Element responseElement, byte[] data)
	{
		// Fetched through the request manager's application, and persisted through the same
		// application below.
		User user = getManager().getApplication().getAppletUser();
		
		// ClientID
		
		int userID = XMLUtils.getChildElementIntValue(responseElement, "ClientID");
		
		// ClientGUID
		
		String clientGUID = XMLUtils.getChildElementStringValue(responseElement, "ClientGUID");
		
		// Aboutnote

		String aboutNote = XMLUtils.getChildElementStringValue(responseElement, "AboutNote");
		
		// Email and key come from this request's constructor, not from the response.
		user.setEmailAddress(_emailAddress);
		user.setSubscriptionKey(_subscriptionKey);
		user.setClientID(userID);
		user.setClientGUID(clientGUID);
		user.setAboutNote(aboutNote);
		
		// Called after all five setters, so the saved user includes every new value.
		getManager().getApplication().persistUser();
		
		// Message
		
		_message = XMLUtils.getChildElementStringValue(responseElement, "Message");
		if (!TextUtils.isEmpty(_message)){
			Popup popup = new Popup();
			popup.id = 2;
			popup.message = _message;
			PopupManager.getInstance().openBlockingPopup(popup);
		}
	}
}
