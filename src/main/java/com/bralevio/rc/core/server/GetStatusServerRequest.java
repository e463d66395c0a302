/*
 * Requests the service status and reads Status, Message and an optional Commands list from the
 * answer into fields. Callers read them after DONE with Result.RESPONSE: getStatus, plus the
 * public _message and _commands fields. The commands are turned into PopupCommand objects with no
 * fourth value.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;
import com.bralevio.rc.core.utils.popup.PopupCommand;

import org.w3c.dom.Element;

/**
 * Asks the server for the service status (OK, INFO or STOP), with an optional message and the
 * commands of its popup.
 */
public class GetStatusServerRequest extends ServerRequest
{
	private String _status;
	public String _message;
	public PopupCommand[] _commands;
	
	public GetStatusServerRequest()
	{
		super("GetStatus",false);
	}
	
	/**
	 * Null until a response has been parsed.
	 */
	public String getStatus(){return _status;}
	
	protected void buildRequest(XMLWriter xw)
	{
		xw.startElement("Params");
		xw.endElement();
	}
	
	protected void parseResponse(Element responseElement, byte[] data)
	{
		// These are read on every successful answer, before the Commands check, so they are set
		// even when no commands follow.
		_status = XMLUtils.getChildElementStringValue(responseElement, "Status");
		_message = XMLUtils.getChildElementStringValue(responseElement, "Message");
		
		// Commands: <Command Text="..." Type="..." URL="..."/>; without them _commands stays null
		Element commandsElement = XMLUtils.getChildElement(responseElement, "Commands");
		if (commandsElement == null)
			return;
		
		// A Commands element with no Command children gives an empty array rather than null, so
		// callers must handle both cases.
		Element[] commandElements = XMLUtils.getChildElements(commandsElement, "Command");
		_commands = new PopupCommand[commandElements.length];
		for (int i = 0; i < commandElements.length; i++)
		{
			Element commandElement = commandElements[i];
			// Each command is read from its Text, Type and URL attributes, in that order, and the
			// fourth argument is always null here.
			_commands[i] = new PopupCommand(
					XMLUtils.getAttributeStringValue(commandElement, "Text"),
					XMLUtils.getAttributeStringValue(commandElement, "Type"),
					XMLUtils.getAttributeStringValue(commandElement, "URL"),
					null);
		}
	}
}
