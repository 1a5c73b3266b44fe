/*
 * Optional features; SHADOWS makes SCPolygon keep each light's colors separate.
 */
package com.dramero.patchwork.render.scanconverter;

public enum SCFeature {
	SHADOWS,
	TEXTURE_MAPPING
}
