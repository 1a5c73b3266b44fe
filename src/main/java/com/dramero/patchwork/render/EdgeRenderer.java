/*
 * Draws a list of paths, a single path, or a path's vertices onto a Graphics2D in a given line
 * style.
 */
package com.dramero.patchwork.render;

import com.dramero.patchwork.render.mesh.Path;

import java.awt.Graphics2D;
import java.util.List;

public interface EdgeRenderer {
    void drawPaths(Graphics2D graphics, List<Path> paths, LineStyle style);

    void drawPath(Graphics2D graphics, Path path, LineStyle style);

    void drawPathVertices(Graphics2D graphics, Path path, LineStyle style);
}
