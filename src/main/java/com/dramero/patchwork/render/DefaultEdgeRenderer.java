/*
 * Draws paths as straight segments between consecutive vertices in the style's color. Only the x
 * and y of each vertex are used, truncated to int, and the style's width and name are ignored.
 * Vertex markers are drawn only when the private flag is set, and nothing here sets it.
 */
package com.dramero.patchwork.render;

import com.dramero.patchwork.render.mesh.MeshUtils;
import com.dramero.patchwork.render.mesh.Path;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

public class DefaultEdgeRenderer implements EdgeRenderer {
    public void drawPaths(Graphics2D graphics, List<Path> paths, LineStyle style) {
        for (Path path : paths) {
            // Edges are drawn from path.detach(), while vertex markers use the path itself.
            drawPath(graphics, path.detach(), style);
            if (_drawPathVertices) drawPathVertices(graphics, path, style);
        }
    }

    public void drawPath(Graphics2D graphics, Path path, LineStyle style) {
        // A null style falls back to default black.
        if (style == null) style = LineStyle.DEFAULT_BLACK;
        // A path with n vertices gives n-1 edges, so zero or one vertex draws nothing.
        for (int i = 0; i < path.getVertexCount() - 1; i++) {
            drawEdge(graphics, path.getVertex(i), path.getVertex(i + 1), style.getColor());
        }
    }

    public void drawPathVertices(Graphics2D graphics, Path path, LineStyle style) {
        if (style == null) style = LineStyle.DEFAULT_BLACK;
        for (int i = 0; i < path.getVertexCount(); i++) {
            // Each marker is labeled with the vertex's index from getVertexIndex.
            MeshUtils.drawVertex(graphics, path.getVertex(i), style.getColor(), 2, "" + path.getVertexIndex(i));
        }
    }

    protected void drawEdge(Graphics2D graphics, Point3d vertex0, Point3d vertex1, Color color) {
        graphics.setColor(color);
        graphics.drawLine((int) vertex0.getX(), (int) vertex0.getY(), (int) vertex1.getX(), (int) vertex1.getY());
    }

    private boolean _drawPathVertices = false;
    private final Logger _logger = Logger.getLogger(getClass());
}
