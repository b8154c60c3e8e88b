/*
 * Returns a device identifier string selected by one of the five type constants. The choices are
 * the Android id from secure settings, the telephony device id, the Wi-Fi MAC address, a serial
 * read from a hidden system property, and Build.SERIAL, both read through reflection. The result
 * starts as an empty string and keeps it for an unknown type or when a serial lookup fails.
 */
package com.melvarex.mozzo.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class MozzoUID
{
	public static final int ANDROID_ID = 0;
	public static final int TELEPHONY_ID = 1;
	public static final int WIFI_ID = 2;
	public static final int HIDDEN_SERIAL_ID = 3;
	public static final int SERIAL_ID = 4;
	
	/**
	 * Reflection errors in the two serial branches are swallowed and leave "", while the telephony
	 * and Wi-Fi branches pass on whatever the managers report.
	 */
	public static String get(Context context, int type)
	{
		String result = "";
		TelephonyManager telMan;
		WifiManager wifiMan;
		
		switch(type)
		{
			case ANDROID_ID:
				result = Settings.Secure.ANDROID_ID;
				if(result != null)
				{
					result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					// A null setting, and one specific value treated as invalid, both become "" so
					// callers never receive them.
					if(result == null || result.equals("9774d56d682e549c"))	// this is a bug identifier that we need to banish
						result = "";
				}
				break;
				
			case TELEPHONY_ID:
				telMan = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				if(telMan != null)
					result = telMan.getDeviceId();
				break;

			case WIFI_ID:
				wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				if(wifiMan != null)
					result = wifiMan.getConnectionInfo().getMacAddress();
				break;
				
			case HIDDEN_SERIAL_ID:
				// use reflection to access the hidden android.os.SystemProperties class
		        try
				{
					// Looks up the hidden class's static get(String) and invokes it with the
					// property key; the class object is passed as the receiver, which a static
					// invocation ignores.
					final Class<?> c = Class.forName("android.os.SystemProperties");
					final Method get = c.getMethod("get", String.class);

					result = (String) get.invoke(c, "ro.serialno");
					if(result == null)
						result = "";
				}
				catch (Exception ignored)
				{
				}
				break;
				
			case SERIAL_ID:
		        try
				{
					// Reads the Build.SERIAL field reflectively and uppercases it, so "ab12"
					// becomes "AB12".
					String serial = (String) Class.forName("android.os.Build").getField("SERIAL").get(null);
					if(serial != null)
						result = serial.toUpperCase();
				}
				catch (ClassNotFoundException ignored) {}
				catch (SecurityException ignored) {}
				catch (NoSuchFieldException ignored) {}
				catch (IllegalArgumentException ignored) {}
				catch (IllegalAccessException ignored) {}
				break;

		}
		return result;
	}
}
