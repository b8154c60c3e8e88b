/*
 * Lets a listener report whether it consumed a back-button press.
 */
package com.melvarex.views;

public interface BackButtonCallback {
	
		boolean onBackButtonPressedEventHandled();
	
}
