/*
 * Loads the app's UI strings from an XML document and serves them by id through the static
 * getString, while tracking whether a server update is still awaited. The constructor registers
 * the static instance and derives the device locale id. checkWithServer then loads strings from
 * the persisted file or the bundled raw resource and sends a localization request; when that
 * request completes, onRequestPhaseChange clears the waiting flag. setXML persists newer XML,
 * tagged with the app version code, for later loads. localize walks a view tree and replaces texts
 * and hints that begin with :: by looked-up strings.
 */
package com.bralevio.rc.core.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bralevio.rc.core.AppletApplication;
import com.bralevio.rc.core.server.GetLocalizationServerRequest;
import com.bralevio.rc.core.server.ServerRequest;
import com.bralevio.rc.core.utils.Utils;
import com.bralevio.rc.core.utils.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Localization implements ServerRequest.ChangeListener
{
	/**
	 * Records which source the last load used; checkWithServer uses it to decide whether to wait.
	 */
	public enum LoadedFrom
	{
		NONE,
		RESOURCE,
		PERSISTENCE,
	}
	
	private static final String FILE_NAME = "localization.xml";	
 	private static final String TEXT_PREFIX = "::";
 	private static final String PREF_LOCALE_ID = "localeId";
 	private static final String DEFAULT_DEFAULT_LOCALE_ID = "en_us";
 	
	private static Localization _instance;
	
	private final String _preloadedLocaleID;
	private Map<String, String> _strings;
	private String _localeID;
	private Context _context;
	private int _defaultXmlResource;
	
 	/**
 	 * Starts true, so ready() reports false until checkWithServer clears it or the server request
 	 * reaches DONE.
 	 */
 	private boolean _waitForLocalization = true;
	
 	//ProductName
 	private String _productName;
 	
	public Localization(Context context, String productName, String defaultLocale)
	{
		Logger.logD("Localization: constructor");
	
		// Each construction replaces the static instance that getInstance and getString read.
		_instance = this;
		_context = context;
		
		_productName = productName;
		
		_defaultXmlResource = getDefaultXmlResource(context, defaultLocale);

		Locale locale = Locale.getDefault();
		Logger.logV("Locale: " + locale.getCountry() + " " + locale.getLanguage());
		
		// The locale id is language and country joined by a hyphen, such as fr-FR, or just the
		// language when no country is set, or empty when there is no language.
		String langid = locale.getLanguage();
		if (langid.length() > 0)
		{
			String countryid = locale.getCountry();
			if (countryid.length() > 0)
				_localeID = langid + "-" + countryid;
			else
				_localeID = langid;
		}		
		else
			_localeID = "";
		
		
		_preloadedLocaleID = defaultLocale;
		
		checkWithServer();
	}
	
	/**
	 * Looks up a raw resource named localization_ plus the default locale in lowercase with
	 * underscores, so en-US gives localization_en_us. getIdentifier returns 0 when no such
	 * resource exists, and loading from the resource then fails.
	 */
	private int getDefaultXmlResource(Context context, String defaultLocale)
	{		
		String name = "localization_" + fixLocale(TextUtils.isEmpty(defaultLocale) ? DEFAULT_DEFAULT_LOCALE_ID : defaultLocale);
		int res = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		Logger.logI("L: resName=" + name + ", id=" + res);
		return res;
	}
	
	private String fixLocale(String src)
	{
		return src.toLowerCase().replace('-', '_');
	}
	
	/**
	 * After stop, getInstance returns null and ready() is false.
	 */
	public void stop()
	{
		_instance = null;
	}
	
	public static boolean ready()
	{
		return _instance != null && !_instance._waitForLocalization;
	}

	/**
	 * With no locale recorded yet, it waits if the default locale does not start with the device
	 * locale id, or if strings did not come from the resource. Otherwise it waits if the device
	 * locale changed since the last request, if only the resource loaded on a non-English device,
	 * or if nothing loaded. For example, device fr-FR with default en_us and no stored locale
	 * waits. The request is sent in every case.
	 */
	private void checkWithServer()
	{
		Logger.logD("Localization: checkWithServer");
		LoadedFrom loadedFrom = load();
		String lastRequesedLocaleID = getLastRequestedLocaleID();

		Logger.logI("LO loaded [last:" + lastRequesedLocaleID + "] [devide:" + _localeID + "] [default:" + _preloadedLocaleID + "]");
		
		if (lastRequesedLocaleID == null)
		{
			if (_preloadedLocaleID != null && !_preloadedLocaleID.startsWith(_localeID))
			{
				Logger.logV("LO WFL 1");
				_waitForLocalization = true;
			}
			else if (loadedFrom != LoadedFrom.RESOURCE)
			{
				Logger.logV("LO WFL 2");
				_waitForLocalization = true;
			}
			else
				_waitForLocalization = false;
		}
		else if (!_localeID.equals(lastRequesedLocaleID))
		{
			Logger.logV("LO WFL 3");
			_waitForLocalization = true;
		}
		else if (loadedFrom == LoadedFrom.RESOURCE && !_localeID.startsWith("en"))
		{
			Logger.logV("LO WFL 4");
			_waitForLocalization = true;
		}
		else if (loadedFrom == LoadedFrom.NONE)
		{
			Logger.logV("LO WFL 5");
			_waitForLocalization = true;
		}
		else
			_waitForLocalization = false;
		
		Logger.logV("LO _waitForLocalization:" + _waitForLocalization);
		Logger.logD("Localization: checkWithServer: sending request");
		GetLocalizationServerRequest request = new GetLocalizationServerRequest(_localeID, _waitForLocalization);
		
		request.addChangeListener(this);
		request.send();
	}
	
	/**
	 * Returns the locale id saved by setXML, or null before any XML has been persisted.
	 */
	private String getLastRequestedLocaleID()
	{
		return AppletApplication.getInstance().getPreferences().getString(PREF_LOCALE_ID, null);
	}
	
	public static Localization getInstance()
	{
		return _instance;
	}
		
	public synchronized String getLocaleID()
	{
		return _localeID;
	}
	
	public String getPreloadedLocaleID()
	{
		return _preloadedLocaleID;
	}
	
	/**
	 * Tries the persisted file first, then the bundled resource; either success replaces the
	 * current string map.
	 */
	public LoadedFrom load()
	{
		LoadedFrom result;
		if (loadPersistedXML())
		{
			Logger.logD("Localization: load - from persisted XML");
			result = LoadedFrom.PERSISTENCE;
		}
		else if (loadXMLFromResource())
		{
			Logger.logD("Localization: load - from resource");
			result = LoadedFrom.RESOURCE;
		}
		else
		{
			Logger.logD("Localization: load - NONE");
			result = LoadedFrom.NONE;
		}
		
		return result;
	}
	
	private boolean loadPersistedXML()
	{
		ObjectInputStream ois = null;
		
		try
		{	
			ois = new ObjectInputStream(_context.openFileInput(FILE_NAME));		
			PersistedXML xml = (PersistedXML) ois.readObject();
		
			// A file written under a different app version code is ignored but kept; only a file
			// whose XML fails to load is deleted.
			if (xml.getVersion() != Utils.getVersionCode())
			{
				return false;				
			}
			
			boolean ok = loadXML(xml.getXML());
			
			if (!ok)
			{
				_context.deleteFile(FILE_NAME);
			}
			
			return ok;
		}	
		catch (FileNotFoundException fnf)
		{
			Logger.logV("LO LPX no file yet.");
			return false;
		}
		catch (Exception ex)
		{
			Logger.logE("LO LPX EX", ex);
			return false;
		}
		finally
		{
			if (ois != null)
			{
				try
				{
					ois.close();
				}
				catch (IOException ioe)
				{
					Logger.logW("Failed closing input stream.",  ioe);
				}
			}			
		}
	}
	
	private boolean loadXMLFromResource()
	{
		InputStream is = null;
		
		try
		{
			is = _context.getResources().openRawResource(_defaultXmlResource);
			
			if(is != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int count;
				// Reads the whole resource into memory in 10000-byte chunks before parsing.
				byte[] buff = new byte[10000];
				
				while( (count = is.read(buff)) > -1 )
				{
					baos.write(buff, 0, count);
				}
				
				byte[] b = baos.toByteArray();
				
				boolean ok = loadXML(b);
				
				return ok;
			}
		}
		catch (Exception ex)
		{
			Logger.logE("LO LXFR EX", ex);
		}		
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ioe)
				{
					Logger.logW("Failed closing input stream.", ioe);
				}
			}
		}		
		
		return false;
	}	
	
	/**
	 * Expects a root element holding Strings elements whose String children carry an id attribute
	 * and the text; a repeated id keeps its last text. When a product name is set, the longer
	 * brand phrase is replaced before the shorter one, so the longer phrase is swapped whole
	 * rather than partly rewritten.
	 */
	private synchronized boolean loadXML(byte[] bytes)
	{
		Logger.logV("LO LX BEGINS");
		try
		{
			Element localizationElement = XMLUtils.getDocumentElement(bytes);
			
			if(localizationElement != null)
			{		
				// A new map is built on every successful parse, so strings from an earlier load
				// are dropped.
				_strings = new HashMap<String, String>();
				
				Node node = localizationElement.getFirstChild();
				
				while(node != null)
				{
					if(XMLUtils.isElement(node, "Strings"))
					{
						Node stringNode = node.getFirstChild();
					
						while(stringNode != null)
						{
							if(XMLUtils.isElement(stringNode, "String"))
							{
								Element stringElem = (Element)stringNode;
								
								String id = XMLUtils.getAttributeStringValue(stringElem, "id");
								String locString = XMLUtils.getElementStringValue(stringElem);
								
								if (_productName != null)
								{
									locString = Utils.replaceAll(locString, "Nobex Radio Companion", _productName);
									locString = Utils.replaceAll(locString, "Radio Companion", _productName);
								}
								
								_strings.put(id, locString);
							}
							
							stringNode = stringNode.getNextSibling();
						}
					}
					
					node = node.getNextSibling();
				}
				
				Logger.logV("LO LX ENDS");
				return true;
			}
			else
			{
				Logger.logE("LO LX localizationElement is null.");				
			}
		}
		catch (Exception ex)
		{
			Logger.logE("LO LX EX.", ex);
			Logger.logV("LO LX ENDS");
		}
		
		return false;
	}	
	
	/**
	 * Needs an existing instance. Strings load lazily on first use, and an unknown id, or no
	 * strings loaded at all, yields "" rather than null.
	 */
	public synchronized static String getString(String id)
	{
		Localization loc = Localization.getInstance();
		
		if(loc._strings == null)
		{
			loc.load();
		}	
		
		String s = loc._strings == null ? null : loc._strings.get(id);
		
		if(s == null)
		{
			s = "";
		}		
		
		return s;
	}

	
	/**
	 * Persists the bytes with the current version code and records the locale id in preferences
	 * only if that write succeeded. The in-memory strings are not reloaded, so the new text
	 * applies from the next load.
	 */
	public void setXML(String localeID, byte[] bytes)
	{
		FileOutputStream fos = null;
		try 
		{
			PersistedXML xml = new PersistedXML(bytes, Utils.getVersionCode());			
			fos = _context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(xml);
			os.close();

			SharedPreferences prefs = AppletApplication.getInstance().getPreferences();
			prefs.edit().putString(PREF_LOCALE_ID, localeID).commit();
		} 
		catch (Exception ex) 
		{
			Logger.logE("Failed persisting XML.", ex);
		} 
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException ioe)
				{
					Logger.logW("Failed closing output stream.", ioe);
				}
			}
		}
	}
	
	/**
	 * Recurses into ViewGroup children before handling the view itself. A text or hint such as
	 * ::title is replaced by getString("title"). Hints are handled on every TextView; texts only
	 * on views that are not EditText, and only when the text is a plain String. A non-null first
	 * prefix turns on logging of each class name, indented by two more spaces per level.
	 */
	public static void localize(View v, String... prefix)
	{
		if (v == null)
		{
			Logger.logW("L: localize got null.");
			return;
		}
		
		String newPrefix = null;
		
		if (prefix.length > 0 && prefix[0]!=null)
		{
			String temp = "";
			
			if (prefix.length == 1)
				temp = prefix[0] ; 
			
			Logger.logE(temp + v.getClass().getName());
			newPrefix = temp + "  " ;
		}
		
		if (v instanceof ViewGroup)
		{
			final ViewGroup g = (ViewGroup)v;
			for (int i=0;i<g.getChildCount();i++)
			{
				View child = g.getChildAt(i);
				localize(child, newPrefix);
			}
		}
		
		if (v instanceof TextView)
		{
			TextView tv = (TextView)v;
			
			String hint = tv.getHint() instanceof String ? (String)tv.getHint() : null;
			
			if (hint != null && hint.startsWith(TEXT_PREFIX))
			{
				tv.setHint(getString(hint.substring(TEXT_PREFIX.length())));
			}
			
			if (!(v instanceof EditText))
			{			
				if (tv.getText() instanceof String)
				{
					String text = (String)tv.getText();
					
					if (text != null && text.startsWith(TEXT_PREFIX))
					{
						tv.setText(getString(text.substring(TEXT_PREFIX.length())));
					}
				}
			}
		}
	}


	/**
	 * Clears the wait flag once the server request reaches DONE, whatever its outcome; other
	 * phases change nothing.
	 */
	@Override
	public void onRequestPhaseChange(ServerRequest request)
	{
		Logger.logD("Localization: onRequestPhaseChange " + request.getPhase());
		if (request.getPhase() == ServerRequest.Phase.DONE)
		{
			_waitForLocalization = false;
		}
	}

	/**
	 * Wraps the raw XML bytes with the app version code they were saved under, so loadPersistedXML
	 * can reject files from another build.
	 */
	private static class PersistedXML implements Serializable
	{
		static final long serialVersionUID = 1;
		
		private byte[] _bytes;
		private int _version;
		
		PersistedXML(byte[] bytes, int version)
		{
			_bytes = bytes;
			_version = version;
		}
		
		byte[] getXML()
		{
			return _bytes;
		}
		
		int getVersion()
		{
			return _version;
		}
	}

}
