/*
 * Orders 3D tuples by one coordinate, then a second, then a third, like sorting by columns.
 */
package com.dramero.patchwork.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Tuple3d;

public class Tuple3dComparator implements Comparator<Tuple3d> {
	
	private final List<GeometricAxis> _sortByAxes;
	
	public Tuple3dComparator(GeometricAxis primaryAxis, GeometricAxis secondaryAxis, GeometricAxis tertiaryAxis) {
		assert primaryAxis != secondaryAxis;
		assert secondaryAxis != tertiaryAxis;
		_sortByAxes = new ArrayList<GeometricAxis>(3);
		_sortByAxes.add(primaryAxis);
		_sortByAxes.add(secondaryAxis);
		_sortByAxes.add(tertiaryAxis);
	}

	@Override
	public int compare(Tuple3d arg0, Tuple3d arg1) {
		for (final GeometricAxis axis : _sortByAxes) {
			final int compare = Double.compare(VectorUtils.getComponent(arg0, axis), VectorUtils.getComponent(arg1, axis));
			if (compare != 0) {
				return compare;
			}
		}
		return 0;
	}

}
