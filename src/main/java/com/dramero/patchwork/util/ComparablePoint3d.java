package com.dramero.patchwork.util;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

/**
 * <p>Point3d specialization implementing Comparable.</p>
 * 
 * <p>This class provides a point type capable of natural ordering in collections.
 * The natural ordering of the points in a collection is achieved through a comparator
 * passed to the constructor.</p>
 * 
 * <p>It's important to note that the same Comparator instance can be used for every point in
 * a collection.</p>
 */
public class ComparablePoint3d extends Point3d implements Comparable<Point3d>
{
	//#### Interface ####
	//==================================================
	//+++++++++++++++++++++++++++++++
	// Construction
	//+++++++++++++++++++++++++++++++
	public ComparablePoint3d(Tuple3dComparator comparator)
	{
		_comparator = comparator;
	}
	public ComparablePoint3d(double rX, double rY, double rZ, Tuple3dComparator comparator)
	{
		super(rX, rY, rZ);
		_comparator = comparator;
	}
	public ComparablePoint3d(Tuple3d tuple, Tuple3dComparator comparator)
	{
		super(tuple);
		_comparator = comparator;
	}
	//+++++++++++++++++++++++++++++++

	//+++++++++++++++++++++++++++++++
	// Comparable
	//+++++++++++++++++++++++++++++++
	@Override
	public int compareTo(Point3d pt)
	{
		// Any Point3d may be compared, and a null comparator fails here rather than at
		// construction.
		return _comparator.compare(this, pt);
	}
	//+++++++++++++++++++++++++++++++
	//==================================================
	
	//#### Implementation data ####
	//==================================================
	//+++++++++++++++++++++++++++++++
	// Serializable data
	//+++++++++++++++++++++++++++++++
	private final Tuple3dComparator _comparator;
	//+++++++++++++++++++++++++++++++		

	//+++++++++++++++++++++++++++++++
	// Constant data
	//+++++++++++++++++++++++++++++++
	private static final long serialVersionUID = 1L;
	//+++++++++++++++++++++++++++++++
	//==================================================
}
