/*
 * Readers turn bytes or a string into a root element, then walk direct children by exact element
 * name; values come out as raw text content or as ints through toInt. escape and xmlToString work
 * the other way, and XMLWriter relies on escape.
 */
package com.bralevio.rc.core.utils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers. Missing elements or attributes read as null (strings) or 0 (ints); only direct
 * children are looked at.
 */
public class XMLUtils
{
	/**
	 * Parses the bytes and returns the root element, or null when they are not well-formed XML.
	 */
	public static Element getDocumentElement(byte[] bytes)
	{
		try
		{
			// A new factory is made on each call. The default factory is not namespace-aware, so
			// element names compare with their prefix as written, such as "a:b".
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement();
		}
		catch (Exception e)
		{
			// Any exception, including an I/O or parser setup failure, also returns null.
			return null;
		}
	}
	
	public static Element getDocumentElement(String xml)
	{
		// The string is encoded as UTF-8 before parsing; a null xml throws NullPointerException.
		return getDocumentElement(xml.getBytes(StandardCharsets.UTF_8));
	}
	
	public static boolean isElement(Node node, String name)
	{
		// Text, comment and other node types never match, even when their name is equal.
		return node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name);
	}
	
	public static Element getChildElement(Element parent, String name)
	{
		// Returns the first matching child in document order; grandchildren are not searched.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (isElement(node, name))
				return (Element)node;
		}
		return null;
	}
	
	public static Element[] getChildElements(Element parent, String name)
	{
		ArrayList<Element> elements = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (isElement(node, name))
				elements.add((Element)node);
		}
		// Returns an empty array, never null, when no child matches.
		return elements.toArray(new Element[elements.size()]);
	}
	
	public static String getElementStringValue(Element element)
	{
		// getTextContent joins the text of all descendants, untrimmed, so an element with children
		// returns their combined text.
		return element.getTextContent();
	}
	
	public static int getElementIntValue(Element element)
	{
		// toInt trims first: " 42\n" gives 42, while "4.2" or "" gives 0.
		return toInt(element.getTextContent());
	}
	
	public static String getChildElementStringValue(Element parent, String name)
	{
		Element child = getChildElement(parent, name);
		return child == null ? null : getElementStringValue(child);
	}
	
	public static int getChildElementIntValue(Element parent, String name)
	{
		return toInt(getChildElementStringValue(parent, name));
	}
	
	public static String getAttributeStringValue(Element element, String name)
	{
		// getAttribute returns "" for a missing attribute, so hasAttribute is checked first to
		// return null instead.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
	
	public static int getAttributeIntValue(Element element, String name)
	{
		return toInt(getAttributeStringValue(element, name));
	}
	
	/**
	 * The element and its content as XML text, without an XML declaration.
	 */
	public static String xmlToString(Element element)
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Only the declaration is changed from the defaults, so no indentation is added.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Escapes the characters XML reserves; null gives "".
	 */
	public static String escape(String text)
	{
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// Escaping both quote kinds makes the output valid inside single- or double-quoted
			// attribute values.
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private static int toInt(String value)
	{
		if (value == null)
			return 0;
		try
		{
			// A leading sign is accepted. A value outside the int range, such as "3000000000",
			// throws and becomes 0.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
