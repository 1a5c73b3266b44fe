/*
 * Drives frame timing for a location-layer graphic on a simulation clock. The clock's duration is
 * copied from the first graphic, and image and offset queries sample that graphic at the clock's
 * current elapsed fraction. The caller sets grid coordinates, which only getOffset reads, so a
 * moving-window graphic can be offset according to its grid position.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponentListener;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.graphic.HoleGraphic;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.Viewpoint;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GraphicAnimator extends SimulationClockAnimation {

	/**
	 * The constructor adds exactly one graphic, and most getters read only index 0; the loop-based
	 * checks would also consider any further entries.
	 */
	private final List<LocationLayerGraphic> graphics = new ArrayList<LocationLayerGraphic>();
	
	private final CardViewer cardViewer;
	/**
	 * Starts at (0, 0) until the caller sets it; only getOffset reads it.
	 */
	private GridCoords currentGridCoords;
	private BufferedImage compositeImage;

	public GraphicAnimator(LocationLayerGraphic graphic, CardViewer cardViewer, int millisPerTick) {
		graphics.add(graphic);
		this.cardViewer = cardViewer;
		currentGridCoords = new GridCoords(0, 0);
		
		// Only a HoleGraphic is handed the card viewer; other graphic types get nothing from it.
		if (graphic instanceof HoleGraphic) {
			((HoleGraphic)graphic).setCardViewer(cardViewer);
		}
		
		// Sets the clock's duration before any frame is requested, so the first elapsed fraction
		// is measured against the graphic's own length.
		updateDuration();
	}
	
	public SceneLocationLayer getLocationLayer() {
		return graphics.get(0).getAncestorByType(SceneLocationLayer.class);
	}

	public void setCurrentGridCoords(GridCoords currentGridCoords) {
		this.currentGridCoords = currentGridCoords;
	}
	
	/**
	 * True if any graphic is a moving window, whose offset can change with the grid coordinates
	 * passed in getOffset.
	 */
	public boolean isEffectedByGridCoords() {
		for (LocationLayerGraphic graphic : graphics) {
			if (graphic.isMovingWindow()) {
				return true;
			}
		}
		return false;
	}

	public LocationLayerGraphic getGraphic() {
		return graphics.get(0);
	}
		
	public boolean isAnimated() {
		for (LocationLayerGraphic graphic : graphics) {
			if (graphic.isAnimated()) {
				return true;
			}
		}
		return false;
	}
	
	public SceneLayer getSceneLayer() {
		SceneLocationLayer locLayer = graphics.get(0).getAncestorByType(SceneLocationLayer.class);
		// Returns null when the graphic has no SceneLocationLayer ancestor, a case
		// getLocationLayer does not check.
		if (locLayer == null) {
			return null;
		}
		return locLayer.getSceneLayer();
	}
	
	/**
	 * Left empty because frames are pulled with getElapsedFraction whenever getImage or getOffset
	 * is called, rather than pushed on each tick.
	 */
	protected void elapsedFractionChanged(float elapsedFraction) {
	}

	public BufferedImage getImage() {
		// Refreshes the duration first, so a changed graphic length takes effect before the frame
		// is sampled.
		updateDuration();
		return graphics.get(0).getImage(getElapsedFraction());
	}
	
	public BufferedImage getImage(Set<LocationLayerGraphic.ImageEffect> effects) {
		updateDuration();
		return graphics.get(0).getImage(getElapsedFraction(), effects);
	}
	
	public Viewpoint getViewpoint() {
		return graphics.get(0).getViewpoint();
	}
	
	public Point getOffset() {
		return graphics.get(0).getCurrentOffset(currentGridCoords, getElapsedFraction());
	}
	
	/**
	 * True as soon as any graphic is empty, not only when all of them are.
	 */
	public boolean isEmpty() {
		for (LocationLayerGraphic graphic : graphics) {
			if (graphic.isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String toString() {
		return getGraphic().getIDPath(3);
	}
	
	/**
	 * Called at construction, on each image request and on each model change the listener
	 * receives.
	 */
	private void updateDuration() {
		setDurationInMillis(graphics.get(0).getDurationInMillis());
	}
	
	// Updates the animation duration when the graphic changes
	private ProjectComponentListener listener = new ProjectComponentListener() {
		public void modified(List<ProjectComponent> modifiedPath) {
			updateDuration();
		}
		
		public void childComponentRemoved(List<ProjectComponent> parentPath, ProjectComponent child, int index) {
			updateDuration();
		}
		
		public void childComponentAdded(List<ProjectComponent> parentPath, ProjectComponent child, int index) {
			updateDuration();
		}
	};
}
