/*
 * Each constant supplies an ImageFilter through its own getInstance. SPLOTCH and SKETCH return the
 * default instances from Splotcher and SketchFiller, and yield null when loading them throws
 * IOException. SOLID_FILL and ALPHA_MASK build a new filter on each call; these read hex strings
 * from the given Properties, change the input image in place and return it.
 */
package com.dramero.patchwork.render.control;

import com.dramero.patchwork.generate.GameConfig;
import com.dramero.patchwork.sketch.SketchFiller;
import com.dramero.patchwork.sketch.Splotcher;
import com.dramero.patchwork.util.ColorComponent;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.image.ImageFilter;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Properties;

/**
 * Canonical instances of frequently used image filters.
 */
public enum KnownImageFilter
{
/**
 * Object filtered to look splotchy.
 */
SPLOTCH("Splotch Effect")
{
	@Override
	public ImageFilter getInstance()
	{
		try
		{
			return Splotcher.getDefaultInstance();
		}
		catch(IOException e)
		{
			// A null result is the only sign that the default instance could not be loaded.
			return null;
		}
	}
},
/**
 * Sketchy-looking filled object.
 */
SKETCH("Sketch Effect")
{
	@Override
	public ImageFilter getInstance()
	{
		try
		{
			return SketchFiller.getDefaultInstance();
		}
		catch(IOException e)
		{
			return null;
		}
	}
},
/**
 * Solid color overlay.
 */
SOLID_FILL("Solid Fill")
{
	@Override
	public ImageFilter getInstance()
	{
		return new ImageFilter()
		{
			@Override
			public BufferedImage apply(BufferedImage input, Properties properties)
			{
				// A null property set becomes an empty one, so the defaults below apply: white,
				// fully opaque.
				if(properties == null) properties = new Properties();
				int intRGB = Integer.decode(GameConfig.interpretRGBConstant(
					properties.getProperty("hexRGB", "#ffffff")));
				// Integer.decode accepts "#"-prefixed hex, so the default "#ff" gives 255 and
				// "#80" gives 128.
				int alpha = Integer.decode(properties.getProperty("hexAlpha", "#ff"));
				int intARGB = ColorUtils.setComponent(intRGB, ColorComponent.ALPHA, alpha);
				// The fill writes into the input image itself, and that same object is returned.
				ImageUtils.fill(input, ColorUtils.toColor(intARGB));
				return input;
			}
		};
	}
},
/**
 * Alpha masking effect (intensity mapped to alpha).
 */
ALPHA_MASK("Apha Mask")
{
	@Override
	public ImageFilter getInstance()
	{
		return new ImageFilter()
		{
			@Override
			public BufferedImage apply(BufferedImage input, Properties properties)
			{
				if(properties == null) properties = new Properties();
				// These keys are read exactly as spelled here, and by default the minimum is 255
				// and the maximum is 0.
				int minIntensity = Integer.decode(properties.getProperty("hexMinIntesity", "#ff"));
				int maxIntensity = Integer.decode(properties.getProperty("hexMaxIntesity", "#00"));
				ImageUtils.intensityToAlpha(input, minIntensity, maxIntensity);
				return input;
			}
		};
	}
};

private final String displayName;

/**
 * Returns the corresponding image filter object.
 * 
 * @return
 * 	image filter instance
 */
public abstract ImageFilter getInstance();

@Override
public String toString()
{
	// Printing shows the display name rather than the constant name, so SOLID_FILL prints as
	// "Solid Fill".
	return displayName;
}

KnownImageFilter(String displayName)
{
	this.displayName = displayName;
}
}
