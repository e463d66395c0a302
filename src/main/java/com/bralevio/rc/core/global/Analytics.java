/*
 * Sends fire-and-forget analytics hits as HTTP GET requests. A report call looks up a URL template
 * in the applet customization maps, either by event key or by generic list type with a Default
 * fallback, and does nothing when no template is configured. reportEvent fills placeholders in the
 * template. It then posts a task to the main looper that starts a background request, which logs
 * the outcome and discards the response.
 */
package com.bralevio.rc.core.global;

import android.os.AsyncTask;
import android.os.Handler;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A single-constant enum serves as the one shared instance.
 */
public enum Analytics
{
	INSTANCE;
	
	public void report(String event)
	{
		report(event,null);
	}

	/**
	 * Exceptions from looking up the template are logged rather than thrown, so reporting does not
	 * break the caller.
	 */
	public void report(String event, String name)
	{
		try
		{
			String eventREQUEST =  AppletApplication.getInstance().getAppletCustomization().analyticURLs.get(event);
			
			if (eventREQUEST != null)
			{
				Logger.logD("Analytics event request (key: " + event + ") (url: " + eventREQUEST + ")");
				reportEvent(eventREQUEST, name);
			}
		}
		catch (Exception e)
		{
			Logger.logE(e.getLocalizedMessage());
		}
	}	
	
	public void reportGenericList(String event, String genericListType)
	{
		String eventREQUEST = AppletApplication.getInstance().getAppletCustomization().genericListAnalyticURLs.get(genericListType);
		
		// Falls back to the template stored under Default when the list type has no entry of its
		// own.
		if (eventREQUEST == null)
			eventREQUEST = AppletApplication.getInstance().getAppletCustomization().genericListAnalyticURLs.get("Default");
		
		if (eventREQUEST != null)
		{
			Logger.logD("Analytics event request (key: GenericList) (url: " + eventREQUEST + ")");
			reportEvent(eventREQUEST, event);
		}
	}	
	
	private void reportEvent(String eventREQUEST, String event)
	{
		if (eventREQUEST != null)
		{
			try
			{
				// DeviceType
				String finalEventURL = eventREQUEST.replace("%DEVICETYPE%", "android");
				
				//NAME
				if (event != null)
				{
					// URLEncoder turns spaces into +, which is then rewritten as %20, so the name
					// Top Hits becomes Top%20Hits. With a null name the %NAME% placeholder stays
					// in the URL.
					String encodedEvent = URLEncoder.encode(event, "UTF-8");
					encodedEvent = encodedEvent.replace("+", "%20");
					finalEventURL = finalEventURL.replace("%NAME%", encodedEvent);
				}
			
				// ClientVersion
				String fullVersion = Utils.getVersionName();		
				finalEventURL = finalEventURL.replace("%CLIENTVERSION%", fullVersion);

				final String requestURL = finalEventURL;
							
				// The request is started from the main looper because AsyncTask.execute must be
				// called on the UI thread, which lets reportEvent itself run on any thread.
				Handler handler = new Handler(AppletApplication.getInstance().getMainLooper());
				Runnable myRunnable = new Runnable() 
				{
					@Override
					public void run() 
					{
						AsyncTask<String,String,String> analyticsRequest = new AnalyticsRequest();
						analyticsRequest.execute(requestURL);	        
					}
				};
				
				handler.post(myRunnable);
			}
			catch(Exception e)
			{
				Logger.logE(e.getLocalizedMessage());
			}
		}
	}
	
	class AnalyticsRequest extends AsyncTask<String,String,String>
    {
    	@Override
    	protected String doInBackground(String... uri) 
    	{
    		HttpClient httpclient = new DefaultHttpClient();
    		HttpResponse response;
    		String responseString = null;

    		try 
    		{
    			response = httpclient.execute(new HttpGet(uri[0]));
    			
    			StatusLine statusLine = response.getStatusLine();
    			
    			// A 200 reply has its body read fully into memory. Any other status only closes
    			// the content stream, so the connection can be released, and logs the status code
    			// and reason.
    			if(statusLine.getStatusCode() == HttpStatus.SC_OK)
    			{
    				ByteArrayOutputStream out = new ByteArrayOutputStream();
    				response.getEntity().writeTo(out);
    				out.close();
    				responseString = out.toString();
    				
    				Logger.logD("Analytics event success [" + uri[0] + "]");
    			}
    			else
    			{
    				response.getEntity().getContent().close();
    				Logger.logE("Analytics event failed [" + String.valueOf(statusLine.getStatusCode()) +"] : [" +  statusLine.getReasonPhrase() +"]");
    			}
    		} 
    		catch (ClientProtocolException e) 
    		{
    			e.printStackTrace();
    		} 
    		catch (IOException e) 
    		{
    			e.printStackTrace();
    		}
    		finally
    		{
    			// Shuts down this request's own client in every case, including after an
    			// exception.
    			httpclient.getConnectionManager().shutdown();
    		}
    		
    		return responseString;
    	}

    	@Override
    	protected void onPreExecute() 
    	{
    		super.onPreExecute();

    	}

    	@Override
    	protected void onPostExecute(String result) 
    	{
    		super.onPostExecute(result);
    	}

    	@Override
    	protected void onProgressUpdate(String... values) 
    	{
    		super.onProgressUpdate(values);
    	}
    }
}
