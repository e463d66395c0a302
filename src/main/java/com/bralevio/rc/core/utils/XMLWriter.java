/*
 * _open is a stack of names of unclosed elements, so endElement knows which tag to close.
 * _inStartTag holds back the '>' so that an element with no content closes as <name/>.
 */
package com.bralevio.rc.core.utils;

import java.util.ArrayList;

/**
 * Builds XML text element by element. Attributes go right after startElement; text and attribute
 * values are escaped.
 */
public class XMLWriter
{
	private final StringBuilder _sb = new StringBuilder();
	private final ArrayList<String> _open = new ArrayList<String>();
	// the last start tag still waits for its '>'
	private boolean _inStartTag;
	
	public void startElement(String name)
	{
		closeStartTag();
		_sb.append('<').append(name);
		_open.add(name);
		_inStartTag = true;
	}
	
	public void withAttribute(String name, String value)
	{
		// A null value writes an empty attribute, because escape turns null into "".
		_sb.append(' ').append(name).append("=\"").append(XMLUtils.escape(value)).append('"');
	}
	
	public void endElement()
	{
		// Calling endElement with nothing open throws IndexOutOfBoundsException.
		String name = _open.remove(_open.size() - 1);
		if (_inStartTag)
		{
			_sb.append("/>");
			_inStartTag = false;
		}
		else
			_sb.append("</").append(name).append('>');
	}
	
	public void withElement(String name, String value)
	{
		startElement(name);
		// A null value gives <name/>, while "" gives <name></name>, because the start tag is
		// closed before the empty text.
		if (value != null)
		{
			closeStartTag();
			_sb.append(XMLUtils.escape(value));
		}
		endElement();
	}
	
	public void withElement(String name, int value)
	{
		withElement(name, Integer.toString(value));
	}
	
	private void closeStartTag()
	{
		if (_inStartTag)
		{
			_sb.append('>');
			_inStartTag = false;
		}
	}
	
	@Override
	public String toString()
	{
		// Returns the text written so far; elements still open are not closed.
		return _sb.toString();
	}
}
