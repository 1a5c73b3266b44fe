/*
 * Lets the user pan and zoom the attached CardViewer's camera with shift-modified mouse drags and
 * the wheel. Two drag sensors write into one shared offset vector, pan setting X and Y and zoom
 * setting Z, and each update builds an offset camera from the saved home viewpoint. Attaching a
 * viewer, or that viewer's target changing, resets the sensors and the offset so the view returns
 * home.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.model.viewpoint.Viewpoint;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.GeometricAxis;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.vecmath.Vector3d;

public class CardViewpointControls {
	private final GridViewerPanel parallaxEngine;
	private final UnitlessDragSensor panSensor;
	private final UnitlessDragSensor zoomSensor;
	private final CardViewerListener cardViewerListener;
	
	private CardViewer cardViewer;

	private final Vector3d currentCameraOffset;
	
	private Viewpoint viewpoint;
	
	public CardViewpointControls(GridViewerPanel gridViewer) {
		this.parallaxEngine = gridViewer;
		this.currentCameraOffset = new Vector3d();
				
		// Pan is a left-button drag with shift held and control released.
		Filter<MouseEvent> panEventFilter = new Filter<MouseEvent>() {
			@Override
			public boolean accept(MouseEvent event) {
				return event.getButton() == MouseEvent.BUTTON1 && 
						event.isShiftDown() && !event.isControlDown();
			}
		};

		// Zoom is either the wheel with shift held, or a right-button drag with shift, in both
		// cases with control released.
		Filter<MouseEvent> zoomEventFilter = new Filter<MouseEvent>() {
			@Override
			public boolean accept(MouseEvent event) {
				if(event instanceof MouseWheelEvent)
					return event.isShiftDown() && !event.isControlDown();

				return event.getButton() == MouseEvent.BUTTON3 && 
					event.isShiftDown() && !event.isControlDown();
			}
		};

		panSensor = new UnitlessDragSensor(gridViewer, panEventFilter) {
			// Cumulative deltas replace the offset instead of adding to it, so the camera offset
			// always reflects the total drag since the last reset.
			@Override protected void update(float localDeltaX, float localDeltaY, float cumulativeDeltaX, float cumulativeDeltaY) {
				currentCameraOffset.setX(cumulativeDeltaX);
				currentCameraOffset.setY(cumulativeDeltaY);

				setCurrentCameraOffset(currentCameraOffset);
			}
		};
		panSensor.setInputScaleY(0.1f);
		// X uses a negative scale, so horizontal drags move the offset opposite to the sign they
		// would have with Y's positive scale.
		panSensor.setInputScaleX(-0.1f);
		
		zoomSensor = new UnitlessDragSensor(gridViewer, zoomEventFilter) {
			@Override protected void update(float localDeltaX, float localDeltaY, float cumulativeDeltaX, float cumulativeDeltaY) {
				currentCameraOffset.setZ(cumulativeDeltaY);

				setCurrentCameraOffset(currentCameraOffset);
			}
		};
		zoomSensor.setInputScaleY(0.1f);
		zoomSensor.setInputScaleX(-0.1f);
		zoomSensor.setMouseWheelAxis(GeometricAxis.Y);
		
		cardViewerListener = new CardViewerListener() {
			@Override public void targetChanged(CardViewer source) {
				reset();
			}

			@Override public void locationChanged(CardViewer source) {
			}

			@Override public void infoChanged(CardViewer source) {
			}

			@Override public void stateChanged(CardViewer source) {
			}
		};
	}
	
	/**
	 * The listener is removed from the old viewer first, so a target change there no longer resets
	 * these controls.
	 */
	public void setCardViewer(CardViewer cardViewer) {
		if(this.cardViewer != null)
			this.cardViewer.removeCardListener(cardViewerListener);
		
		this.cardViewer = cardViewer;

		if(this.cardViewer != null)
			this.cardViewer.addCardListener(cardViewerListener);
		
		reset();
	}

	public void setEnabled(boolean enabled) {
		panSensor.setEnabled(enabled);
		zoomSensor.setEnabled(enabled);
	}

	/**
	 * With no viewer attached, the previously stored viewpoint is kept; applying the zeroed offset
	 * snaps the camera back to the home view.
	 */
	public void reset() {
		if(cardViewer != null)
			this.viewpoint = cardViewer.getHomeViewpoint();

		panSensor.reset();
		zoomSensor.reset();

		currentCameraOffset.set(0, 0, 0);
		setCurrentCameraOffset(currentCameraOffset);
	}

	public void setLocationFilter(Filter<Point> locationFilter) {
		panSensor.setLocationFilter(locationFilter);
		zoomSensor.setLocationFilter(locationFilter);
	}

	/**
	 * Does nothing until both a viewpoint and a viewer exist, so sensor updates before a viewer is
	 * attached are dropped.
	 */
	private void setCurrentCameraOffset(Vector3d offset) {
		if(viewpoint == null || cardViewer == null)
			return;
		
		Camera offsetCamera = viewpoint.getCamera().createOffsetCamera("current", offset, true);
		cardViewer.setCurrentViewpoint(offsetCamera, viewpoint.getViewport());
	}
}
