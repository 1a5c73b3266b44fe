package com.dramero.patchwork.util.image;

import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * An image operation configured by properties.
 */
public interface ImageFilter {
	/**
	 * Applies the filter.
	 * 
	 * @param input The image to filter; implementations may modify it and return it.
	 * @param properties The filter settings; may be null, in which case defaults are used.
	 * @return The filtered image.
	 */
	BufferedImage apply(BufferedImage input, Properties properties);
}
