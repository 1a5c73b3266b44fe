/*
 * The four channels of an ARGB color; RGB_ONLY leaves out ALPHA.
 */
package com.dramero.patchwork.util;

import java.util.EnumSet;
import java.util.Set;

/**
 * RGB-A color components set
 */
public enum ColorComponent
{
	RED,
	GREEN,
	BLUE,
	ALPHA;
	
	public static final Set<ColorComponent> RGB_ONLY = EnumSet.of(RED, GREEN, BLUE);
}
