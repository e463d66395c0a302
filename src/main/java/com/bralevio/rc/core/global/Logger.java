/*
 * Thin static wrappers over android.util.Log that write each message at the chosen level under one
 * shared tag.
 */
package com.bralevio.rc.core.global;

import android.util.Log;

public class Logger
{
	private static String logTag;
	
	public static String getLogTag() {
		return logTag;
	}
	
	/**
	 * Sets the tag used by every later call; until init runs, the tag is null.
	 */
	public static void init(String logTag)
	{
		Logger.logTag = logTag;
	}
	
	public static void logV(String msg)
	{
		Log.v(logTag, msg);
	}
	
	public static void logV(String msg, Throwable tr)
	{
		Log.v(logTag, msg, tr);
	}
	
	
	public static void logD(String msg)
	{
		Log.d(logTag, msg);
	}
	
	public static void logD(String msg, Throwable tr)
	{
		Log.d(logTag, msg, tr);
	}
	
	
	public static void logI(String msg)
	{
		Log.i(logTag, msg);
	}
	
	public static void logI(String msg, Throwable tr)
	{
		Log.i(logTag, msg, tr);
	}
	
	
	public static void logW(String msg)
	{
		Log.w(logTag, msg);
	}
	
	public static void logW(String msg, Throwable tr)
	{
		Log.w(logTag, msg, tr);
	}

	
	public static void logE(String msg)
	{
		Log.e(logTag, msg);
	}
	
	public static void logE(String msg, Throwable tr)
	{
		Log.e(logTag, msg, tr);
	}
}
