/*
 * Rendering quality levels: NICEST enables shadows, while FASTEST skips fill filters except for
 * billboard fills.
 */
package com.dramero.patchwork.render;

public enum RenderQuality {
	NICEST, MODERATE, FASTEST
}
