/*
 * Stands in for the radio backend the app talks to. Not part of the app.
 * Run: java stubs/server/RadioBackend.java stubs/server/catalog.xml 18080
 * Every answer is computed from the request and the catalog file (see catalog.xml); it serves
 * the stream URLs (generated WAV tones) and images (generated PNGs) it hands out, and counts
 * every other GET (analytics). Only the JDK is used.
 */

package rc.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class RadioBackend
{
	private static final String HOST = "127.0.0.1";
	private static final String SEARCH_PREFIX = "$FreeTextSearch$Text=";

	private final Element _catalog;
	private final HttpServer _server;
	private final ExecutorService _executor;
	private final AtomicInteger _nextClientID;
	private final List<String> _requests = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> _analytics = Collections.synchronizedList(new ArrayList<String>());
	private final Set<String> _payments = Collections.synchronizedSet(new HashSet<String>());

	public static void main(String[] args) throws IOException
	{
		RadioBackend backend = start(args[0], Integer.parseInt(args[1]));
		System.out.println("RadioBackend serving http://" + HOST + ":" + backend.getPort() + "/rc");
	}

	public static RadioBackend start(String catalogPath, int port) throws IOException
	{
		return new RadioBackend(catalogPath, port);
	}

	private RadioBackend(String catalogPath, int port) throws IOException
	{
		try
		{
			_catalog = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(catalogPath)).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new IOException("cannot read catalog " + catalogPath, e);
		}
		Element register = child(_catalog, "Register");
		_nextClientID = new AtomicInteger(register != null ? intAttr(register, "firstClientID", 1) : 1);
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
		_server.createContext("/rc", this::handleRequest);
		_server.createContext("/stream/", this::handleStream);
		_server.createContext("/image/", this::handleImage);
		_server.createContext("/", this::handleOther);
		_executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "RadioBackend");
			t.setDaemon(true);
			return t;
		});
		_server.setExecutor(_executor);
		_server.start();
	}

	public int getPort(){return _server.getAddress().getPort();}

	public String getBaseURL(){return "http://" + HOST + ":" + getPort();}

	public void stop()
	{
		_server.stop(0);
		_executor.shutdownNow();
	}

	/** Names of the XML requests received, in order. */
	public List<String> requests(){synchronized (_requests) {return new ArrayList<String>(_requests);}}

	public int requestCount(String name){return (int)requests().stream().filter(name::equals).count();}

	/** Path and query of every GET other than streams and images, in order. */
	public List<String> analytics(){synchronized (_analytics) {return new ArrayList<String>(_analytics);}}

	/** How many analytics GETs contain the given text in their path or query. */
	public int analyticsCount(String event){return (int)analytics().stream().filter(s -> s.contains(event)).count();}

	/** Payment ids reported by ReportInAppPurchasing. */
	public Set<String> payments(){synchronized (_payments) {return new HashSet<String>(_payments);}}

	/** Plays a new item on the station now: it becomes the station's newest item. */
	public void addItem(String stationID, String detection, String type, String title, String subtitle)
	{
		synchronized (_catalog)
		{
			Element station = station(stationID);
			Element item = station.getOwnerDocument().createElement("Item");
			for (String[] a : new String[][] {{"detection", detection}, {"ago", "0"}, {"type", type}, {"title", title}, {"subtitle", subtitle}, {"auxID", "A" + detection}})
				item.setAttribute(a[0], a[1]);
			station.insertBefore(item, station.getFirstChild());
		}
	}

	//---------------------------------------------------------------------------------------------
	// POST /rc

	private void handleRequest(HttpExchange ex) throws IOException
	{
		// Analytics URLs live under the server URL too (/rc/analytics?...): GETs are counted.
		if ("GET".equals(ex.getRequestMethod()))
		{
			handleOther(ex);
			return;
		}
		Document out;
		try
		{
			out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		Element response = out.createElement("Response");
		out.appendChild(response);
		String name = "";
		try (InputStream in = ex.getRequestBody())
		{
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			name = request.getAttribute("Name");
			_requests.add(name);
			response.setAttribute("Name", name);
			Element params = child(request, "Params");
			synchronized (_catalog) {
			switch (name)
			{
			case "RegisterClient": registerClient(response); break;
			case "GetClientFeatures": copyChild(response, _catalog, "Features"); break;
			case "GetStatus": getStatus(response); break;
			case "GetLocalization": getLocalization(response, text(params, "LocaleID")); break;
			case "GetGenericList": getGenericList(response, text(params, "ListID")); break;
			case "GetStations": getStations(response, child(params, "Stations")); break;
			case "GetStreams": getStreams(response, text(params, "StationID")); break;
			case "GetLastStationItems": getLastStationItems(response, text(child(params, "Stations"), "StationID"), intText(params, "MaxCount")); break;
			case "ReportInAppPurchasing": _payments.add(String.valueOf(text(params, "PaymentID"))); break;
			default: throw new IllegalArgumentException("Unknown request " + name);
			}
			}
			response.setAttribute("Status", "OK");
		}
		catch (Exception e)
		{
			while (response.getFirstChild() != null)
				response.removeChild(response.getFirstChild());
			response.setAttribute("Name", name);
			response.setAttribute("Status", "ERROR");
			add(response, "Error", String.valueOf(e.getMessage()));
		}
		send(ex, 200, "text/xml; charset=utf-8", serialize(response));
	}

	private void registerClient(Element response)
	{
		Element register = child(_catalog, "Register");
		add(response, "ClientID", _nextClientID.getAndIncrement());
		add(response, "ClientGUID", UUID.randomUUID().toString());
		copyChild(response, register, "AboutNote");
		copyChild(response, register, "Message");
	}

	private void getStatus(Element response)
	{
		Element status = child(_catalog, "ServerStatus");
		add(response, "Status", status == null ? "OK" : status.getAttribute("status"));
		copyChild(response, status, "Message");
		copyChild(response, status, "Commands");
	}

	private void getLocalization(Element response, String localeID)
	{
		// The asked locale, else the catalog's first one.
		List<Element> all = children(_catalog, "Localization");
		if (all.isEmpty())
			throw new IllegalArgumentException("No localization");
		Element chosen = all.stream().filter(l -> l.getAttribute("locale").equalsIgnoreCase(localeID)).findFirst().orElse(all.get(0));
		Element copy = copy(response, chosen);
		copy.removeAttribute("locale");
	}

	private void getGenericList(Element response, String listID)
	{
		Element items = add(add(response, "GenericList"), "Items");
		if (listID != null && listID.startsWith(SEARCH_PREFIX) && listID.endsWith("$"))
		{
			String phrase = listID.substring(SEARCH_PREFIX.length(), listID.length() - 1).replace("$$", "$").toLowerCase(Locale.ROOT);
			for (Element station : children(child(_catalog, "Stations"), "Station"))
				if (String.join(" ", station.getAttribute("name"), station.getAttribute("displayName"), station.getAttribute("frequency"), station.getAttribute("description"), station.getAttribute("location")).toLowerCase(Locale.ROOT).contains(phrase))
					stationChildren(item(items, "station"), station, true);
			return;
		}
		Element list = byId(child(_catalog, "Lists"), "List", listID);
		if (list == null)
			throw new IllegalArgumentException("Unknown list " + listID);
		for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
				continue;
			Element e = (Element)n;
			switch (e.getTagName())
			{
			case "ListRef":
				Element sub = byId(child(_catalog, "Lists"), "List", e.getAttribute("id"));
				Element li = item(items, "list");
				add(li, "ID", sub.getAttribute("id"));
				add(li, "Text", sub.getAttribute("text"));
				add(li, "FindEnabled", intAttr(sub, "findEnabled", 0));
				add(li, "Filterable", intAttr(sub, "filterable", 0));
				add(li, "Emphasized", intAttr(sub, "emphasized", 0));
				break;
			case "StationRef":
				stationChildren(item(items, "station"), station(e.getAttribute("id")), true);
				break;
			case "News":
				Element ni = item(items, "Video".equals(e.getAttribute("newsType")) ? "video" : "news");
				add(ni, "ID", e.getAttribute("id"));
				add(ni, "NewsType", e.getAttribute("newsType"));
				add(ni, "Title", e.getAttribute("title"));
				add(ni, "Subtitle", e.getAttribute("subtitle"));
				if (e.hasAttribute("image"))
				{
					add(ni, "ImageUrl", getBaseURL() + "/image/" + e.getAttribute("image") + ".png");
					add(ni, "ImageWidth", intAttr(e, "imageWidth", 160));
					add(ni, "ImageHeight", intAttr(e, "imageHeight", 120));
					add(ni, "ThumbnailUrl", getBaseURL() + "/image/" + e.getAttribute("image") + "_thumb.png");
					add(ni, "ThumbnailWidth", 48);
					add(ni, "ThumbnailHeight", 48);
				}
				add(ni, "Time", time(intAttr(e, "ago", 0)));
				add(ni, "ClickUrl", expand(e.getAttribute("clickUrl")));
				break;
			case "PlaylistOf":
				String stationID = e.getAttribute("station");
				List<Element> played = children(station(stationID), "Item");
				for (Element p : played.subList(0, Math.min(played.size(), intAttr(e, "max", played.size()))))
				{
					Element pi = item(items, "playlist");
					add(pi, "ID", p.getAttribute("detection"));
					add(pi, "PlaylistType", p.getAttribute("type"));
					add(pi, "Title", p.getAttribute("title"));
					add(pi, "Subtitle", p.getAttribute("subtitle"));
					add(pi, "AuxID", p.getAttribute("auxID"));
					add(pi, "Time", time(intAttr(p, "ago", 0)));
					add(pi, "ClickUrl", expand(p.getAttribute("webItURL")));
				}
				break;
			}
		}
	}

	private void getStations(Element response, Element asked)
	{
		Element stations = add(response, "Stations");
		for (Element id : children(asked, "StationID"))
		{
			Element station = byId(child(_catalog, "Stations"), "Station", id.getTextContent().trim());
			if (station != null)
				stationChildren(add(stations, "Station"), station, false).setAttribute("id", station.getAttribute("id"));
		}
	}

	private void getStreams(Element response, String stationID)
	{
		Element station = station(stationID);
		if (station.hasAttribute("message"))
			add(response, "Message", station.getAttribute("message"));
		add(response, "PlayMode", intAttr(station, "playMode", 0));
		add(response, "WAP2Mode", 0);
		add(response, "Continuous", intAttr(station, "continuous", 1));
		Element purchase = child(station, "InAppPurchase");
		// A paid station gets its purchase offer and no streams until its payment was reported.
		if (purchase != null && !_payments.contains(text(purchase, "ID")))
		{
			copy(response, purchase);
			return;
		}
		Element url = add(add(response, "Streams"), "URL", getBaseURL() + "/stream/" + stationID);
		url.setAttribute("type", "WAV");
		url.setAttribute("protocol", "http");
		url.setAttribute("sn", "1");
		url.setAttribute("flvsf", "0");
	}

	private void getLastStationItems(Element response, String stationID, int maxCount)
	{
		Element catStation = station(stationID);
		Element station = add(add(response, "Stations"), "Station");
		station.setAttribute("id", stationID);
		Element items = add(station, "Items");
		// The catalog lists items newest first; the answer keeps the newest MaxCount, oldest first.
		List<Element> played = children(catStation, "Item");
		played = new ArrayList<Element>(played.subList(0, Math.max(0, Math.min(maxCount, played.size()))));
		Collections.reverse(played);
		for (Element p : played)
		{
			Element it = add(items, "Item");
			add(it, "DetectionID", p.getAttribute("detection"));
			add(it, "WhenPlayed", time(intAttr(p, "ago", 0)));
			add(it, "Type", p.getAttribute("type"));
			add(it, "Title", p.getAttribute("title"));
			add(it, "Subtitle", p.getAttribute("subtitle"));
			add(it, "AuxID", p.getAttribute("auxID"));
			if (p.hasAttribute("getIt"))
				add(it, "GetItMenuItemText", p.getAttribute("getIt"));
			if (p.hasAttribute("webIt"))
			{
				add(it, "WebItMenuItemText", p.getAttribute("webIt"));
				add(it, "WebItIcon", p.getAttribute("webItIcon"));
				add(it, "WebItURL", expand(p.getAttribute("webItURL")));
				add(it, "WebItURLType", intAttr(p, "webItURLType", 0));
			}
			List<Element> webIts = children(p, "WebIt");
			if (!webIts.isEmpty())
			{
				Element list = add(it, "WebIts");
				for (Element w : webIts)
				{
					Element we = add(list, "WebIt");
					add(we, "MenuItemText", w.getAttribute("text"));
					add(we, "Icon", w.getAttribute("icon"));
					add(we, "Share", intAttr(w, "share", 0));
					add(we, "URL", expand(w.getAttribute("url")));
					add(we, "URLType", intAttr(w, "urlType", 0));
				}
			}
		}
		add(station, "RefreshTime", intAttr(catStation, "refresh", 30));
	}

	private Element station(String id)
	{
		Element station = byId(child(_catalog, "Stations"), "Station", id);
		if (station == null)
			throw new IllegalArgumentException("Unknown station " + id);
		return station;
	}

	/** The station's fields as GetStations and GetGenericList read them. */
	private Element stationChildren(Element to, Element station, boolean idChild)
	{
		if (idChild)
			add(to, "ID", station.getAttribute("id"));
		add(to, "Name", station.getAttribute("name"));
		add(to, "Frequency", station.getAttribute("frequency"));
		add(to, "DisplayName", station.hasAttribute("displayName") ? station.getAttribute("displayName") : station.getAttribute("name"));
		add(to, "Description", station.getAttribute("description"));
		add(to, "PrimaryLocation", station.getAttribute("location"));
		add(to, "Streamable", intAttr(station, "streamable", 1));
		add(to, "ShowItems", intAttr(station, "showItems", 1));
		return to;
	}

	//---------------------------------------------------------------------------------------------
	// GET /stream/<stationId>, /image/<name>, anything else (analytics)

	private void handleStream(HttpExchange ex) throws IOException
	{
		String id = ex.getRequestURI().getPath().substring("/stream/".length());
		Element station = byId(child(_catalog, "Stations"), "Station", id);
		if (station == null || "1".equals(station.getAttribute("fail")))
		{
			send(ex, 404, "text/plain", ("no stream " + id).getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "audio/wav", wav(intAttr(station, "tone", 440), intAttr(station, "seconds", 5)));
	}

	/** 16-bit mono PCM WAV of a sine tone. */
	private static byte[] wav(int hz, int seconds)
	{
		int rate = 8000, samples = rate * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short)1).putShort((short)1).putInt(rate).putInt(rate * 2).putShort((short)2).putShort((short)16);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
		for (int i = 0; i < samples; i++)
			b.putShort((short)(Math.sin(2 * Math.PI * hz * i / rate) * 8000));
		return b.array();
	}

	private void handleImage(HttpExchange ex) throws IOException
	{
		String name = ex.getRequestURI().getPath().substring("/image/".length());
		int size = name.contains("thumb") ? 48 : 96;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color c = new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
		g.setColor(c);
		g.fillRect(0, 0, size, size);
		g.setColor(c.brighter().brighter());
		g.fillOval(size / 4, size / 4, size / 2, size / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	private void handleOther(HttpExchange ex) throws IOException
	{
		String query = ex.getRequestURI().getRawQuery();
		_analytics.add(ex.getRequestURI().getRawPath() + (query != null ? "?" + query : ""));
		send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	//---------------------------------------------------------------------------------------------
	// XML helpers

	private static Element child(Element parent, String name)
	{
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> list = new ArrayList<Element>();
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && ((Element)n).getTagName().equals(name))
					list.add((Element)n);
		return list;
	}

	private static Element byId(Element parent, String name, String id)
	{
		for (Element e : children(parent, name))
			if (e.getAttribute("id").equals(id))
				return e;
		return null;
	}

	private static String text(Element parent, String name)
	{
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	private static int intText(Element parent, String name)
	{
		String s = text(parent, name);
		return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	private static int intAttr(Element e, String name, int def)
	{
		return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : def;
	}

	private static Element add(Element parent, String name)
	{
		return (Element)parent.appendChild(parent.getOwnerDocument().createElement(name));
	}

	private static Element add(Element parent, String name, Object value)
	{
		Element e = add(parent, name);
		e.setTextContent(String.valueOf(value));
		return e;
	}

	private static Element item(Element items, String type)
	{
		Element e = add(items, "Item");
		e.setAttribute("type", type);
		return e;
	}

	/** Catalog text may name this server as $SERVER$ (e.g. $SERVER$/analytics?e=x). */
	private String expand(String s)
	{
		return s.replace("$SERVER$", getBaseURL());
	}

	/** Deep copy of a catalog element into the answer, with $SERVER$ expanded. */
	private Element copy(Element to, Element from)
	{
		Element e = (Element)to.appendChild(to.getOwnerDocument().importNode(from, true));
		expandAll(e);
		return e;
	}

	private void copyChild(Element to, Element parent, String name)
	{
		Element e = child(parent, name);
		if (e != null)
			copy(to, e);
	}

	/** Expands $SERVER$ and drops the catalog's indentation (whitespace-only text between elements). */
	private void expandAll(Node n)
	{
		if (n.getNodeType() == Node.TEXT_NODE)
			n.setNodeValue(expand(n.getNodeValue()));
		NamedNodeMap attrs = n.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++)
			((Attr)attrs.item(i)).setValue(expand(attrs.item(i).getNodeValue()));
		for (Node c = n.getFirstChild(), next; c != null; c = next)
		{
			next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty() && (c.getPreviousSibling() != null || next != null))
				n.removeChild(c);
			else
				expandAll(c);
		}
	}

	/** Seconds ago as UTC "yyyy-MM-dd'T'HH:mm:ss'Z'". */
	private static String time(int secondsAgo)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(System.currentTimeMillis() - secondsAgo * 1000L));
	}

	private static byte[] serialize(Element e)
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(e), new StreamResult(out));
			return out.toByteArray();
		}
		catch (Exception x)
		{
			throw new IllegalStateException(x);
		}
	}
}
