/*
 * Plain data holder for how a named pictogram from a content file is placed and transformed on the
 * page; the constructor only copies its arguments into public fields.
 */
package com.melvarex.mozzo.IAC;

import com.melvarex.mozzo.data.MozzoMzFile;

public class MozzoIAC_Pictogram
{
	public MozzoMzFile mzFile;
	public int x;
	public int y;
	public int width;
	public int height;
	public boolean mirrorX;
	public boolean mirrorY;
	public float angle;
	public String name;
	public String effect;

	public MozzoIAC_Pictogram(MozzoMzFile mzFile, String name, int x, int y, int width, int height, boolean mirrorX, boolean mirrorY, float angle, String effect)
	{
		this.mzFile = mzFile;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.name = name;
		this.mirrorX = mirrorX;
		this.mirrorY = mirrorY;
		this.angle = angle;
		this.effect = effect;
	}
}
