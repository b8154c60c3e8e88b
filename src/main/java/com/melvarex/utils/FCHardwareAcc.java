package com.melvarex.utils;

import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class to check if hardware acceleration is supported.
 */
public class FCHardwareAcc {

	/**
	 * The isHardwareAccelerated() method to use.
	 */
	private static Method isHardwareAcc = null;
	
	/**
	 * Whether the lookup of isHardwareAcc has already been done.
	 */
	private static boolean isHardwareAccInit = false;
	
	/**
	 * Tells whether HW acceleration is enabled.
	 * @param a_oView		A View of the hierarchy.
	 * @return	True if hardware acceleration is enabled.
	 */
	public static boolean isHardwareAccelerated(View a_oView) {
		// The lookup runs once. If it fails, isHardwareAcc stays null and every later call returns
		// false without retrying.
		if (isHardwareAccInit == false) {
			try {
				// Looked up by reflection, so on platforms without the method this returns false
				// instead of failing to link.
				isHardwareAcc = View.class.getMethod("isHardwareAccelerated");
			} catch (SecurityException e) {
				Log.e("Melvarex","SecurityException caught while checking for hardware acceleration");
			} catch (NoSuchMethodException e) {
				Log.e("Melvarex","NoSuchMethodException caught while checking for hardware acceleration");
			}
			isHardwareAccInit = true;
		}
		
		if (isHardwareAcc != null) {
			try {
				// A null argument array calls the no-argument method.
				return (Boolean)isHardwareAcc.invoke(a_oView, (Object[])null);
			} catch (IllegalArgumentException e) {
				Log.e("Melvarex","IllegalArgumentException caught while checking for hardware acceleration");
			} catch (IllegalAccessException e) {
				Log.e("Melvarex","IllegalAccessException caught while checking for hardware acceleration");
			} catch (InvocationTargetException e) {
				Log.e("Melvarex","InvocationTargetException caught while checking for hardware acceleration");
			}
		}
		
		return false;
	}
}
