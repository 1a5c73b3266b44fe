/*
 * Renders polygon meshes into a WritableDeepImage one row at a time, keeping a list of polygons
 * that are active on the current row. getLightTable assigns up to four lights to light-color keys,
 * and getPolysByYStart wraps each accepted polygon in an SCPolygon and groups them by starting
 * row. The row loop activates polygons at their start row, steps or retires them as rows advance,
 * and for each pixel picks the covering polygon with the smallest z before getPixelColor computes
 * its color. The SCPolygon objects keep their own stepping state, so toYStart, toYNext and toXNext
 * must be called in exactly the order the loops use.
 */
package com.dramero.patchwork.render.scanconverter;

import com.dramero.patchwork.render.BoundingBox3D;
import com.dramero.patchwork.render.TextureMap;
import com.dramero.patchwork.render.WritableDeepImage;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.mesh.Polygon3D;
import com.dramero.patchwork.render.scenegraph.CoordinateSystem;
import com.dramero.patchwork.render.scenegraph.PointLight;
import com.dramero.patchwork.util.Collection.MultiHashMap;
import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.GeometricAxis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;

public class ScanConverter
{
	public final static ScanConverter getDefaultInstance()
	{
		return DEFAULT_INSTANCE;
	}

	/**
	 * Loads the texture from a fixed file name. An IOException is printed and leaves _textureMap
	 * null, and getPixelColor then falls back to emissive colors.
	 */
	public ScanConverter()
	{
		try
		{
			_textureMap = new TextureMap("mw_card_cropped_w500.JPG");
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			_textureMap = null;
		}
	}

	/**
	 * Uses no features and no lights, so shadows and texture mapping are both off.
	 */
	public void scanConvert(Collection<PolyMesh3D> meshes, Filter<Polygon3D> polyFilter, WritableDeepImage result)
	{
		scanConvert(meshes, EnumSet.noneOf(SCFeature.class), new ArrayList<PointLight>(), polyFilter, result);
	}

	public void scanConvert(Collection<PolyMesh3D> meshes, Set<SCFeature> features, Collection<PointLight> lights, Filter<Polygon3D> polyFilter, WritableDeepImage result)
	{
		Map<InterpolatedTuple3f,PointLight> lightTable = getLightTable(lights);
		// we should not render with shadows if we have no lights
		boolean renderShadows = features.contains(SCFeature.SHADOWS) && !lightTable.isEmpty();

		// This is null when meshes is empty.
		BoundingBox3D boundingBox = getBoundingBox(meshes);

		// nothing to render without meshes
		if(boundingBox == null) return;

		Range<Double> xRange = boundingBox.getRange(GeometricAxis.X);
		Range<Double> yRange = boundingBox.getRange(GeometricAxis.Y);
		// boundingBox's xRange and yRange are pixel locations, and as such we
		//  scanconvert from xRange.getMin() to xRange.getMax() - 1.
		int xMin = (int)Math.floor(xRange.getMin());
		// For example, an x range of 10.3 to 20.7 gives xMin 10 and xMax 20, so columns 10 through
		// 19 are processed.
		int xMax = (int)Math.floor(xRange.getMax());
		int yMin = (int)Math.floor(yRange.getMin());
		int yMax = (int)Math.floor(yRange.getMax());

		MultiHashMap<Integer,SCPolygon> polysByYStart = getPolysByYStart(meshes, lightTable, polyFilter, features);
		List<SCPolygon> activeRowPolygons = new ArrayList<SCPolygon>();

		// loop over each row of the image
		for(int y = yMin; y < yMax; y++)
		{
			// remove inactive polygons, or step active polygons to next row
			for(Iterator<SCPolygon> iter = activeRowPolygons.iterator(); iter.hasNext();)
			{
				SCPolygon polygon = iter.next();
				// Polygons are retired only after their last row has passed. All others step down
				// one row here, before any polygon activated on this row is added, so new polygons
				// get toYStart and are not also stepped by toYNext.
				if(polygon.getYEnd() < y)
				{
					iter.remove();
				}
				else
				{
					polygon.toYNext();
				}
			}

			// activate new polygons on this row and step them to the row start
			for(SCPolygon polygon : polysByYStart.getAll(y))
			{
				activeRowPolygons.add(polygon);
				polygon.toYStart();
			}

			//
			// scanconvert the pixels for this row
			//

			for(int x = xMin; x < xMax; x++)
			{
				// find nearest active pixel
				SCPolygon nearestPolygon = null;		// for pixel with smallest z-value
				// Starting at positive infinity lets any finite z win. Because the comparison is
				// strict, on equal z the polygon earlier in the active list is kept.
				double zNearest = Double.POSITIVE_INFINITY;		// smallest z-value at this pixel
				
				for(SCPolygon polygon : activeRowPolygons)
				{
					// The span test includes both ends, and it must match the test in the stepping
					// loop below, or the polygons would lose sync with x.
					if(x >= polygon.getSpanXStart() && x <= polygon.getSpanXEnd())
					{
						SCVertex spanVertex = polygon.getSpanCurrentVertex();

						double zDistance = spanVertex.displayCoords().z;
						if(zDistance < zNearest)
						{
							zNearest = zDistance;
							nearestPolygon = polygon;
						}
					}
				}

				// if position is covered by a polygon, calculate color
				if(nearestPolygon != null && result.containsPoint(x, y))
				{
					SCVertex spanVertex = nearestPolygon.getSpanCurrentVertex();

					int pixelColor = getPixelColor(spanVertex, nearestPolygon.getPolygon3D(), lightTable, renderShadows);
					
					result.compositeColor(x, y, zNearest, pixelColor, false, 0, true);
				}

				// step active polygons to next pixel on row
				for(SCPolygon polygon : activeRowPolygons)
				{
					if(x >= polygon.getSpanXStart() && x <= polygon.getSpanXEnd())
						polygon.toXNext();
				}
			}
		}
	}

	private int getPixelColor(SCVertex spanVertex, Polygon3D polygon, Map<InterpolatedTuple3f,PointLight> lightTable, boolean renderShadows)
	{
		if(renderShadows)
		{
			// Shadow mode combines the light colors interpolated for this pixel, each scaled by
			// that light's shadow factor at the interpolated camera-space point. In this mode
			// texture and emissive color are not used.
			Point3d surfacePoint = new Point3d(spanVertex.getInterpolatedValue(InterpolatedTuple3f.CAMERA_COORDS));

			Color3f summedColor = new Color3f(0, 0, 0);

			for(InterpolatedTuple3f colorKey : InterpolatedTuple3f.COLORS)
			{
				PointLight light = lightTable.get(colorKey);
				Tuple3f color = spanVertex.getInterpolatedValue(colorKey);

				// shadows
				if(light != null && color != null)
				{
					if(light.isFacing(polygon, CoordinateSystem.CAMERA))
					{
						float shadowFactor = light.getShadowFactor(surfacePoint);
						summedColor.scaleAdd(shadowFactor, color, summedColor);
					}
				}
			}

			return ColorUtils.toIntARGB(summedColor);
		}
		else
		{
			// the texture map may have failed to load
			if(_textureMap != null && spanVertex.hasInterpolatedValue(InterpolatedTuple3f.INVERSE_TEXTURE_COORDS))
			{
				Point3f textureCoords = spanVertex.textureCoords();

				return _textureMap.getColor(textureCoords.x, textureCoords.y);
			}
			else
			{
				Color3f color3f = spanVertex.emissiveColor();
				return ((color3f == null) ? 0xff000000 : ColorUtils.toIntARGB(color3f));
			}
		}
	}

	private BoundingBox3D getBoundingBox(Collection<PolyMesh3D> meshes)
	{
		BoundingBox3D boundingBox = null;
		
		for(PolyMesh3D mesh : meshes)
		{
			// The first mesh's box becomes the result, and each later mesh's box is combined into
			// it.
			if(boundingBox == null)
			{
				boundingBox = mesh.getBoundingBox();
			}
			else
			{
				boundingBox.combine(mesh.getBoundingBox());
			}
		}
		
		return boundingBox;
	}

	private PolyMesh3D getTestMesh()
	{
		//		200,100		
		//
		//		80,200.4	200.3,400
		//
		//					250,100		

		List<Point3d> verts = Arrays.asList(
				new Point3d(200, 100, 0),
				new Point3d(80, 200.4f, 0),
				new Point3d(200.3, 400, 0),
				new Point3d(250, 100, 0));

		List<Color3f> colors = Arrays.asList(
				new Color3f(0.1f, 0.1f, 0.1f),
				new Color3f(0.3f, 0.3f, 0.3f),
				new Color3f(0.7f, 0.7f, 0.7f));

		PolyMesh3D mesh = new PolyMesh3D("Test", verts, colors);

		// A single four-vertex polygon whose vertices use color indices 1, 0, 2, 1 and whose
		// normal is +z.
		mesh.addPolygonIndexed(
				Arrays.asList(0, 1, 2, 3),
				Arrays.asList(1, 0, 2, 1),
				null,
				new Vector3d(0, 0, 1),
				-1);

		return mesh;
	}

	private MultiHashMap<Integer,SCPolygon> getPolysByYStart(Collection<PolyMesh3D> meshes, Map<InterpolatedTuple3f,PointLight> lightTable, Filter<Polygon3D> polyFilter, Set<SCFeature> features)
	{
		Set<InterpolatedTuple3f> interpolationKeys = getInterpolationKeys(features, lightTable);

		MultiHashMap<Integer,SCPolygon> result = new MultiHashMap<Integer,SCPolygon>();
		
		for(PolyMesh3D mesh : meshes)
		{
			for(Polygon3D polygon : mesh.getPolygons())
			{
				// A null filter accepts every polygon.
				if(polyFilter == null || polyFilter.accept(polygon))
				{
					SCPolygon scPolygon = new SCPolygon(polygon, lightTable, interpolationKeys, features);
	
					// putLast keeps meshes and polygons in iteration order within a row bucket.
					// That order is the active-list order, which settles ties on equal z.
					result.putLast(scPolygon.getYStart(), scPolygon);
				}
			}
		}

		return result;
	}

	private Set<InterpolatedTuple3f> getInterpolationKeys(Set<SCFeature> features, Map<InterpolatedTuple3f,PointLight> lightTable)
	{
		// Emissive color is always interpolated. Shadows add camera coordinates and one color per
		// assigned light, and texture mapping adds inverse texture coordinates.
		Set<InterpolatedTuple3f> result = EnumSet.of(InterpolatedTuple3f.EMISSIVE_COLOR);
		
		if(features.contains(SCFeature.SHADOWS))
		{
			result.add(InterpolatedTuple3f.CAMERA_COORDS);
			result.addAll(lightTable.keySet());
		}
		
		if(features.contains(SCFeature.TEXTURE_MAPPING)) result.add(InterpolatedTuple3f.INVERSE_TEXTURE_COORDS);
		
		return result;
	}

	private Map<InterpolatedTuple3f,PointLight> getLightTable(Collection<PointLight> lights)
	{
		Map<InterpolatedTuple3f,PointLight> result = new EnumMap<InterpolatedTuple3f,PointLight>(InterpolatedTuple3f.class);

		List<InterpolatedTuple3f> lightKeys = Arrays.asList(
				InterpolatedTuple3f.LIGHT0_COLOR,
				InterpolatedTuple3f.LIGHT1_COLOR,
				InterpolatedTuple3f.LIGHT2_COLOR,
				InterpolatedTuple3f.LIGHT3_COLOR
				);

		int lightIndex = 0;

		// Lights are taken in the collection's iteration order and any beyond the fourth are
		// ignored, so with five lights the first four map to LIGHT0 through LIGHT3.
		for(PointLight light : lights)
		{
			if(lightIndex >= lightKeys.size())
			{
				break;
			}
			result.put(lightKeys.get(lightIndex), light);
			lightIndex++;
		}

		return result;
	}
	/**
	 * Null when the texture failed to load.
	 */
	private TextureMap _textureMap;
	/**
	 * Created during class initialization, so the texture load runs then, and the one instance is
	 * shared by every getDefaultInstance caller.
	 */
	private static final ScanConverter DEFAULT_INSTANCE = new ScanConverter();
}
