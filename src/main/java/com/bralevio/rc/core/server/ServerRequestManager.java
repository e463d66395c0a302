/*
 * Runs each ServerRequest on a background executor. It wraps the request's Params in a Request
 * element carrying client identity, applet and version attributes, POSTs it, and checks the HTTP
 * code, the root element and its Status attribute. Only then does it let the request parse the
 * answer. Every failure, including exceptions thrown while parsing, is logged and ends the request
 * with Result.ERROR. The phases go SENDING, then DONE, on the executor thread.
 */
package com.bralevio.rc.core.server;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.global.Logger;
import com.bralevio.rc.core.global.User;
import com.bralevio.rc.core.utils.NobexThreadFactory;
import com.bralevio.rc.core.utils.XMLUtils;
import com.bralevio.rc.core.utils.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.w3c.dom.Element;

/**
 * Sends requests to the server address of the customization as an HTTP POST of XML:
 * {@code <Request Name=".." ClientID=".." ClientGUID=".." AppletID=".." CustomID=".." Version="1.0"><Params>..</Params></Request>},
 * and hands the answer's {@code <Response Status="OK">} element to the request. Anything else ends
 * the request with Result.ERROR.
 */
public class ServerRequestManager
{
	private static final String VERSION = "1.0";
	/**
	 * Applies separately to connecting and to each read, so a slow answer can take longer than 30
	 * seconds in all.
	 */
	private static final int TIMEOUT_MS = 30000;
	
	private final AppletApplication _application;
	private final ExecutorService _sendExecutor;
	private final ExecutorService _postExecutor;
	
	public ServerRequestManager(AppletApplication application)
	{
		_application = application;
		// The cached pool starts a new thread whenever none is idle, so sent requests run in
		// parallel.
		_sendExecutor = Executors.newCachedThreadPool(new NobexThreadFactory("ServerRequestManager.send"));
		// One thread in first-in, first-out order: each posted request finishes before the next
		// starts.
		_postExecutor = Executors.newSingleThreadExecutor(new NobexThreadFactory("ServerRequestManager.post"));
	}
	
	public AppletApplication getApplication()
	{
		return _application;
	}
	
	public void stop()
	{
		_sendExecutor.shutdownNow();
		_postExecutor.shutdownNow();
	}
	
	void send(ServerRequest request)
	{
		execute(_sendExecutor, request);
	}
	
	void post(ServerRequest request)
	{
		execute(_postExecutor, request);
	}
	
	private void execute(ExecutorService executor, final ServerRequest request)
	{
		try
		{
			// After stop, both executors reject new work, which is handled below.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// SENDING carries Result.NONE; the result of call is given only with DONE.
					request.setPhase(ServerRequest.Phase.SENDING, ServerRequest.Result.NONE);
					request.setPhase(ServerRequest.Phase.DONE, call(request));
				}
			});
		}
		catch (RejectedExecutionException e)
		{
			// On rejection, DONE with ERROR reaches the listeners on the caller's thread and
			// SENDING is never reported.
			Logger.logE("SRM: stopped, " + request.getName() + " not sent");
			request.setPhase(ServerRequest.Phase.DONE, ServerRequest.Result.ERROR);
		}
	}
	
	private ServerRequest.Result call(ServerRequest request)
	{
		HttpURLConnection connection = null;
		try
		{
			// The XML is built before connecting, so its byte length is known for fixed-length
			// streaming.
			byte[] body = buildRequest(request).getBytes(StandardCharsets.UTF_8);
			connection = (HttpURLConnection) new URL(_application.getAppletCustomization().getServerURL()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// A fixed length sends the body without buffering it whole inside the connection and
			// without chunked encoding.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream os = connection.getOutputStream();
			os.write(body);
			os.close();
			
			// Any code other than 200 ends the request without reading the body.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				Logger.logE("SRM: " + request.getName() + " HTTP " + code);
				return ServerRequest.Result.ERROR;
			}
			byte[] data = readAll(connection.getInputStream());
			// An answer that is not XML, or whose root is not named Response, fails here.
			Element response = XMLUtils.getDocumentElement(data);
			if (response == null || !XMLUtils.isElement(response, "Response"))
			{
				Logger.logE("SRM: " + request.getName() + " answer is no Response");
				return ServerRequest.Result.ERROR;
			}
			// Comparing from the constant side also treats a missing Status attribute as an error,
			// e.g. Status="FAIL" logs the Error child text.
			if (!"OK".equals(XMLUtils.getAttributeStringValue(response, "Status")))
			{
				Logger.logE("SRM: " + request.getName() + " error: " + XMLUtils.getChildElementStringValue(response, "Error"));
				return ServerRequest.Result.ERROR;
			}
			// Fields set by parseResponse before it throws stay set, but the result is still ERROR
			// through the catch below.
			request.parseResponse(response, data);
			return ServerRequest.Result.RESPONSE;
		}
		catch (Exception e)
		{
			// Catches malformed addresses, I/O timeouts and parse exceptions alike.
			Logger.logE("SRM: " + request.getName() + " failed", e);
			return ServerRequest.Result.ERROR;
		}
		finally
		{
			// Runs on every path, so a connection is never left open after a return.
			if (connection != null)
				connection.disconnect();
		}
	}
	
	/**
	 * For a registered user the result looks like Request Name="GetStatus" ClientID="42"
	 * ClientGUID=".." AppletID=".." CustomID=".." Version="1.0" around the request's Params.
	 */
	private String buildRequest(ServerRequest request)
	{
		XMLWriter xw = new XMLWriter();
		xw.startElement("Request");
		xw.withAttribute("Name", request.getName());
		User user = _application.getAppletUser();
		// A missing user or a client id of 0 or less leaves both ClientID and ClientGUID out.
		if (user != null && user.getClientID() > 0)
		{
			xw.withAttribute("ClientID", Integer.toString(user.getClientID()));
			xw.withAttribute("ClientGUID", user.getClientGUID());
		}
		xw.withAttribute("AppletID", _application.getAppletCustomization().appletId);
		xw.withAttribute("CustomID", _application.getCustomID());
		xw.withAttribute("Version", VERSION);
		// The subclass writes inside the open Request element, so its Params become its first
		// child.
		request.buildRequest(xw);
		xw.endElement();
		return xw.toString();
	}
	
	/**
	 * Reads in 4096-byte chunks until end of stream and closes the stream; the whole answer is
	 * kept in memory.
	 */
	private static byte[] readAll(InputStream is) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1)
			out.write(buffer, 0, n);
		is.close();
		return out.toByteArray();
	}
}
