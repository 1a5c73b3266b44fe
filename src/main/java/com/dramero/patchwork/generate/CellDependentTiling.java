/*
 * Holds an entry tile ID and a list of constraints, each tying an animation ID to a row and a
 * column value; the tiling and its nested constraint type both implement AS3Convertible.
 */
package com.dramero.patchwork.generate;

import com.dramero.patchwork.app.scenecomposer.as3.AS3Convertible;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;

import java.text.ParseException;
import java.util.List;

public class CellDependentTiling implements AS3Convertible
{
	/**
	 * Private to the tiling, so only code inside this class can build the constraints passed to
	 * the constructor.
	 */
	private static class TilingConstraint implements AS3Convertible {
		
		private final String animationID;
		private final int rowConstraint;
		private final int columnConstraint;
		
		TilingConstraint(String animationID, int rowConstraint, int columnConstraint) {
			this.animationID = animationID;
			this.rowConstraint = rowConstraint;
			this.columnConstraint = columnConstraint;
		}
		
		@Override
		public String toAS3String(TemplateLibrary templates) throws ParseException {
			return null;
		}
	}
	
	private final String entryTileID;
	private final List<TilingConstraint> constraints;
	
	
	public CellDependentTiling(String entryTileID,
			List<TilingConstraint> constraints)
	{
		this.entryTileID = entryTileID;
		this.constraints = constraints;
	}

	@Override
	public String toAS3String(TemplateLibrary templates) throws ParseException {
		return null;
	}
}
