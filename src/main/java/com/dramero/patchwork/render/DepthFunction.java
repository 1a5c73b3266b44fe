/*
 * Gives a depth value for an integer pixel position.
 */
package com.dramero.patchwork.render;

public interface DepthFunction {
    double getDepth(int x, int y);
}
