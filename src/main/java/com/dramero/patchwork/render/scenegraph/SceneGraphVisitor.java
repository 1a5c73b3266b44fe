/*
 * Callback SceneGraphNode.accept calls on each node, parents before children.
 */
package com.dramero.patchwork.render.scenegraph;

public interface SceneGraphVisitor {
  void visit(SceneGraphNode node);
}
