/*
 * Loads a greyscale pattern image into a one-bit-per-pixel mask: a pixel whose red channel is
 * below 100 becomes a 1. Bits are packed into ints, 32 columns per int, with the most significant
 * bit first. getStipples then tiles this mask over a larger area, spaced by a scale factor, and
 * returns the points that land on set bits.
 */
package com.dramero.patchwork.sketch;

import com.dramero.patchwork.render.RenderResourceIO;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class StippleMap
{
	public StippleMap(String filename) throws IOException
	{
		BufferedImage image = RenderResourceIO.getInstance().getInputImage(filename);
		Logger.getLogger(getClass()).debug("Stipple Map: " + image.getWidth() + " x " + image.getHeight());

        _stippleWidth = image.getWidth();
        _stippleHeight = image.getHeight();
        // Rounded up so trailing columns are kept: a 70-pixel-wide image keeps 3 ints, so
        // columns 0..69 are stored.
        _stippleWidthInIntegers = (_stippleWidth + 31) / 32;
        
        // Row y begins at int y * _stippleWidthInIntegers, and column x sits in int x / 32 at bit
        // 31 - (x % 32). For example, x = 33 lands in the row's second int at bit 30.
        _stippleData = new int[_stippleWidthInIntegers * _stippleHeight];
		for (int y = 0; y < image.getHeight(); y++)
		{
			StringBuffer rowString = new StringBuffer();
			int rowBaseIndex = y * _stippleWidthInIntegers;
			for (int x = 0; x < image.getWidth(); x++)
			{
		        int indexOffset = x / 32;
		        if (indexOffset < _stippleWidthInIntegers)
		        {
			        int bitOffset = 31 - (x % 32);
			        
					int colorInt = image.getRGB(x, y);
					int r = (colorInt >> 16) & 0xFF;
					// Only the red channel is tested, so red 99 gives a stipple and red 100 does
					// not.
					int bit = (r < 100 ? 1 : 0);
					int stippleInt = _stippleData[rowBaseIndex + indexOffset]; 
					// The array starts at zero, so OR-ing each bit in sets every stipple bit
					// exactly once.
					_stippleData[rowBaseIndex + indexOffset] = stippleInt | (bit << bitOffset); 
					
					rowString.append(bit + " ");
		        }
			}
		}
		for (int y = 0; y < image.getHeight(); y++)
		{
			StringBuffer rowString = new StringBuffer();
			int rowBaseIndex = y * _stippleWidthInIntegers;
			for (int x = 0; x < image.getWidth(); x++)
			{
		        int indexOffset = x / 32;
				// Every column lies within its own row's packed ints.
				int stippleInt = _stippleData[rowBaseIndex + indexOffset]; 
			        int bitOffset = 31 - (x % 32);
					rowString.append((stippleInt >> bitOffset) & 1);
					rowString.append(" ");
			}
		}
	}
	public int getWidth()
	{
		return _stippleWidth;
	}
	public int getHeight()
	{
		return _stippleHeight;
	}
	public List<Point> getStipples(int width, int height, int stippleScale)
	{
		List<Point> stipples = new ArrayList<Point>(100);
		for (int py = 0; py < height; py++)
		{
			for (int px = 0; px < width; px++)
			{
				boolean stipple = false;
				// Only pixels whose coordinates are both multiples of stippleScale are sampled.
				// With scale 4, pixel (8, 12) reads mask cell (2, 3), and every other pixel is
				// skipped.
				if ((px % stippleScale) == 0 && (py % stippleScale) == 0)
				{
					stipple = isStipple(px/stippleScale, py/stippleScale);
				}
				if (stipple)
				{
					stipples.add(new Point(px, py));
				}
			}
		}
		return stipples;
	}
	/**
	 * Writes the given ints as uppercase hex, comma-separated, inside "new Array(...)" to standard
	 * output.
	 */
	public void printStippleData(int[] stippleData)
	{
		StringBuffer arrayString = new StringBuffer();
		for (int i = 0; i < stippleData.length; i++)
		{
			if (arrayString.length() > 0) arrayString.append(",");
			arrayString.append("0x" + Integer.toHexString(stippleData[i]).toUpperCase());
		}
		System.out.println("new Array(" + arrayString + ")");
	}
	/**
	 * Answer true if the specified location has black in the stipple map, false otherwise.
	 */
	private boolean isStipple(int x, int y)
	{
		// getStipples passes non-negative coordinates, which wrap by modulo so the mask repeats.
		// In a 10-wide map, x = 23 reads column 3.
		int xWrapped = (x < 0 ? _stippleWidth - (x % _stippleWidth) : x % _stippleWidth);
		int yWrapped = (y < 0 ? _stippleHeight - (y % _stippleHeight) : y % _stippleHeight);
		
		// Uses the same row and int layout that the constructor filled.
		int index = yWrapped * _stippleWidthInIntegers + (int) Math.floor(xWrapped / 32);
		int bitOffset = 31 - (xWrapped % 32);
		return ((_stippleData[index] >> bitOffset) & 1) == 1;
	}

	private int _stippleWidth;
	private int _stippleHeight;
	private int _stippleWidthInIntegers;
	private int[] _stippleData;
}
