/*
 * Composites a scene's layers with parallax into an ImagePanel, using one ParallaxLayerBlender per
 * SceneLayer. Each blender is created the first time addLayer sees its scene layer, and is kept
 * both in a map for lookup and in a list whose order becomes the drawing order.
 * setCurrentViewpoint passes the camera and viewport to every blender. render then re-sorts the
 * list by camera distance and turns each displayable blender's non-empty blend graphics into panel
 * layers. The display flags are also stored on the engine so that blenders created later start
 * with the current values.
 */
package com.dramero.patchwork.app.scenecomposer.parallax;

import com.dramero.patchwork.app.scanimport.ImagePanel;
import com.dramero.patchwork.app.scanimport.ImagePanel.ImagePanelLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLayer;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.viewer.GraphicAnimator;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.render.scenegraph.Transform3D;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.VectorUtils;

import java.awt.Dimension;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParallaxEngine
{
	public ParallaxEngine (Dimension size)
	{
		this.layers = new ArrayList<ParallaxLayerBlender> ();
		this.blendersBySceneLayer = new HashMap<SceneLayer, ParallaxLayerBlender> ();
		this.size = size;
	}

	public void setCurrentViewpoint (Camera currentCamera, Rectangle4d viewport)
	{
		this.currentCamera = currentCamera;
		for (ParallaxLayerBlender layer : layers)
			layer.setCurrentViewpoint (currentCamera, viewport);
	}

	/**
	 * Location layers that share a SceneLayer go to the same blender. A new blender is given the
	 * engine's current flags because the flag setters only reach blenders that already exist.
	 */
	public void addLayer (SceneLocationLayer locationLayer, Transform3D coordTransform)
	{
		SceneLayer sceneLayer = locationLayer.getSceneLayer ();
		ParallaxLayerBlender blender = blendersBySceneLayer.get (sceneLayer);
		if (blender == null)
		{
			blender = new ParallaxLayerBlender (sceneLayer, size, coordTransform);
			blender.setClipToOutput (clipToOutput);
			blender.setShowBoundaries (showBoundaries);
			blender.setShowRefs (showRefs);
			blendersBySceneLayer.put (sceneLayer, blender);
			layers.add (blender);
		}

		blender.addLayer (locationLayer);
	}

	/**
	 * Returns the map's live key set, so it reflects later addLayer and clearLayers calls.
	 */
	public Set<SceneLayer> getLayers ()
	{
		return blendersBySceneLayer.keySet ();
	}

	/**
	 * Graphics for a scene layer that was never added through addLayer are ignored.
	 */
	public void setLayerGraphics (SceneLocationLayer locationLayer, List<? extends GraphicAnimator> graphics)
	{
		ParallaxLayerBlender blender = blendersBySceneLayer.get (locationLayer.getSceneLayer ());
		if (blender != null)
			blender.setLayerGraphics (locationLayer, graphics);
	}

	public void clearLayers ()
	{
		blendersBySceneLayer.clear ();
		layers.clear ();
	}

	/**
	 * Sorts before building the panel layers, because the order of imageLayers follows the order
	 * of the blender list.
	 */
	public void render (ImagePanel destination, Set<SceneLayer> sceneLayers)
	{
		orderLayers ();

		destination.clear ();

		List<ImagePanelLayer> imageLayers = new ArrayList<ImagePanelLayer> ();
		for (ParallaxLayerBlender layerBlender : layers)
		{
			// A null sceneLayers passes forceUpdate as true for every blender; otherwise only
			// blenders whose scene layer is in the set get true.
			boolean forceUpdate = sceneLayers == null || sceneLayers.contains (layerBlender.getSceneLayer ());
			if (layerBlender.isDisplayable ())
			{
				for (ParallaxedGraphic blendLayer : layerBlender.getBlendLayers ())
				{
					if (!blendLayer.isEmpty ())
					{
						imageLayers.add (new ImagePanelLayer (blendLayer.getCurrentImage (forceUpdate),
								blendLayer.getXOffset (), blendLayer.getYOffset (), blendLayer.getAlphaComposite ()));
					}
				}
			}	
		}

		destination.setLayers (imageLayers);
	}

	/**
	 * The flag is stored as well as broadcast, so addLayer can copy it into blenders created
	 * afterwards; showRefs and showBoundaries work the same way.
	 */
	public void setClipToOutput (boolean clipToOutput)
	{
		for (ParallaxLayerBlender layer : layers)
			layer.setClipToOutput (clipToOutput);

		this.clipToOutput = clipToOutput;
	}

	public void setShowRefs (boolean showRefs)
	{
		for (ParallaxLayerBlender layer : layers)
			layer.setShowRefs (showRefs);

		this.showRefs = showRefs;
	}

	public void setShowBoundaries (boolean showBoundaries)
	{
		for (ParallaxLayerBlender layer : layers)
			layer.setShowBoundaries (showBoundaries);

		this.showBoundaries = showBoundaries;
	}

	/**
	 * With exactly one blender, its blend description is shown. With none or several, only the
	 * camera's global position is shown, to three decimals.
	 */
	public String getInfo ()
	{
		if (currentCamera == null)
			return "Position: (none)";
		else if (layers.size () == 1)
		{
			return layers.get (0).getInfo ();
		}
		else
		{
			return "Position: (" + VectorUtils.toString (currentCamera.getGlobalPosition (), COORD_FORMAT) + ")";
		}
	}

	/**
	 * Without a camera, the list keeps insertion order.
	 */
	private void orderLayers ()
	{
		// Order locations by distance from camera plane:
		if (currentCamera == null)
			return;

		// Sorts by descending camera distance: blenders at 2.0 and 5.0 end up with the 5.0 one
		// first. Collections.sort is stable, so equal distances keep their previous relative
		// order.
		Collections.sort (layers, new Comparator<ParallaxLayerBlender> ()
		{
			public int compare (ParallaxLayerBlender o1, ParallaxLayerBlender o2)
			{
				// Note positive return value indicates o2 before o1!
				Double d1 = o1.getCameraDistance (currentCamera);
				Double d2 = o2.getCameraDistance (currentCamera);
				return d2.compareTo (d1);
			}
		});
	}

	/**
	 * Drawing order for render; it holds the same blenders as the map's values.
	 */
	private final List<ParallaxLayerBlender> layers;
	private final Map<SceneLayer, ParallaxLayerBlender> blendersBySceneLayer;
	private final Dimension size;

	private Camera currentCamera;

	/**
	 * Clipping starts on; refs and boundaries start off.
	 */
	private boolean clipToOutput = true, showRefs, showBoundaries;

	private static final DecimalFormat COORD_FORMAT = new DecimalFormat ("0.000");
}
