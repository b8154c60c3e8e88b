/*
 * Receives the issue whose cover image downloadCover has just saved to disk.
 */
package com.melvarex.mozzo.data;

public interface MozzoCoverLoadedListener {
	public void coverLoaded(MozzoIssue issue);
}
