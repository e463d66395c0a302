/*
 * Sends one payment id to the server as PaymentID inside Params. Success shows only as
 * Result.RESPONSE on the request, since nothing is read from the answer.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.utils.XMLWriter;

import org.w3c.dom.Element;

/**
 * Tells the server about a completed in-app payment. The answer carries nothing.
 */
public class ReportInAppPurchasingServerRequest extends ServerRequest
{
	private String _paymentId;
	
	public ReportInAppPurchasingServerRequest(String paymentId)
	{
		super("ReportInAppPurchasing",false);
		_paymentId = paymentId;
	}
	
	protected void buildRequest(XMLWriter xw)
	{
		xw.startElement("Params");
		
		xw.withElement("PaymentID", _paymentId);
		
		xw.endElement();
	}
	
	/**
	 * Nothing to read; reaching here already means the server answered Status="OK".
	 */
	protected void parseResponse(Element responseElement, byte[] data)
	{
	}
}
