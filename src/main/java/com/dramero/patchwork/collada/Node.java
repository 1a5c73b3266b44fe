/*
 * Navigates a scene node: its layer, child nodes, the ids of geometries, cameras and lights it
 * instantiates, and its translate, scale and sid-selected rotate children. subtreeContainsGeometry
 * recurses through child nodes and stops at the first geometry instance found.
 */
package com.dramero.patchwork.collada;

import java.util.ArrayList;
import java.util.List;

public class Node extends NameableElement
{
	Node()
	{
		super(ELEMENT_NAME);
	}

	public static final String ELEMENT_NAME = "node";
	
	public static final String ATTR_LAYER = "layer";
	
	/**
	 * Sid values for transform children; getRotate matches a rotate child by comparing its sid
	 * with equals.
	 */
	public static final String SID_TRANSLATE = "translate";
	public static final String SID_ROTATEZ = "rotateZ";
	public static final String SID_ROTATEY = "rotateY";
	public static final String SID_ROTATEX = "rotateX";
	public static final String SID_SCALE = "scale";
	
	public final String getLayer()
	{
		return getAttributeValue(ATTR_LAYER);
	}
	
	public final List<Node> getChildNodes()
	{
		return getChildElementsByType(Node.class);
	}
	
	public final List<String> getGeometryIds()
	{
		// Instance children whose url is not a "#" fragment give null ids and are skipped, so the
		// list can be shorter than the instance count; the camera and light lists below work the
		// same way.
		List<InstanceGeometry> instanceGeometries = getChildElementsByType(InstanceGeometry.class);
		List<String> ids = new ArrayList<String>();
		for (InstanceGeometry instanceGeometry : instanceGeometries)
		{
			String id = instanceGeometry.getGeometryId();
			if (id != null)
			{
				ids.add(id);
			}
		}
		return ids;
	}
	
	public final List<String> getCameraIds()
	{
		List<InstanceCamera> instanceCameras = getChildElementsByType(InstanceCamera.class);
		List<String> ids = new ArrayList<String>();
		for (InstanceCamera instanceCamera : instanceCameras)
		{
			String id = instanceCamera.getCameraId();
			if (id != null)
			{
				ids.add(id);
			}
		}
		return ids;
	}
	
	public final List<String> getLightIds()
	{
		List<InstanceLight> instanceLights = getChildElementsByType(InstanceLight.class);
		List<String> ids = new ArrayList<String>();
		for (InstanceLight instanceLight : instanceLights)
		{
			String id = instanceLight.getLightId();
			if (id != null)
			{
				ids.add(id);
			}
		}
		return ids;
	}
	
	public final Translate getTranslate()
	{
		List<Translate> translates = getChildElementsByType(Translate.class);
		if (translates.size() > 0)
		{
			// Only the first translate child is used, and the same holds for scale below.
			return translates.get(0);
		}
		else
		{
			return null;
		}
	}
	
	public final Scale getScale()
	{
		List<Scale> scales = getChildElementsByType(Scale.class);
		if (scales.size() > 0)
		{
			return scales.get(0);
		}
		else
		{
			return null;
		}	
	}
	
	public final Rotate getRotate(String sid)
	{
		List<Rotate> rotates = getChildElementsByType(Rotate.class);
		for (Rotate rotate : rotates)
		{
			// Each rotate child needs a sid, since getSid is called on it; the first whose sid
			// equals the argument wins, and null means no match.
			if (rotate.getSid().equals(sid))
			{
				return rotate;
			}
		}
		return null;
	}
	
	public final boolean subtreeContainsGeometry()
	{
		// A direct geometry instance answers true before any child is visited; otherwise children
		// are searched depth-first, returning on the first hit.
		if (getGeometryIds().size() > 0)
		{
			return true;
		}
		else
		{
			List<Node> childNodes = getChildNodes();
			for (Node child : childNodes)
			{
				if (child.subtreeContainsGeometry())
				{
					return true;
				}
			}
			return false;
		}
	}
}
