/*
 * Callbacks for usage statistics: menu openings, printing, the start and stop of interactivity,
 * and pages read.
 */
package com.melvarex.mozzo;

public interface MozzoStatisticListener {
	
	public void onOpenMenu();
	
	public void onOpenMenuPageController();
	
	public void onOpenMenuSettings();

	public void onPrint();
	
	public void onInterractivityStart(String action, String type, int magRef, boolean isSound);
	
	public void onInterractivityStop(String action);
	
	public void onReadPage(int[] pagesRead, boolean fromZoom);
	
}
