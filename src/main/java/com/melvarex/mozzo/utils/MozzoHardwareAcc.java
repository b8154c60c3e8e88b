/*
 * Reports whether a view is hardware accelerated by calling View.isHardwareAccelerated through
 * reflection. The method is looked up once and cached in static fields, and any failure in the
 * lookup or the call is logged and yields false.
 */
package com.melvarex.mozzo.utils;

import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * methods for managing the hardware acceleration
 */
public class MozzoHardwareAcc
{
	/**
	 * Cached reflected method, which stays null when the lookup failed.
	 */
	private static Method isHardwareAcc = null;
	private static boolean isHardwareAccInit = false;
	
	/**
	 * @param view
	 * @return true if the hardware acceleration is enabled for the view
	 */
	public static boolean isHardwareAccelerated(View view)
	{
		if(!isHardwareAccInit)
		{
			// initialize isHardwareAcc method through reflection since View.isHardwareAccelerated may be missing
			try
			{
				isHardwareAcc = View.class.getMethod("isHardwareAccelerated", (Class[])null);
			}
			catch (SecurityException e)
			{
				Log.e("MOZZO_READER", "SecurityException caught while checking for hardware acceleration");
			}
			catch (NoSuchMethodException e)
			{
				Log.e("MOZZO_READER", "NoSuchMethodException caught while checking for hardware acceleration");
			}
			// Set even after a failed lookup, so the reflection lookup is attempted only once per
			// process.
			isHardwareAccInit = true;
		}

		if(isHardwareAcc != null)
		{
			try
			{
				// Null arguments mean a no-argument call, and the boxed Boolean result is unboxed
				// into the return value.
				return (Boolean)isHardwareAcc.invoke(view, (Object[])null);
			}
			catch (IllegalArgumentException e)
			{
				Log.e("MOZZO_READER", "IllegalArgumentException caught while checking for hardware acceleration");
			}
			catch (IllegalAccessException e)
			{
				Log.e("MOZZO_READER", "IllegalAccessException caught while checking for hardware acceleration");
			}
			catch (InvocationTargetException e)
			{
				Log.e("MOZZO_READER", "InvocationTargetException caught while checking for hardware acceleration");
			}
		}
	
		// Reached when the method is missing or the reflective call threw.
		return false;
	}
}
