/*
 * Callbacks for an Mz file finishing loading, or failing with its protection status.
 */
package com.melvarex.mozzo.data;

public interface MozzoMzLoadedListener {
	public void onMzLoaded(MozzoMzFile mz);
	public void onMzLoadError (boolean protectedFile);
}
