/*
 * Immutable value pairing an EAST or WEST direction with an index, with equality and hash code
 * over both fields so instances work as map or set keys.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.model.GridDirection;

public class ShelfCoords {
	public ShelfCoords(GridDirection dir, int index) {
		// A null direction also fails this test and is rejected.
		if ((dir != GridDirection.EAST) && (dir != GridDirection.WEST)) {
			throw new IllegalArgumentException("Dir must be EAST or WEST");
		}
 	
		this.dir = dir;
		this.index = index;
	}

	public GridDirection getDir() {
		return dir;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dir == null) ? 0 : dir.hashCode());
		result = prime * result + index;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// The exact-class check means a subclass instance never equals a ShelfCoords.
		if (getClass() != obj.getClass()) return false;
		ShelfCoords other = (ShelfCoords) obj;
		if (dir != other.dir) return false;
		if (index != other.index) return false;
		return true;
	}

	private final GridDirection dir;
	private final int index;
}
