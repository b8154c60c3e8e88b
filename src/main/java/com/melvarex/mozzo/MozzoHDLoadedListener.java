package com.melvarex.mozzo;

/**
 * Told when the HD tiles of a page are loaded.
 */
public interface MozzoHDLoadedListener {
    public void hdLoaded();
}
