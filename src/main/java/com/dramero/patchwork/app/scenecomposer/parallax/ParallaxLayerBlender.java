/*
 * For one SceneLayer, holds the graphics of each of its location layers and chooses at most two of
 * those location layers to show for the current camera and viewport. It sets their alphas and haze
 * colours so the view cross-fades between them. Graphics are kept both in a flat list and in a
 * per-location-layer multimap. updateBlendLayers runs when graphics are set or the viewpoint
 * changes, and refills blendParallaxLayers, which the engine reads through getBlendLayers. A
 * candidate location layer needs graphics and a viewpoint, and must either be a background or have
 * its reference point far enough along the camera's negative z axis. Candidates are ranked by
 * distance from the camera, or by viewport-corner distance when they share a home camera.
 */
package com.dramero.patchwork.app.scenecomposer.parallax;

import com.dramero.patchwork.animation.RampInterpFunction;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerApp;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.Viewpoint;
import com.dramero.patchwork.app.scenecomposer.viewer.GraphicAnimator;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.Transform3D;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Collection.MultiHashMap;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.CompareUtilities;
import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

public class ParallaxLayerBlender
{
	ParallaxLayerBlender (	SceneLayer sceneLayer,
							SceneLocationLayer locationLayer,
							Dimension outputSize,
							Transform3D coordTransform)
	{
		this (sceneLayer, Collections.singletonList (locationLayer), outputSize, coordTransform);
	}

	ParallaxLayerBlender (	SceneLayer sceneLayer,
							List<SceneLocationLayer> locationLayers,
							Dimension outputSize,
							Transform3D coordTransform)
	{
		this (sceneLayer, outputSize, coordTransform);
		// The assertion only runs when assertions are enabled; duplicate entries in the list are
		// dropped by addLayer.
		assert locationLayers.size () >= 1 : "Empty layer list";
		for (SceneLocationLayer locationLayer : locationLayers) this.addLayer (locationLayer);
	}

	/**
	 * Shows nothing until setCurrentViewpoint has supplied both a camera and a viewport.
	 */
	ParallaxLayerBlender (SceneLayer sceneLayer, Dimension outputSize, Transform3D coordTransform)
	{
		this.sceneLayer = sceneLayer;
		this.outputSize = outputSize;
		this.coordTransform = coordTransform;

		this.sceneLocationLayers = new HashSet<SceneLocationLayer> ();
		this.blendLocationLayers = new ArrayList<SceneLocationLayer> ();
		this.graphicsByLocLayer = new MultiHashMap<SceneLocationLayer, ParallaxedGraphic> ();
		this.parallaxLayers = new ArrayList<ParallaxedGraphic> ();
		this.blendParallaxLayers = new ArrayList<ParallaxedGraphic> ();
	}

	public SceneLayer getSceneLayer ()
	{
		return sceneLayer;
	}

	/**
	 * A duplicate layer is ignored. A new layer starts with no graphics: setLayerGraphics with
	 * null returns before updateBlendLayers, so the blend list is not rebuilt here.
	 */
	public void addLayer (SceneLocationLayer locationLayer)
	{
		assert locationLayer.getSceneLayer () == this.sceneLayer : "Wrong scene layer: " + locationLayer;
		if (sceneLocationLayers.contains (locationLayer))
			return;

		sceneLocationLayers.add (locationLayer);
		setLayerGraphics (locationLayer, null);
	}

	/**
	 * Replaces all graphics of a location layer this blender knows about. A null list only removes
	 * them and returns before updateBlendLayers runs, so the blend list is rebuilt at the next
	 * non-null update or viewpoint change.
	 */
	public void setLayerGraphics (SceneLocationLayer locationLayer, List<? extends GraphicAnimator> graphics)
	{
		if (!sceneLocationLayers.contains (locationLayer))
			return;

		// Iterates over a copy so that removing from the multimap does not disturb the loop.
		for (ParallaxedGraphic oldGraphic : new ArrayList<ParallaxedGraphic> (graphicsByLocLayer.getAll (locationLayer)))
		{
			parallaxLayers.remove (oldGraphic);
			graphicsByLocLayer.remove (locationLayer, oldGraphic);
		}

		if (graphics == null)
			return;

		// New graphics take the blender's current flags. putLast keeps their order, so getFirst
		// returns the first graphic and setHazeColor targets the last.
		for (GraphicAnimator newGraphic : graphics)
		{
			ParallaxedGraphic parallaxLayer = new ParallaxedGraphic (locationLayer, newGraphic, outputSize, coordTransform);
			parallaxLayer.setClipToOutput (clipToOutput);
			parallaxLayer.setShowBoundaries (showBoundaries);
			parallaxLayer.setShowRef (showRefs);
			parallaxLayers.add (parallaxLayer);
			graphicsByLocLayer.putLast (locationLayer, parallaxLayer);
		}

		updateBlendLayers ();
	}

	public void setClipToOutput (boolean clipToOutput)
	{
		this.clipToOutput = clipToOutput;
		for (ParallaxedGraphic layer : parallaxLayers)
			layer.setClipToOutput (clipToOutput);
	}

	public void setShowRefs (boolean showRefs)
	{
		this.showRefs = showRefs;
		for (ParallaxedGraphic layer : parallaxLayers)
			layer.setShowRef (showRefs);
	}

	public void setShowBoundaries (boolean showBoundaries)
	{
		this.showBoundaries = showBoundaries;
		for (ParallaxedGraphic layer : parallaxLayers)
			layer.setShowBoundaries (showBoundaries);
	}

	public void setCurrentViewpoint (Camera camera, Rectangle4d viewport)
	{
		// Compares the transform of a different camera object; the same camera object may have
		// moved since the last call, so it always counts as changed.
		boolean cameraChanged = currentCamera == null || currentCamera == camera || !currentCamera.getCumulativeTransform ().equals (camera.getCumulativeTransform ());
		// The first call always recomputes because currentViewport is still null.
		boolean viewportChanged = currentViewport == null || !currentViewport.equals (viewport);
		if (!cameraChanged && !viewportChanged)
			return;

		this.currentCamera = camera;
		this.currentViewport = viewport;
		updateBlendLayers ();
	}

	public boolean isDisplayable ()
	{
		return !blendParallaxLayers.isEmpty ();
	}

	/**
	 * Uses the first graphic across all location layers as the blender's distance, and 0.0 when
	 * there are none.
	 */
	public double getCameraDistance (Camera camera)
	{
		if (parallaxLayers.isEmpty ())
			return 0.0;

		return parallaxLayers.get (0).getCameraZDistance (camera);
	}

	public List<ParallaxedGraphic> getBlendLayers ()
	{
		return blendParallaxLayers;
	}

	public int getXOffset ()
	{
		return parallaxLayers.isEmpty () ? 0 : parallaxLayers.get (0).getXOffset ();
	}

	public int getYOffset ()
	{
		return parallaxLayers.isEmpty () ? 0 : parallaxLayers.get (0).getYOffset ();
	}

	/**
	 * Describes the blend graphics, not the location layers. With zero graphics or more than two,
	 * the text is empty.
	 */
	public String getInfo ()
	{
		StringBuilder infoBuilder = new StringBuilder ();

		if (blendParallaxLayers.size () == 1)
		{
			infoBuilder.append (String.format ("%s", blendParallaxLayers.get (0)));
		}
		else if (blendParallaxLayers.size () == 2)
		{
			ParallaxedGraphic b0 = blendParallaxLayers.get (0);
			ParallaxedGraphic b1 = blendParallaxLayers.get (1);

			infoBuilder.append (String.format (	"%s (%s) + %s (%s)",
								b0,
								FRACTION_FORMAT.format (b0.getAlpha ()),
								b1,
								FRACTION_FORMAT.format (b1.getAlpha ())));
		}

		return infoBuilder.toString ();
	}

	public String toString ()
	{
		ParallaxedGraphic layer = CollectionUtils.first (parallaxLayers);
		return getClass ().getSimpleName () + "[" + (layer == null ? "" : layer.getID ()) + "]";
	}

	/**
	 * Rebuilds the blend list from scratch on every call, so graphics of location layers that are
	 * no longer chosen drop out.
	 */
	private void updateBlendLayers ()
	{
		this.blendParallaxLayers.clear ();

		if (currentCamera == null || currentViewport == null)
			return;

		Point3d currentPosition = currentCamera.getGlobalPosition ();
		// Fills the blendLocationLayers field in place with up to two layers, the closest first.
		getClosestLocationLayers (currentCamera, currentViewport, blendLocationLayers);

		// A single candidate is drawn fully opaque with its own haze colour.
		if (blendLocationLayers.size () == 1)
		{
			SceneLocationLayer layer0 = blendLocationLayers.get (0);
			setAlpha (layer0, 1.0f);

			Color hazeBlendColor = layer0.getHazeBlendColor ();
			setHazeColor (layer0, hazeBlendColor);
		}
		else if (blendLocationLayers.size () == 2)
		{
			SceneLocationLayer layer0 = blendLocationLayers.get (0);
			SceneLocationLayer layer1 = blendLocationLayers.get (1);

			boolean sameCamera = sameCamera (layer0, layer1);

			double d0, d1, d0to1;
			boolean lateral = false;
			boolean swap;

			// Layers sharing a home camera are compared in 2D by their viewports' minimum corners.
			// swap is set when layer0's viewport is narrower than layer1's.
			if (sameCamera)
			{
				Rectangle4d v0 = getViewport (layer0), v1 = getViewport (layer1);
				Point2D.Double vpos = currentViewport.getMinCorner ();
				Point2D.Double vpos0 = v0.getMinCorner ();
				Point2D.Double vpos1 = v1.getMinCorner ();
				d0 = vpos.distance (vpos0);
				d1 = vpos.distance (vpos1);
				d0to1 = vpos0.distance (vpos1);
				swap = v0.getWidth () < v1.getWidth ();

				// If viewports have (nearly) the same size, then this blend
				// is lateral (ie, the viewport position changes but the camera
				// stays the same).
				lateral = MathUtils.epsilonEquals (v0.getWidth (), v1.getWidth (), 0.001) && 
						MathUtils.epsilonEquals (v0.getHeight (), v1.getHeight (), 0.001);
			}
			else
			{
				// Otherwise the distances are 3D, measured between camera positions.
				Point3d cpos0 = getCameraPosition (layer0);
				Point3d cpos1 = getCameraPosition (layer1);
				d0 = currentPosition.distance (cpos0);
				d1 = currentPosition.distance (cpos1);
				d0to1 = cpos0.distance (cpos1);

				// Order the pair so the farther layer is drawn on top of the closer one.
				double z0 = currentCamera.globalToCamera (cpos0).getZ ();
				double z1 = currentCamera.globalToCamera (cpos1).getZ ();
				swap = z1 > z0;
			}

			// Each layer's weight is the other layer's share of the total distance:
			double dSum = d0 + d1;
			// Since layer0 is the nearer, it gets the larger weight: d0 = 1 and d1 = 3 give
			// weights 0.75 and 0.25. A lateral blend gives both layers weight 1.
			List<Float> weights = new ArrayList<Float> ();
			weights.add (lateral ? 1.0f : (float) (d1 / dSum));
			weights.add (lateral ? 1.0f : (float) (d0 / dSum));
			
			if (LOGGER.isDebugEnabled ())
			{
				String str = String.format (	"%s = %f, %s = %f, d0to1 = %f",
												layer0.getIDPath (1, "."), weights.get (0),
												layer1.getIDPath (1, "."), weights.get (1),
												d0to1);
				if (sameCamera)
					str = "(same camera) " + str;
				if (lateral)
					str = "(lateral) " + str;
				
				LOGGER.debug (str);
			}
			
			// Eliminate second layer if the first layer's weight is very close
			// to 1; the contribution of the second one would be negligible:
			if (!lateral && MathUtils.epsilonEquals (weights.get (0), 1.0, 0.001))
			{
				if (LOGGER.isDebugEnabled ())
					LOGGER.debug ("Close enough: elminating second blend layer.");
				blendLocationLayers.remove (1);
				setAlpha (layer0, 1.0f);
				setHazeColor (layer0, layer0.getHazeBlendColor ());
			}
			// Eliminate second layer if the camera is at least as far from it
			// as the two layers are from each other:
			else if (d1 >= d0to1)
			{
				if (LOGGER.isDebugEnabled ())
					LOGGER.debug ("Camera outside range: elminating second blend layer.");
				blendLocationLayers.remove (1);
				setAlpha (layer0, 1.0f);
				setHazeColor (layer0, layer0.getHazeBlendColor ());
			}
			else
			{
				// Reversing both lists together keeps each weight with its layer. The new list
				// order also decides the order in which the graphics are collected below, and so
				// the order render passes them to the panel.
				if (swap)
				{
					Collections.reverse (blendLocationLayers);
					Collections.reverse (weights);
					
					layer0 = blendLocationLayers.get (0);
					layer1 = blendLocationLayers.get (1);
				}

				// The transition point is read from whichever layer sits second after any swap.
				// The first layer's ramp runs over 0 to 1 − t of its weight, and the second
				// layer's ramp over 0 to t.
				float transitionPoint = blendLocationLayers.get (1).getApproachTransition ();
				float alpha0 = RampInterpFunction.getInterpFraction (weights.get (0), 0, 1 - transitionPoint);
				float alpha1 = RampInterpFunction.getInterpFraction (weights.get (1), 0, transitionPoint);

				setAlpha (layer0, alpha0);
				setAlpha (layer1, alpha1);
				
				// The haze is mixed using the second layer's weight and applied only to the second
				// layer; the first layer's haze is cleared.
				Color hazeColor = ColorUtils.blend (layer0.getHazeBlendColor (),
													layer1.getHazeBlendColor (),
													weights.get (1));
				setHazeColor (layer0, null);
				setHazeColor (layer1, hazeColor);
			}
		}

		// Each chosen layer receives the viewpoint before its graphics are added, in multimap
		// order.
		for (SceneLocationLayer locationLayer : blendLocationLayers)
		{
			setCurrentViewpoint (locationLayer, currentCamera, currentViewport);
			blendParallaxLayers.addAll (graphicsByLocLayer.getAll (locationLayer));
		}
	}

	/**
	 * Filters to displayable layers, sorts them, and copies at most the first two into result
	 * after clearing it.
	 */
	private List<SceneLocationLayer> getClosestLocationLayers (final Camera camera, final Rectangle4d viewport, List<SceneLocationLayer> result)
	{
		final Point3d cameraPosition = camera.getGlobalPosition ();
		final Point2D.Double viewportPosition = viewport.getMinCorner ();

		List<SceneLocationLayer> displayableLayers = CollectionUtils.filterList (sceneLocationLayers, new Filter<SceneLocationLayer> ()
		{
			public boolean accept (SceneLocationLayer layer)
			{
				return isDisplayable (layer, camera);
			}
		});

		Collections.sort (displayableLayers, new Comparator<SceneLocationLayer> ()
		{
			public int compare (SceneLocationLayer o1, SceneLocationLayer o2)
			{
				// Pairs with equal home camera positions are ranked by distance from the current
				// viewport's corner; all other pairs by distance from the camera position.
				if (sameCamera (o1, o2))
				{
					Double d1 = viewportPosition.distance (getViewport (o1).getMinCorner ());
					Double d2 = viewportPosition.distance (getViewport (o2).getMinCorner ());
					return d1.compareTo (d2);
				}
				else
				{
					Double d1 = getCameraPosition (o1).distance (cameraPosition);
					Double d2 = getCameraPosition (o2).distance (cameraPosition);
					return d1.compareTo (d2);
				}
			}
		});

		// Five displayable layers yield two; none yields an empty result.
		int blendLayerCount = Math.min (displayableLayers.size (), 2);
		result.clear ();
		for (int i = 0; i < blendLayerCount; i++)
			result.add (displayableLayers.get (i));
		return result;
	}

	/**
	 * Uses the first graphic's home camera position, and returns null when the layer has no
	 * graphics.
	 */
	private Point3d getCameraPosition (SceneLocationLayer layer)
	{
		ParallaxedGraphic pLayer = graphicsByLocLayer.getFirst (layer);
		if (pLayer != null)
			return pLayer.getHomeCameraPosition ();
		else
			return null;
	}

	/**
	 * When the layer has no graphic, it falls back to the application's BLENDER_VIEWPORT; the
	 * assertion only fails when assertions are enabled.
	 */
	private Rectangle4d getViewport (SceneLocationLayer layer)
	{
		ParallaxedGraphic graphic = graphicsByLocLayer.getFirst (layer);
		if (graphic != null)
			return graphic.getHomeViewport (false);
		else
		{
			assert false : "No parallax layer for location layer: layer";
			return PatchworkComposerApp.BLENDER_VIEWPORT;
		}
	}

	/**
	 * Backgrounds and layers without graphics use the origin, since new Point3d() is (0, 0, 0).
	 */
	private Point3d getRefPoint (SceneLocationLayer layer)
	{
		ParallaxedGraphic pLayer = graphicsByLocLayer.getFirst (layer);
		if (layer.isBackground () || pLayer == null)
			return new Point3d ();
		else
			return pLayer.getRefPoint ();
	}

	private void setAlpha (SceneLocationLayer layer, float alpha)
	{
		for (ParallaxedGraphic pLayer : graphicsByLocLayer.getAll (layer))
			pLayer.setAlpha (alpha);
	}

	/**
	 * Only the last graphic of the layer carries the haze colour.
	 */
	private void setHazeColor (SceneLocationLayer layer, Color hazeColor)
	{
		List<ParallaxedGraphic> graphics = graphicsByLocLayer.getAll (layer);
		if (graphics.size () > 0)
			graphics.get (graphics.size ()-1).setHazeColor (hazeColor);
	}

	private void setCurrentViewpoint (SceneLocationLayer layer, Camera camera, Rectangle4d viewport)
	{
		for (ParallaxedGraphic pLayer : graphicsByLocLayer.getAll (layer))
			pLayer.setCurrentViewpoint (camera, viewport);
	}

	private boolean sameCamera (SceneLocationLayer layer0, SceneLocationLayer layer1)
	{
		return CompareUtilities.equals (getCameraPosition (layer0), getCameraPosition (layer1));
	}

	/**
	 * Requires graphics and a viewpoint. Backgrounds then pass without any distance test. Other
	 * layers pass only if the reference point's camera z is at most minus the clip distance: with
	 * a clip distance of 10, z = −12 passes and z = −5 fails.
	 */
	private boolean isDisplayable (SceneLocationLayer layer, Camera camera)
	{
		List<ParallaxedGraphic> graphics = graphicsByLocLayer.getAll (layer);
		if (graphics.isEmpty ())
			return false;

		SceneLocation location = layer.getParentComponent ();
		Viewpoint viewpoint = location.getViewpoint ();

		if (viewpoint == null)
			return false;
		if (layer.isBackground ())
			return true;

		Point3d refPoint = getRefPoint (layer);
		Point3d refCamera = camera.globalToCamera (refPoint);

		if (refCamera.z > -viewpoint.getClipDistance ())
			return false;

		return true;
	}

	private final SceneLayer sceneLayer;
	/**
	 * Membership set for the location layers; duplicate adds are ignored.
	 */
	private final Set<SceneLocationLayer> sceneLocationLayers;
	/**
	 * Scratch list that getClosestLocationLayers refills on each update.
	 */
	private final List<SceneLocationLayer> blendLocationLayers;
	private final MultiMap<SceneLocationLayer, ParallaxedGraphic> graphicsByLocLayer;
	/**
	 * Flat list of every graphic, used for flag broadcasts and for the first-graphic queries.
	 */
	private final List<ParallaxedGraphic> parallaxLayers;
	/**
	 * The graphics to draw, rebuilt by updateBlendLayers and returned directly by getBlendLayers.
	 */
	private List<ParallaxedGraphic> blendParallaxLayers;
	private final Dimension outputSize;
	private final Transform3D coordTransform;

	private Camera currentCamera;
	private Rectangle4d currentViewport;

	private boolean clipToOutput = true, showRefs, showBoundaries;

	private static final DecimalFormat FRACTION_FORMAT = new DecimalFormat ("0.000");

	private static final Logger LOGGER = Logger.getLogger (ParallaxLayerBlender.class);
}
