package com.dramero.patchwork.render;

import com.dramero.patchwork.render.mesh.Path;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.scanconverter.ScanConverter;
import com.dramero.patchwork.sketch.SketchAsset;
import com.dramero.patchwork.util.Collection.Pair;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A renderer that draws edges using a pencil line texture
 */
public class SketchEdgeRenderer extends DefaultEdgeRenderer
{	
	/**
	 * Half-width of each edge's clip quad; when the pencil texture wraps, drawing restarts this
	 * far into the strip.
	 */
	public static final int CLIP_REGION_WIDTH = 10;
	/**
	 * Compared against a corner's turning angle in radians, so corners turning by less than one
	 * radian (about 57 degrees) get a mitred seam.
	 */
	public static final int MITRE_LIMIT = 1;
	
	/**
	 * Keyed by the scaled width and alpha, so each distinct line width builds its SketchAsset only
	 * once per renderer.
	 */
	private final Map<Pair<Float, Float>, SketchAsset> _assetCache = new HashMap<Pair<Float, Float>, SketchAsset>();
	private final BufferedImage _lineImage;
	
	private static SketchEdgeRenderer DEFAULT_INSTANCE;
	/**
	 * Lazily creates one shared instance; creation is not synchronized, so concurrent first calls
	 * may each construct a renderer.
	 */
	public static SketchEdgeRenderer getDefaultInstance() throws IOException
	{
		if(DEFAULT_INSTANCE == null)
		{
			DEFAULT_INSTANCE = new SketchEdgeRenderer();
		}
		
		return DEFAULT_INSTANCE;
	}
	public SketchEdgeRenderer() throws IOException
	{
		/* Read the input image */
		_lineImage = RenderResourceIO.getInstance().getInputImage("lines/pencil_line_small.jpg");
	}
	
	public void drawPaths(WritableDeepImage destination, 
							List<Path> paths, LineStyle style)
	{
		for(Path path : paths)
		{
			// Each path is detached before drawing.
			drawPath(destination, path.detach(), style);
		}
	}
	
	public void drawPath(WritableDeepImage destination, Path path, LineStyle style)
	{
		/* Just fill in the default values if no specific parameters were provided */
		if(style == null) {style = LineStyle.DEFAULT_BLACK;}
		
		/* Get the destination offset */
		Point offset = destination.getOffset();
		
		/* Create new layer with the correct offset */
		WritableDeepImage pathDeepImage = new WritableDeepImage(destination.getBounds());		
		// The layer matches the destination size, and the mesh pass below translates by the
		// negative offset, so pixel (0,0) here lines up with the destination's origin.
		BufferedImage pathImage = new BufferedImage(destination.getWidth(), destination.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = (Graphics2D) pathImage.getGraphics();
		
		/*NOTE: the outputted 3D mesh will have screen coordinates */
		PolyMesh3D pathMesh = drawPath(graphics, offset, path, style);
		// The private drawPath also disposes this context; the second dispose is harmless.
		graphics.dispose();
		
		/* Scan convert the mesh into a deep image */
		SCAN_CONVERTER.scanConvert(Collections.singleton(pathMesh), null, pathDeepImage);
		
		/* Replace the deep image contents with the newly generated texture */
		graphics = (Graphics2D) pathDeepImage.getImage().getGraphics();
		// Src replaces the scan-converted pixels outright, so the drawn line image, including its
		// transparent areas, becomes the layer's colour while the depth stays from scan
		// conversion.
		graphics.setComposite(AlphaComposite.Src);
		graphics.drawImage(pathImage, 0, 0, null);
		graphics.dispose();
		
		/* Add the new deep image to the destination */
		destination.compositeImage(pathDeepImage, 1, true);
	}
	
	@Override
	public void drawPath(Graphics2D graphics, Path path, LineStyle style)
	{
		/* Just fill in the default values if no specific parameters were provided */
		if(style == null) {style = LineStyle.DEFAULT_BLACK;}
		
		// Alpha 1.0 is scaled by BASE_ALPHA inside getLineImage, so the sketch is drawn at 0.8 of
		// full opacity.
		SketchAsset lineSketch = getLineImage(style.getWidth(), 1.0f);
		// Three copies of the texture are stacked end to end, giving a strip three times the asset
		// height for the wrap logic to use.
		BufferedImage lineImage = createExtendedLine(lineSketch, 3, style.getColor());
		
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		
		/* Draw each line segment */
		AffineTransform transform = new AffineTransform();
		Point3d vertex0, vertex1;
		double pathSegmentLength, lineImageRemaining;
		double totalOuterLength = 0;
		for(int i = 0; i < path.getVertexCount() - 1; i++)
		{
			// The clip quad follows the mitred corners, so adjacent segments meet along a shared
			// seam instead of overlapping at joints.
			final Path2D.Double edgeClippingPath = getEdgeClippingPath(path, i, CLIP_REGION_WIDTH);
			graphics.setClip(edgeClippingPath);
			
			/* Extract the current Edge */
			vertex0 = path.getVertex(i);
			vertex1 = path.getVertex(i + 1);
			
			/* Compute the length of the edge */
			pathSegmentLength = Math.sqrt( Math.pow(vertex1.x - vertex0.x, 2) + Math.pow(vertex1.y - vertex0.y, 2) );
			
			/* Detect wrap around and correct for it */
			lineImageRemaining = lineImage.getHeight() - totalOuterLength;
			// When the rest of the strip is shorter than this segment, the texture offset restarts
			// at CLIP_REGION_WIDTH rather than 0, leaving room for the part of the quad that
			// reaches behind vertex0.
			if(lineImageRemaining < pathSegmentLength)
			{
				totalOuterLength = CLIP_REGION_WIDTH;
			}
			
			/* Compute the affine transform required to transform the line pixel to lie on the path */
			transform.setToIdentity();
			transform.translate(vertex0.getX(), vertex0.getY());
			transform.rotate(getEdgeAngle(vertex0, vertex1));
			// Centres the strip across the edge and shifts it back by the distance already used,
			// so the texture runs on from one segment into the next.
			transform.translate(-lineImage.getWidth()/2, -totalOuterLength);	
			
			graphics.drawImage(lineImage, transform, null);
			graphics.setClip(null);
			
			// Accumulates along the path so consecutive segments sample consecutive parts of the
			// strip.
			totalOuterLength += pathSegmentLength;
		}
	}
	
	/**
	 * Builds the depth mesh from the path vertices plus one clip quad per segment and draws the
	 * pencil strip along each segment, clipped to its quad.
	 */
	private PolyMesh3D drawPath(Graphics2D graphics, Point offset, 
								Path path, LineStyle style)
	{
		PolyMesh3D pathMesh = new PolyMesh3D("depth", path.getVertices(), null);
		
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// Shifts drawing from destination coordinates into the layer's local pixel frame.
		graphics.translate(-offset.x, -offset.y);
		
		SketchAsset lineSketch = getLineImage(style.getWidth(), 1.0f);
		BufferedImage lineImage = createExtendedLine(lineSketch, 3, style.getColor());
		
		/* Add in each line segment to the mesh */
		AffineTransform transform = new AffineTransform();
		Point3d vertex0, vertex1;
		double pathSegmentLength, lineImageRemaining;
		double totalOuterLength = 0;
		for(int i = 0; i < path.getVertexCount() - 1; i++)
		{
			Path clipPath = getEdgeClippingPath3D(path, i, CLIP_REGION_WIDTH);
			// Each clip quad becomes a polygon, so the scan converter gives depth to the full
			// width of the stroke and not only the centreline.
			pathMesh.addPolygon(clipPath.getVertices(), null, null, null, null);
			
			graphics.setClip(clipPath.toPath2D());
			
			/* Extract the current Edge */
			vertex0 = path.getVertex(i);
			vertex1 = path.getVertex(i + 1);
			
			/* Compute the length of the edge */
			pathSegmentLength = Math.sqrt( Math.pow(vertex1.x - vertex0.x, 2) + Math.pow(vertex1.y - vertex0.y, 2) );
			
			/* Detect wrap around and correct for it */
			lineImageRemaining = lineImage.getHeight() - totalOuterLength;
			if(lineImageRemaining < pathSegmentLength)
			{
				totalOuterLength = CLIP_REGION_WIDTH;
			}
			
			/* Compute the affine transform required to transform the line pixel to lie on the path */
			transform.setToIdentity();
			transform.translate(vertex0.getX(), vertex0.getY());
			transform.rotate(getEdgeAngle(vertex0, vertex1));
			transform.translate(-lineImage.getWidth()/2, -totalOuterLength);	
			
			graphics.drawImage(lineImage, transform, null);
			graphics.setClip(null);
			
			totalOuterLength += pathSegmentLength;
		}
		
		// This disposes the caller's context; nothing may draw on it afterwards.
		graphics.dispose();
		return pathMesh;
	}
	
	private BufferedImage createExtendedLine(SketchAsset line, int multiplier, Color color)
	{		
		BufferedImage lineImage = line.makeSplotchImage(color);
		// The height is asset height times multiplier; with 3 and a 40-pixel
		// asset the strip is 120 pixels tall.
		BufferedImage extendedLineImage = new BufferedImage(lineImage.getWidth(), lineImage.getHeight() * multiplier, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = (Graphics2D) extendedLineImage.getGraphics();
		AffineTransform transform = new AffineTransform();
		
		/* Iterate through drawing segments */
		for(int i = 0; i < multiplier; i++)
		{
			transform.setToIdentity();
			transform.translate(0, i*lineImage.getHeight());
			graphics.drawImage(lineImage, transform, null);			
		}
		
		graphics.dispose();
		return extendedLineImage;
	}
	
	/**
	 * Returns the rotation, in radians, that maps the texture's +y axis onto the edge direction,
	 * so the rotated strip runs from vertex0 to vertex1.
	 */
	private double getEdgeAngle(Point3d vertex0, Point3d vertex1)
	{
		double x0 = vertex0.getX();
		double y0 = vertex0.getY();
		double x1 = vertex1.getX();
		double y1 = vertex1.getY();
		
		double edgeDeltaX = x1 - x0;
		double edgeDeltaY = y1 - y0;
		double theta;
		// Handled apart because atan(dx/dy) would divide by zero; +x gives 3pi/2 and -x gives
		// pi/2. A zero-length edge also lands here and gets pi/2.
		if(edgeDeltaY == 0) // A horizontal edge needs special attention
		{
			if(edgeDeltaX > 0)
			{
				theta = Math.PI*(3d/2d);
			}
			else
			{
				theta = Math.PI*(1d/2d);
			}
		}
		else if(edgeDeltaY < 0) // Specifies tangent line passes through the 2nd quadrant
		{
			// With dy < 0 this gives angles between pi/2 and 3pi/2; for example (0,-1) gives pi.
			theta = Math.PI -  Math.atan(edgeDeltaX / edgeDeltaY);
		}
		else // Positive y delta
		{
			if (edgeDeltaX > 0) // tangent line passes through the 1st quadrant 
			{
				// Adding 2pi keeps the result in (3pi/2, 2pi) instead of going negative.
				theta = 2*Math.PI - Math.atan(edgeDeltaX / edgeDeltaY);
			}
			else // tangent line passes through the 4th quadrant
			{
				theta = -Math.atan(edgeDeltaX / edgeDeltaY);
			}
		}
		
		return theta;
	}
	
	/**
	 * Returns the offset from the corner to the right-hand side of the stroke; the caller adds and
	 * subtracts it to get both sides.
	 */
	private Point2D.Double getRightMitrePoint(Path path, int cornerIndex, double width, boolean preceding)
	{
		/* The three vertices */
		Point3d vertex0 = (cornerIndex > 0) ? path.getVertex(cornerIndex - 1) : null;
		Point3d corner = path.getVertex(cornerIndex);
		Point3d vertex1 = (cornerIndex < path.getVertexCount()-1) ? path.getVertex(cornerIndex + 1) : null;
		
		// Endpoints and unmitred corners keep seamRadius equal to width, giving a square end
		// perpendicular to the single edge.
		double theta = 0, seamRadius = width;
		if((vertex0 != null) && (vertex1 != null))
		{
			double theta0 = getEdgeAngle(vertex0, corner);
			double theta1 = getEdgeAngle(corner, vertex1);
			
			if(shouldMitre(path, cornerIndex))
			{
				// The seam lies along the mean of the two edge angles; averaging raw angles
				// assumes they do not straddle the 0/2pi wrap.
				theta = (theta0 + theta1) / 2;
				double delTheta = Math.abs(theta - theta0);
				// Lengthened by 1/cos of the half-turn so the stroke keeps its full width across
				// the bisector; a 60-degree turn gives width/cos(30 degrees), about 1.155 * width.
				seamRadius = width / (Math.cos(delTheta));
			}
			else
			{
				// Without a mitre each side of the corner uses its own edge angle, so both quads
				// end square at the corner.
				theta = preceding ? theta0 : theta1;
			}
		}
		else if(vertex0 != null)
		{
			theta = getEdgeAngle(vertex0, corner);
		}
		else if (vertex1 != null)
		{
			theta = getEdgeAngle(corner, vertex1);
		}
		
		Point2D.Double result = new Point2D.Double(seamRadius, 0);
		AffineTransform transform = new AffineTransform();
		transform.rotate(theta);
		transform.transform(result, result);
		
		return result;
	}
	
	/**
	 * Same as getRightMitrePoint but returns the offset as a z=0 vector for building 3D clip
	 * polygons.
	 */
	private Vector3d getRightMitreVector(Path path, int cornerIndex, double width, boolean preceding)
	{
		/* The three vertices */
		Point3d vertex0 = (cornerIndex > 0) ? path.getVertex(cornerIndex - 1) : null;
		Point3d corner = path.getVertex(cornerIndex);
		Point3d vertex1 = (cornerIndex < path.getVertexCount()-1) ? path.getVertex(cornerIndex + 1) : null;
		
		double theta = 0, seamRadius = width;
		if((vertex0 != null) && (vertex1 != null))
		{
			double theta0 = getEdgeAngle(vertex0, corner);
			double theta1 = getEdgeAngle(corner, vertex1);
			
			if(shouldMitre(path, cornerIndex))
			{
				theta = (theta0 + theta1) / 2;
				double delTheta = Math.abs(theta - theta0);
				seamRadius = width / (Math.cos(delTheta));
			}
			else
			{
				theta = preceding ? theta0 : theta1;
			}
		}
		else if(vertex0 != null)
		{
			theta = getEdgeAngle(vertex0, corner);
		}
		else if (vertex1 != null)
		{
			theta = getEdgeAngle(corner, vertex1);
		}
		
		Point2D.Double tempPoint = new Point2D.Double(seamRadius, 0);
		AffineTransform transform = new AffineTransform();
		transform.rotate(theta);
		transform.transform(tempPoint, tempPoint);
		
		Vector3d result = new Vector3d(tempPoint.x, tempPoint.y, 0);
		return result;
	}
	
	private boolean shouldMitre(Path path, int cornerIndex)
	{
		// Endpoints have only one edge, so they never mitre.
		if((cornerIndex != 0) && (cornerIndex!= path.getVertexCount() - 1))
		{
			/* The three vertices */
			Point3d vertex0 = path.getVertex(cornerIndex - 1);
			Point3d corner = path.getVertex(cornerIndex);
			Point3d vertex1 = path.getVertex(cornerIndex + 1);
			
			double theta0 = getEdgeAngle(vertex0, corner);
			double theta1 = getEdgeAngle(corner, vertex1);
			
			/* Wrap the angle difference into [0, PI] */
			double thetaB = Math.abs(theta1 - theta0);
			// Takes the shorter way round, so turning from just below 2pi to just above 0 counts
			// as a small turn.
			if(thetaB > Math.PI) {thetaB = 2*Math.PI - thetaB;}
			
			/* Bound the deviation */
			return thetaB < MITRE_LIMIT;
		}
		
		return false;
	}
	
	private Path2D.Double getEdgeClippingPath(Path path, int edgeStartIndex, double width)
	{
		/* Extract the two endpoints from the path */
		Point3d vertex0 = path.getVertex(edgeStartIndex);
		Point3d vertex1 = path.getVertex(edgeStartIndex+1);
		double x0 = vertex0.getX();
		double y0 = vertex0.getY();
		double x1 = vertex1.getX();
		double y1 = vertex1.getY();
		
		/* Compute the corner modification vectors */
		Point2D.Double startMitre = getRightMitrePoint(path, edgeStartIndex, width, false);
		Point2D.Double endMitre = getRightMitrePoint(path, edgeStartIndex + 1, width, true);
		
		/* Create a path that describes the desired clipping area */
		Path2D.Double clipPath = new Path2D.Double();
		// Vertices go start-right, end-right, end-left, start-left, so the quad does not
		// self-intersect.
		clipPath.moveTo(x0 + startMitre.x, y0 + startMitre.y);
		clipPath.lineTo(x1 + endMitre.x, y1 + endMitre.y);
		clipPath.lineTo(x1 - endMitre.x, y1 - endMitre.y);
		clipPath.lineTo(x0 - startMitre.x, y0 - startMitre.y);
		clipPath.closePath();
		
		return clipPath;
	}
	
	private Path getEdgeClippingPath3D(Path path, int edgeStartIndex, double width)
	{
		/* Extract the two endpoints from the path */
		Point3d vertex0 = path.getVertex(edgeStartIndex);
		Point3d vertex1 = path.getVertex(edgeStartIndex+1);
		
		/* Compute the corner modification vectors */
		Vector3d startMitre = getRightMitreVector(path, edgeStartIndex, width, false);
		Vector3d endMitre = getRightMitreVector(path, edgeStartIndex + 1, width, true);
		
		/* Create a path that describes the desired clipping area */
		List<Point3d> pathPoints = new ArrayList<Point3d>();
		Point3d point = new Point3d();
		// The mitre has z=0, so the quad corners keep each vertex's own depth.
		point.add(vertex0, startMitre);
		pathPoints.add(point);
		point = new Point3d();
		point.add(vertex1, endMitre);
		pathPoints.add(point);
		point = new Point3d();
		point.sub(vertex1, endMitre);
		pathPoints.add(point);
		point = new Point3d();
		point.sub(vertex0, startMitre);
		pathPoints.add(point);
		Path result = new Path(pathPoints);
		// Vertex indices 0 to 3 name this quad's own points.
		result.setVertexIndices(0, 1, 2, 3);
		
		return result;
	}
	
	private SketchAsset getLineImage(float scale, float alpha)
	{
		// The cache key holds the scaled values, so calls that differ only before scaling still
		// share one entry.
		scale *= BASE_SCALE;
		alpha *= BASE_ALPHA;
		
		Pair<Float, Float> key = new Pair<Float, Float>(scale, alpha);
		SketchAsset lineAsset = _assetCache.get(key);
		if(lineAsset == null)
		{
			lineAsset = new SketchAsset("line", _lineImage, scale, alpha);
			_assetCache.put(key, lineAsset);
		}
		
		return lineAsset;
	}
	
	private static float BASE_SCALE = 0.6f;
	private static float BASE_ALPHA = 0.8f;
	
	private static final ScanConverter SCAN_CONVERTER = new ScanConverter();
}
