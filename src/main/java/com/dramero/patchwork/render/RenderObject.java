/*
 * Renders one mesh into a single composite deep image. The constructor processes the mesh's edges
 * and splits the mesh into render shapes: one per polygon group at NICEST quality, otherwise one
 * for the whole mesh. It then caches the union of the shapes' bounds. draw renders each shape,
 * composes the results into an image padded by EDGE_MARGIN, and optionally draws crease and
 * internal silhouette edges on top. The mesh's polygon group identifiers are rewritten along the
 * way.
 */
package com.dramero.patchwork.render;

import com.dramero.patchwork.render.control.EdgeAppearance;
import com.dramero.patchwork.render.control.FillAppearance;
import com.dramero.patchwork.render.mesh.Edge;
import com.dramero.patchwork.render.mesh.MeshUtils;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.scenegraph.PointLight;
import com.dramero.patchwork.util.Filter;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class RenderObject {
    public RenderObject(PolyMesh3D mesh, FillAppearance fillAppearance, EdgeAppearance edgeAppearance,
            RenderQuality quality) throws IOException {
        identifier = mesh.getIdentifier();
        // Create edge processor:
        edgeProcessor = new EdgeProcessor();
        // Edges are processed before any shape is built because every shape receives this
        // processor.
        edgeProcessor.processEdges(Collections.singleton(mesh));
        // Record the quality:
        this.quality = quality;
        // Record edge appearance:
        this.edgeAppearance = (edgeAppearance == null ? EdgeAppearance.DEFAULT_INSTANCE : edgeAppearance);
        // Cache a set of render shapes:
        shapes = new ArrayList<RenderShape>();
        if (quality == RenderQuality.NICEST) {
            double splitAngle = this.edgeAppearance.getSplitAngle();
            // The filter accepts only edges with a polygon on both sides and a crease angle no
            // greater than the split angle. Boundary edges and sharper creases are rejected.
            Filter<Edge> splitFilter = new Filter<Edge>() {
                @Override
                public boolean accept(Edge edge) {
                    return ((edge.getPoly0To1() != null) && (edge.getPoly1To0() != null))
                            && (edge.getCreaseAngle() <= splitAngle);
                }
            };
            // Prefixes each group identifier with the mesh's identifier.
            String idPrefix = mesh.getIdentifier() + ";";
            MeshUtils.markPolygonGroups(mesh, splitFilter, idPrefix);
            for (String groupId : mesh.getPolygonGroupIdentifiers()) {
                RenderShape shape = new RenderShape(mesh, groupId, edgeProcessor, fillAppearance, edgeAppearance);
                shapes.add(shape);
            }
        } else {
            // Gives every polygon the object's identifier, so a single shape covers the whole
            // mesh.
            mesh.setPolygonGroupdentifier(getIdentifier()); // Merge all polygon groups
            RenderShape shape = new RenderShape(mesh, getIdentifier(), edgeProcessor, fillAppearance, edgeAppearance);
            shapes.add(shape);
        }
        // Determine encompassing bounding rectangle from cached shapes:
        Rectangle2D combinedRect = null;
        for (RenderShape shape : shapes) {
            Rectangle shapeRect = shape.getBounds();
            // The first shape seeds the union. With no shapes, the bounds fall back to an empty
            // rectangle at the origin.
            if (combinedRect == null) combinedRect = shapeRect.getBounds2D();
            else combinedRect = combinedRect.createUnion(shapeRect);
        }
        // getBounds rounds the union outward to the smallest enclosing integer rectangle.
        bounds = (combinedRect == null ? new Rectangle(0, 0, 0, 0) : combinedRect.getBounds());
    }

    public String getIdentifier() {
        return identifier;
    }

    public Collection<DeepImage> draw(Collection<PointLight> lights, boolean drawFill, boolean drawEdges)
            throws IOException {
        // Pad extra space on bounds for possible mesh edge roll-off:
        Rectangle inflatedBounds =
            new Rectangle(bounds.x - EDGE_MARGIN, bounds.y - EDGE_MARGIN, bounds.width + (2 * EDGE_MARGIN),
                    bounds.height + (2 * EDGE_MARGIN));
        // With bounds (10,10,100,50) and a margin of 5, the composite covers (5,5,110,60).
        WritableDeepImage composite = new WritableDeepImage(inflatedBounds);
        // Compose individual groups:
        List<DeepImage> shapeImages = new ArrayList<DeepImage>();
        for (RenderShape shape : shapes) {
            // With fill off, shapes render at FASTEST with the third argument true; with fill on,
            // they render at the object's own quality.
            DeepImage shapeImage = shape.draw(lights, (drawFill ? quality : RenderQuality.FASTEST), !drawFill);
            // Shapes that return null are left out of the composition.
            if (shapeImage != null) shapeImages.add(shapeImage);
        }
        composite.setName(getIdentifier());
        WritableDeepImage.composeImages(shapeImages, composite);
        // Optionally write composited image for debugging:
        if (RENDER_IMAGE_LOGGER.isDebugEnabled()) {
            writeDebugImage(getIdentifier() + "_RENDER", composite.getImage());
        }
        // Edges are drawn after compositing so they sit on top of the fills.
        if (drawEdges) {
            SketchEdgeRenderer edgeRenderer = SketchEdgeRenderer.getDefaultInstance();
            double creaseAngle = edgeAppearance.getDrawAngle();
            // Creases are selected with the draw angle, which is separate from the split angle
            // used to group polygons in the constructor.
            edgeRenderer.drawPaths(composite, edgeProcessor.getCreasePaths(creaseAngle),
                    edgeAppearance.getStyle(EdgeAppearance.EdgeType.CREASE));
            edgeRenderer.drawPaths(composite, edgeProcessor.getInternalSilhouettePaths(),
                    edgeAppearance.getStyle(EdgeAppearance.EdgeType.BOUNDARY));
        }
        // Always returns a one-element collection.
        return Collections.singleton(composite);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + identifier + "]";
    }

    /**
     * A failed write is only logged, so debug output never stops a render.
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

    private final String identifier;
    private final Rectangle bounds;
    private final List<RenderShape> shapes;
    private final EdgeProcessor edgeProcessor;
    private final EdgeAppearance edgeAppearance;
    private final RenderQuality quality;

    private static final Logger LOGGER = Logger.getLogger(RenderObject.class);
    /**
     * A separate logger with a "|render" suffix, so image dumps can be switched on independently
     * of the class logger.
     */
    private static final Logger RENDER_IMAGE_LOGGER =
        Logger.getLogger(RenderObject.class.getCanonicalName() + "|render");
    /**
     * Number of pixels added on every side of the bounds before compositing.
     */
    private static final int EDGE_MARGIN = 5;
}
