package com.dramero.patchwork.util;

/**
 * Enumerates the x, y and z axes
 */
public enum GeometricAxis
{
	X(0),
	Y(1),
	Z(2);

	//### Interface ###
	//========================================
	public int getIndex()
	{
		return _index;
	}
	//========================================

	//### Implementation ###
	//========================================
	private final int _index;
	
	/**
	 * The index is fixed per axis (X=0, Y=1, Z=2), so it stays stable if constants are reordered,
	 * unlike ordinal().
	 */
	GeometricAxis(int index)
	{
		_index = index;
	}
	//========================================
}
