/*
 * Builds a GetClientFeatures request that carries carrier network details, the advertising ID and
 * the HTTP user agent inside a Params element. The whole response element is handed to the User
 * singleton, which stores the returned features.
 */
package com.bralevio.rc.core.server;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLWriter;

import java.io.IOException;

import org.w3c.dom.Element;

public class GetClientFeaturesServerRequest extends ServerRequest
{
	private final static String LOG_TAG = "GetClientFeaturesServerRequest: ";
	
	public GetClientFeaturesServerRequest()
	{
		super("GetClientFeatures",false);
	}

	protected void buildRequest(XMLWriter xw)
	{
		// Fixed at -1; nothing here looks up a vendor, so the server always receives -1.
		int deviceVendorID = -1;
		Utils.TelephonyInfo telephonyInfo = Utils.getTelephonyInfo();
		
		xw.startElement("Params");
		
		xw.withElement("DeviceVendorID", deviceVendorID);
		xw.withElement("NetworkName", telephonyInfo.networkName);
		xw.withElement("NetworkMCC", telephonyInfo.networkMCC);
		xw.withElement("NetworkMNC", telephonyInfo.networkMNC);
		
		xw.withElement("DeviceAdID", getAdID());
		xw.withElement("DeviceUA", getUserAgent());
		
		xw.endElement();
	}

	protected void parseResponse(Element responseElement, byte[] data)
	{
		User.getInstance().saveClientFeatureFromServer(responseElement);
	}
	
	/**
	 * Returns an empty string in two cases: when the user has limited ad tracking, or when any of
	 * the four caught exceptions occurs. Each exception is logged rather than passed on.
	 */
	private String getAdID() {
		String adID = "";
		AdvertisingIdClient.Info adInfo;
		try {
			// Blocking Play services call. It throws IllegalStateException when run on the main
			// thread, which lands in the catch below and yields an empty ID.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppletApplication.getInstance().getApplicationContext());
			if(!adInfo.isLimitAdTrackingEnabled()) {
				adID = adInfo.getId();
			}
		} catch (GooglePlayServicesNotAvailableException e) {
			Logger.logE(LOG_TAG + "getAdID", e);
		} catch (IOException e) {
			Logger.logE(LOG_TAG + "getAdID", e);
		} catch (IllegalStateException e) {
			Logger.logE(LOG_TAG + "getAdID", e);
		} catch (GooglePlayServicesRepairableException e) {
			Logger.logE(LOG_TAG + "getAdID", e);
		}
		
		return adID;
	}
	
	private String getUserAgent() {
		// Standard system property lookup, which returns null when the property is unset.
		return System.getProperty("http.agent");
	}
}
