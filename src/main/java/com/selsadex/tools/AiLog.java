/*
 * Wraps android.util.Log so that every message is tagged with a prefix of "*AH*". There are three
 * forms of each call: one with the bare prefix, one with the prefix plus a caller string and a
 * closing "*", and one with the prefix plus a shortened class name of an object and a closing "*".
 * For example, a ThumbnailLoader instance logs under "*AH*ThumbnailLdr*".
 */
package com.selsadex.tools;

import android.util.Log;

public final class AiLog
{
	public final static String TAG = "*AH*";
	
	public static void i(String msg)
	{
		Log.i(TAG, msg);
	}
	
	public static void d(String msg)
	{
		Log.d(TAG, msg);
	}
	
	public static void e(String msg)
	{
		Log.e(TAG, msg);
	}
	
	public static void v(String msg)
	{
		Log.v(TAG, msg);
	}
	
	public static void w(String msg)
	{
		Log.w(TAG, msg);
	}
	
	public static void wtf(String msg)
	{
		Log.wtf(TAG, msg);
	}
	
	/**
	 * The custom tag sits between the prefix and a closing "*"; for example, "Net" becomes
	 * "*AH*Net*".
	 */
	public static void i(String customTag , String msg)
	{
		Log.i(TAG + customTag + "*", msg);
	}
	
	public static void d(String customTag , String msg)
	{
		Log.d(TAG + customTag + "*", msg);
	}
	
	public static void v(String customTag , String msg)
	{
		Log.v(TAG + customTag + "*", msg);
	}
	
	public static void e(String customTag , String msg)
	{
		Log.e(TAG + customTag + "*", msg);
	}
	
	public static void wtf(String customTag , String msg)
	{
		Log.wtf(TAG + customTag + "*", msg);
	}
	
	public static void i(Object tag , String msg)
	{
		Log.i(TAG + abbrevName(tag) + "*", msg);
	}
	
	public static void d(Object tag , String msg)
	{
		Log.d(TAG + abbrevName(tag) + "*", msg);
	}
	
	public static void v(Object tag , String msg)
	{
		Log.v(TAG + abbrevName(tag) + "*", msg);
	}
	
	public static void e(Object tag , String msg)
	{
		Log.e(TAG + abbrevName(tag) + "*", msg);
	}
	
	public static void wtf(Object tag , String msg)
	{
		Log.wtf(TAG + abbrevName(tag) + "*", msg);
	}
	
	/**
	 * Each replace swaps every occurrence, applied in the order listed. An anonymous class has an
	 * empty simple name, which yields the tag "*AH**". The object must not be null.
	 */
	private static String abbrevName(Object obj)
	{
		return obj
				.getClass()
				.getSimpleName()
				.replace("Fragment" , "Frg")
				.replace("Activity", "Act")
				.replace("Adapter" , "Adp")
				.replace("Loader" , "Ldr")
				.replace("Wrapper" , "Wrp")
				.replace("Message" , "Msg")
				.replace("System" , "Sys");
	}

}
