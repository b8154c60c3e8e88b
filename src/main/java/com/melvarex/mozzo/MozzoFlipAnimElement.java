package com.melvarex.mozzo;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.melvarex.mozzo.zones.MozzoZone;

/**
 * Descriptor of an element of a flip animation.
 */

public class MozzoFlipAnimElement {

	/**
	 * Whether the element is the 'current' one.
	 */
	public boolean current = false;

	/**
	 * The rectangle defining the location and dimension of the element to be flipped.
	 */
	public Rect rect = null;

	/**
	 * The image to be flipped.
	 */
	public String image = null;

	/**
	 * The bitmap of the element to be flipped.
	 */
	public Bitmap viewImage = null;

	/**
	 * The layer of the view to be flipped; -1 when not set.
	 */
	public int layer = -1;

	/**
	 * The background color of the element when it is erased.
	 */
	public int backColor = -1;

	/**
	 * Whether the element is erased.
	 */
	public boolean erase = false;

	/**
	 * The mask applied to the element.
	 */
	public MozzoZone mask = null;

}
