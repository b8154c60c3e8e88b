/*
 * Callback through which the controller reports a page change to its host.
 */
package com.melvarex.mozzo;

public interface MozzoReaderListener {
	
	public void didChangePageTo(int newPage);
	
}
