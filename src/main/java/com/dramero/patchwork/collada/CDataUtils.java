package com.dramero.patchwork.collada;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides services for parsing the character data of Collada elements.
 */
public class CDataUtils
{
	/**
	 * Parses a list of floats from delimited string data.
	 * @param delimitedList The delimited string data to parse, or null.
	 * @param delimiter The delimiter separating list elements.
	 * @return A List of Floats.
	 */
	public static List<Float> parseFloatList(String delimitedList, String delimiter)
	{
		// The delimiter is checked before the list, so a null delimiter throws even when the list
		// is null.
		if (delimiter == null)
		{
			throw new NullPointerException();
		}
		
		// A null list gives an immutable empty list that callers cannot add to.
		if (delimitedList == null)
		{
			return Collections.emptyList();
		}
		
		List<Float> result = new ArrayList<Float>();
		String remaining = delimitedList;
		int delimIndex;
		
		while ((delimIndex = remaining.indexOf(delimiter)) >= 0)
		{
			String listElement = remaining.substring(0, delimIndex).trim();
			// Skips only one character past the delimiter, so this is correct only for
			// one-character delimiters such as a space.
			remaining = remaining.substring(delimIndex + 1);
			
			// Empty pieces from repeated delimiters, for example in "1  2", are skipped, giving
			// [1.0, 2.0].
			if (listElement.length() > 0)
			{
				// A piece that is not a number throws NumberFormatException.
				result.add(Float.parseFloat(listElement));
			}
		}
		
		// The text after the last delimiter is the final element.
		remaining = remaining.trim();
		
		if (remaining.length() > 0)
		{
			result.add(Float.parseFloat(remaining));
		}
		
		return result;
	}
	
	/**
	 * Parses a list of ints from delimited string data.
	 * @param delimitedList The delimited string data to parse, or null.
	 * @param delimiter The delimiter separating list elements.
	 * @return A List of Integers.
	 */
	public static List<Integer> parseIntList(String delimitedList, String delimiter)
	{
		// The delimiter is checked before the list, so a null delimiter throws even when the list
		// is null.
		if (delimiter == null)
		{
			throw new NullPointerException();
		}
		
		if (delimitedList == null)
		{
			return Collections.emptyList();
		}
	
		List<Integer> result = new ArrayList<Integer>();
		String remaining = delimitedList;
		int delimIndex;
		
		while ((delimIndex = remaining.indexOf(delimiter)) >= 0)
		{
			String listElement = remaining.substring(0, delimIndex).trim();
			// Skips only one character past the delimiter, so this is correct only for
			// one-character delimiters.
			remaining = remaining.substring(delimIndex + 1);
			
			if (listElement.length() > 0)
			{
				// A piece that is not an integer, including "1.0", throws NumberFormatException.
				result.add(Integer.parseInt(listElement));
			}
		}
		
		remaining = remaining.trim();
		
		if (remaining.length() > 0)
		{
			result.add(Integer.parseInt(remaining));
		}
		
		return result;
	}
}
