/*
 * Names the spaces a vertex set can be in; projectMeshes records camera-space vertices under
 * CAMERA.
 */
package com.dramero.patchwork.render.scenegraph;

public enum CoordinateSystem
  {
    WORLD,
    CAMERA,
    DISPLAY
  }
