package com.dramero.patchwork.render;

import com.dramero.patchwork.render.control.EdgeAppearance;
import com.dramero.patchwork.render.control.FillAppearance;
import com.dramero.patchwork.render.mesh.Edge;
import com.dramero.patchwork.render.mesh.Path;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.mesh.Polygon3D;
import com.dramero.patchwork.render.scanconverter.SCFeature;
import com.dramero.patchwork.render.scanconverter.ScanConverter;
import com.dramero.patchwork.render.scenegraph.CoordinateSystem;
import com.dramero.patchwork.render.scenegraph.PointLight;
import com.dramero.patchwork.util.Collection.CompoundIterable;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.VectorUtils;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

/** Represents a 2D shape that is passed to the rendering stage.  It holds a reference to the
 * 3D mesh as well as associated edge data.
 * 
 */
public class RenderShape {
	/** Creates a new RenderShape representing the given mesh.  The edge processing data
	 * must refer to this mesh.
	 * @param mesh
	 * @param identifier The tag to use to identify this mesh.
	 * @param edgeProcessor The contour data for this mesh.  If null, edge information will be
	 * 	computed from the mesh alone.
	 * @param fillAppearance
	 * @param edgeAppearance
	 * @throws IOException
	 */
	public RenderShape(PolyMesh3D mesh, String identifier, EdgeProcessor edgeProcessor, FillAppearance fillAppearance, EdgeAppearance edgeAppearance) throws IOException {
		// The mesh and identifier are required; every filter below matches polygons and edges by
		// this identifier.
		assert mesh != null;
		assert identifier != null;
		_identifier = identifier;
		_mesh = mesh;
		// Without supplied contour data, edges are computed from this mesh alone, so contours
		// shared with other meshes are not taken into account.
		if (edgeProcessor == null) {
			_edgeProcessor = new EdgeProcessor();
			_edgeProcessor.processEdges(Collections.singleton(mesh));
		} else
			_edgeProcessor = edgeProcessor;
		_fillAppearance = fillAppearance == null ? FillAppearance.DEFAULT_INSTANCE : fillAppearance;
		_edgeAppearance = edgeAppearance == null ? EdgeAppearance.DEFAULT_INSTANCE : edgeAppearance;
		
		_internalBoundaryPaths2D = new ArrayList<Path2D.Double>();
		_externalBoundaryPaths2D = new ArrayList<Path2D.Double>();
		_degeneratePaths = new ArrayList<Path>();
		// Must run after _edgeProcessor and the path lists are set, because getBoundaryPaths reads
		// the edge data and fills those lists; _bounds is derived from its external paths.
		getBoundaryPaths(new TotalBoundarySegmentFilter(_identifier), _internalBoundaryPaths2D, _externalBoundaryPaths2D);
		_bounds = getBounds(_externalBoundaryPaths2D);
	}
	
	/** Reports whether this RenderShape can be drawn to the screen.
	 * @return True if this RenderShape can be drawn, false otherwise.
	 */
	public boolean isDrawable() {
		// A shape with no external boundary paths gets a 0x0 rectangle and is never drawn.
		return _fillAppearance.isRendered() && _bounds.width > 0 && _bounds.height > 0;
	}
	
	/** Rasterizes the shape and returns the resulting image.
	 * 
	 * @param lights The lights to use for scan conversion.
	 * @param quality The quality at which to render the fill.
	 * @param forceErase Set to erase the fill regardless of shape appearance.
	 * @return A new DeepImage containing the rasterized shape.
	 */
	public DeepImage draw(Collection<PointLight> lights, RenderQuality quality, boolean forceErase) {
		// Callers must handle null for shapes that are hidden or have empty bounds.
		if (!isDrawable())
			return null;
		final boolean erase = forceErase || _fillAppearance.isErase();
		final boolean billboard = _fillAppearance.isBillboard();
		// The buffer covers only the shape's bounds, and setOffset places it at _bounds' location
		// in the full image.
		WritableDeepImage scanConverted = new WritableDeepImage(_bounds.width, _bounds.height);
		Filter<Polygon3D> polyFilter = new Filter<Polygon3D>() {
			@Override
			public boolean accept(Polygon3D poly) {
				return _identifier.equals(poly.getGroupIdentifier());
			}
		};
		scanConverted.setOffset(_bounds.getLocation());
		Set<SCFeature> features = EnumSet.noneOf(SCFeature.class);
		if (quality == RenderQuality.NICEST)
			features.add(SCFeature.SHADOWS);
		ScanConverter.getDefaultInstance().scanConvert(Collections.singleton(_mesh), features, lights, polyFilter, scanConverted);
		scanConverted.setName(getIdentifier());
		// fillExterior is called with a BORDER of 10, and the interior is later drawn back at
		// -BORDER, so this result appears to carry a 10-pixel margin on each side.
		BufferedImage interior = ImageUtils.fillExterior(scanConverted.getImage(), ColorUtils.CLEAR_COLOR, 0, BORDER);
		// Fill filters are skipped at FASTEST unless the fill is a billboard, which always gets
		// them.
		if (billboard || quality != RenderQuality.FASTEST)
			interior = _fillAppearance.applyFilters(interior, _bounds.getLocation());
		// This replaces the scan-converted pixels with the boundary mask composited with the
		// interior, and for erase it sets the hole map from that mask.
		applyAlphaMask(interior, scanConverted, erase, billboard);
		if (SCAN_CONVERTED_LOGGER.isDebugEnabled()) {
			writeDebugImage(getIdentifier() + "_SC", scanConverted.getImage());
			writeDebugImage(getIdentifier() + "_SCD", scanConverted.createDepthImage());
		}
		// When erasing, the colour is cleared after the hole map was taken from the mask, so only
		// the hole information remains.
		if (erase) {
			Graphics2D graphics = scanConverted.getImage().createGraphics();
			graphics.setComposite(AlphaComposite.Clear);
			graphics.fillRect(0, 0, scanConverted.getWidth(), scanConverted.getHeight());
			graphics.dispose();
		}
		return scanConverted;
	}
	
	/** Rasterizes the edges (silhoutte and crease) of the shape.
	 * @return A DeepImage of the edges.
	 * @throws IOException
	 */
	public DeepImage drawEdges() throws IOException {
		// The edge image is larger by BORDER on every side so that strokes at the bounds are not
		// clipped; the offset shifts it back to match.
		WritableDeepImage result = new WritableDeepImage(_bounds.width + BORDER * 2, _bounds.height + BORDER * 2);
		result.setOffset(new Point(_bounds.x - BORDER, _bounds.y - BORDER));
		SketchEdgeRenderer edgeRenderer = SketchEdgeRenderer.getDefaultInstance();
		List<Path> silhouettePaths = new ArrayList<Path>(_edgeProcessor.getPaths(new VisibleBoundarySegmentFilter(_identifier)));
		EdgeProcessor.EdgeSegmentFilter creaseFilter = new EdgeProcessor.EdgeSegmentFilter() {
			@Override
			public boolean accept(Edge edge, Point3d segmentVertex0, Point3d segmentVertex1, Collection<Polygon3D> frontGroups, Collection<Polygon3D> backGroups) {
				// A crease is drawn only when both polygons on the edge belong to this shape, the
				// angle exceeds the draw angle, and nothing is in front.
				if (!_identifier.equals(edge.getPoly1To0GroupId()) || !_identifier.equals(edge.getPoly0To1GroupId()))
					return false;
				return edge.getCreaseAngle() > _edgeAppearance.getDrawAngle() && frontGroups.size() == 0;
			}
		};
		List<Path> creasePaths = new ArrayList<Path>(_edgeProcessor.getPaths(creaseFilter));
		// Creases are drawn first so that boundary strokes end up on top.
		edgeRenderer.drawPaths(result, creasePaths, _edgeAppearance.getStyle(EdgeAppearance.EdgeType.CREASE));
		edgeRenderer.drawPaths(result, silhouettePaths, _edgeAppearance.getStyle(EdgeAppearance.EdgeType.BOUNDARY));
		return result;
	}
	
	/** Draws a rectangle in the given color representing the shape's bounds.
	 * 
	 * @param destination The image on which to draw.
	 * @param color The color to use. 
	 */
	public void drawBounds(BufferedImage destination, Color color) {
		Rectangle bounds = getBounds();
		Graphics2D graphics = destination.createGraphics();
		graphics.setColor(color);
		// drawRect covers width+1 by height+1 pixels, so the outline sits on the bounds' right and
		// bottom edges.
		graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
		graphics.dispose();
	}
	
	/** Draws the intersection of this shape's bounds with another shape's bounds.
	 * 
	 * @param destination The image on which to draw.
	 * @param other The other shape.
	 * @param color The color to use.
	 */
	public void drawIntersection(BufferedImage destination, RenderShape other, Color color) {
		Rectangle myBounds = getBounds();
		Rectangle otherBounds = other.getBounds();
		if (myBounds.intersects(otherBounds)) {
			Rectangle intersection = myBounds.intersection(otherBounds);
			Graphics2D graphics = destination.createGraphics();
			graphics.setColor(color);
			graphics.drawRect(intersection.x, intersection.y, intersection.width, intersection.height);
			graphics.dispose();
		}
	}
	
	/** Draws the external boundary paths for this shape.
	 * 
	 * @param destination The image on which to draw.
	 * @param externalColor The color to use for external (non-negative) paths.
	 * @param internalColor Unused.
	 */
	public void drawBoundaryPaths(BufferedImage destination, Color externalColor, Color internalColor) {
		Graphics2D graphics = destination.createGraphics();
		graphics.setColor(externalColor);
		for(Path2D.Double path : _externalBoundaryPaths2D)
			graphics.draw(path);
		graphics.dispose();
	}
	
	/** Draw paths that are degenerate (open or with fewer than four vertices) along with their vertices.
	 * 
	 * @param destination
	 * @param edgeRenderer
	 * @param style
	 */
	public void drawDegeneratePaths(BufferedImage destination, EdgeRenderer edgeRenderer, LineStyle style) {
		Graphics2D graphics = destination.createGraphics();
		for (Path path : _degeneratePaths) {
			edgeRenderer.drawPath(graphics, path, style);
			edgeRenderer.drawPathVertices(graphics, path, style);
		}
		graphics.dispose();
	}
	
	/** Retrieves the bounds of this shape.
	 * @return A Rectangle representing the smallest axis-aligned bounding
	 * 	box for this shape.
	 */
	public Rectangle getBounds() {
		return _bounds;
	}
	
	public Collection<Path> getDegeneratePaths() {
		return Collections.unmodifiableCollection(_degeneratePaths);
	}
		
	public String getIdentifier() {
		return _identifier;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + _identifier + "]";
	}
	
	@Override
	public int hashCode() {
		// Hashing uses only the identifier; equals is not overridden, so equal identifiers do not
		// make two shapes equal.
		return _identifier.hashCode();
	}
	
	private BufferedImage applyAlphaMask(BufferedImage interior, WritableDeepImage destination, boolean erase, boolean billboard) {
		BufferedImage destImage = destination.getImage();
		Graphics2D graphics = destImage.createGraphics();
		graphics.setComposite(AlphaComposite.Clear);
		// The target is cleared so that only the mask drawn below stays in the image.
		graphics.fillRect(0, 0, destImage.getWidth(), destImage.getHeight());	// clear target
		graphics.setComposite(AlphaComposite.SrcOver);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		// The paths are in image coordinates, so translating by -bounds moves them into this
		// buffer, which starts at the bounds' origin.
		graphics.translate(-_bounds.x, -_bounds.y);		// path's coordinates will be relative to _bounds
		graphics.setColor(Color.WHITE);

		/* Draw the outside of the shape */
		for (Path2D.Double path : _externalBoundaryPaths2D)
			graphics.fill(path);
		
		/* Cut out any holes */
		graphics.setColor(ColorUtils.CLEAR_COLOR);
		// Src with a clear colour writes transparent pixels, where SrcOver would leave the white
		// unchanged.
		graphics.setComposite(AlphaComposite.Src);
		for (Path2D.Double path : _internalBoundaryPaths2D)
			graphics.fill(path);
		
		if (SCAN_CONVERTED_LOGGER.isDebugEnabled())
			writeDebugImage(getIdentifier() + "_MASK", destImage);
		
		if (erase) {
			destination.setHoleMapFromImage(true);
			if (SCAN_CONVERTED_LOGGER.isDebugEnabled())
				writeDebugImage(getIdentifier() + "_HOLE", destination.getHoleMap().createHoleImage());			
		} else {
			// Undoes the translation; the interior carries a BORDER margin, so it is drawn at
			// -BORDER to line up.
			graphics.translate(_bounds.x, _bounds.y);
			// SrcAtop keeps the interior within the white mask; billboards use Src and replace the
			// mask pixels where the interior is drawn.
			graphics.setComposite(billboard ? AlphaComposite.Src : AlphaComposite.SrcAtop);
			graphics.drawImage(interior, -BORDER, -BORDER, null);
			graphics.dispose();
		}
		return destImage;
	}
	
	/* Retrieves the paths bounding this shape using the current EP data.
	 * 
	 * The internal paths are those that appear within another path (as the result of
	 * culling), and are therefore more likely to represent a true hole.  The external
	 * paths are paths that are clearly not holes.
	 * 
	 */
	private void getBoundaryPaths(EdgeProcessor.EdgeSegmentFilter filter, List<Path2D.Double> internalPaths, List<Path2D.Double> externalPaths) {
		internalPaths.clear();
		externalPaths.clear();
		_degeneratePaths.clear();
		List<Path> silhouettePaths = new ArrayList<Path>(_edgeProcessor.getPaths(filter));
		if (silhouettePaths.size() == 0)
			LOGGER.warn("No silhouette paths for \"" + _identifier + "\"");
		for (Path path : silhouettePaths) {
			// Paths need four vertices, the last of which must match the start vertex.
			if (!path.isLoop() || path.getVertexCount() < 4) {
				LOGGER.warn("Degenerate path for \"" + _identifier + "\": " + path);
				_degeneratePaths.add(path);
			}
		}
		LinkedList<Path2D.Double> allPaths2D = (LinkedList<Path2D.Double>)toPaths2D(silhouettePaths, new LinkedList<Path2D.Double>());
		// A path counts as internal if its current point lies inside any path still to be
		// processed or any path already marked external, so the order of the input affects the
		// result.
		while(!allPaths2D.isEmpty()) {
			Path2D.Double path = allPaths2D.removeFirst();
			boolean internal = false;
			for (Path2D.Double otherPath : new CompoundIterable<Path2D.Double>(allPaths2D, externalPaths)) {
				// Only one point is tested (the path's current point), not the whole path.
				if (otherPath.contains(path.getCurrentPoint())) {
					internal = true;
					break;
				}
			}
			if (internal)
				internalPaths.add(path);
			else
				externalPaths.add(path);
		}
		LOGGER.debug("Shape \"" + _identifier + "\" has " + externalPaths.size() + " external and " + internalPaths.size() + " internal boundary paths.");
	}
	
	private Collection<Path2D.Double> toPaths2D(Collection<Path> paths, Collection<Path2D.Double> result) {
		result.clear();
		for (Path path : paths)
			result.add(path.toPath2D());
		return result;
	}
		
	private Rectangle getBounds(List<Path2D.Double> paths) {
		Rectangle2D totalBounds = null;
		for (Path2D.Double path : paths) {
			// The union of the integer bounds of every path, e.g. (0,0,10,10) and (5,5,10,10) give
			// (0,0,15,15).
			if (totalBounds == null)
				totalBounds = path.getBounds();
			else
				totalBounds = totalBounds.createUnion(path.getBounds());
		}
		// If the list is empty then create an empty rectangle.
		if (totalBounds == null)
			return new Rectangle(0, 0, 0, 0);
		return totalBounds.getBounds();
	}
	
	/** Writes a debugging image for this shape to the temporary directory.
	 * 
	 * @param imageName
	 * @param image
	 */
	private void writeDebugImage(String imageName, BufferedImage image) {
		try {
			RenderResourceIO.getInstance().writeTemporaryImage(image, imageName);
		} catch (FileNotFoundException e) {
			LOGGER.warn("Failed to write debug image: " + imageName, e);
		} catch (IOException e) {
			LOGGER.warn("Failed to write debug image: " + imageName, e);
		}
	}
	
	private final EdgeProcessor _edgeProcessor;
	private final List<Path2D.Double> _internalBoundaryPaths2D;
	private final List<Path2D.Double> _externalBoundaryPaths2D;
	private final List<Path> _degeneratePaths;
	private final PolyMesh3D _mesh;
	private final Rectangle _bounds;
	private final FillAppearance _fillAppearance;
	private final EdgeAppearance _edgeAppearance;
	private final String _identifier;
	
	private static final Logger LOGGER = Logger.getLogger(RenderShape.class);
	private static final Logger SCAN_CONVERTED_LOGGER = Logger.getLogger(RenderShape.class.getCanonicalName() + "|scanConverted");
	private static final int BORDER = 10;
	
	/**
	 * Accepts boundary segments of this group that nothing from the group covers in front or
	 * behind, giving the shape's full outline, hidden parts included.
	 */
	private static class TotalBoundarySegmentFilter implements EdgeProcessor.EdgeSegmentFilter {
		TotalBoundarySegmentFilter(String groupId) {
			_groupId = groupId;
		}
		
		@Override
		public boolean accept(Edge edge, Point3d segmentVertex0, Point3d segmentVertex1, Collection<Polygon3D> frontPolys, Collection<Polygon3D> backPolys) {
			// Edge must be on a boundary and attached to a poly in this group
			if (!edge.isGroupBoundaryEdge())
				return false;
			if (!_groupId.equals(edge.getPoly1To0GroupId()) && !_groupId.equals(edge.getPoly0To1GroupId()))
				return false;
			// No poly in front or in back may belong to this group.
			for (Polygon3D polygon : new CompoundIterable<Polygon3D>(frontPolys, backPolys))
				if (_groupId.equals(polygon.getGroupIdentifier()))
					return false;
			return true;
		}
		
		private final String _groupId;
	}
	
	/**
	 * Accepts only unoccluded boundary segments, either on this group's own edge with no group
	 * polygon behind, or on another edge where the nearest polygon behind belongs to this group.
	 */
	private static class VisibleBoundarySegmentFilter implements EdgeProcessor.EdgeSegmentFilter {
		public VisibleBoundarySegmentFilter(String groupId) {
			_groupId = groupId;
		}
		
		@Override
		public boolean accept(Edge edge, Point3d segmentVertex0, Point3d segmentVertex1, Collection<Polygon3D> frontPolys, Collection<Polygon3D> backPolys) {
			if (!edge.isGroupBoundaryEdge() || !frontPolys.isEmpty())
				return false;
			boolean backPolysContainsGroup = false;
			for (Polygon3D p : backPolys)
				if (_groupId.equals(p.getGroupIdentifier())) {
					backPolysContainsGroup = true;
					break;
				}
			if (_groupId.equals(edge.getPoly1To0GroupId()) || _groupId.equals(edge.getPoly0To1GroupId())) {
				return !backPolysContainsGroup;
			}
			if (backPolysContainsGroup) {
				if (backPolys.size() == 1)
					return true;
				// Polygons behind are sorted by the depth where the eye ray through the segment
				// midpoint meets each polygon's plane, nearest first.
				Point3d midpoint = VectorUtils.midPoint(segmentVertex0, segmentVertex1);
				List<Polygon3D> backPolyList = new ArrayList<Polygon3D>(backPolys);
				Collections.sort(backPolyList, new LocalDepthComparator(midpoint));
				if (_groupId.equals(backPolyList.get(0).getGroupIdentifier()))
					return true;
			}
			return false;
		}
		
		private final String _groupId;
	}
	
	/* Class for sorting polygons based on their depth at a given location.
	 */
	private static class LocalDepthComparator implements Comparator<Polygon3D> {
		public LocalDepthComparator(Point3d location) {
			_location = location;
		}
		
		@Override
		public int compare(Polygon3D poly1, Polygon3D poly2) {
			Point3d poly1Point = poly1.getVertex(0, CoordinateSystem.CAMERA);
			Point3d poly2Point = poly2.getVertex(0, CoordinateSystem.CAMERA);
			double p1Dist = VectorUtils.parametricLinePlaneIntersection(EYE_POINT, _location, poly1Point, poly1.getNormal());
			double p2Dist = VectorUtils.parametricLinePlaneIntersection(EYE_POINT, _location, poly2Point, poly2.getNormal());
			return Double.compare(p1Dist, p2Dist);
		}
		
		private final Point3d _location;
		private static final Point3d EYE_POINT = new Point3d(0, 0, 0);
	}
}
