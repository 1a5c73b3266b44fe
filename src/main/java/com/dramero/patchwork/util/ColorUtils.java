package com.dramero.patchwork.util;

import java.awt.Color;
import java.util.Map;

import javax.vecmath.Color3f;

/**
 * Color-related utils are housed here
 */
public class ColorUtils
{
	/**
	 * Answer a color object representing the input whole intARGB value. 
	 */
	public static Color toColor(int intargb)
	{
		// Unsigned shift keeps alpha in 0..255 when the top bit is set.
		return new Color((intargb & 0xFF0000) >> 16,
					     (intargb & 0xFF00) >> 8,
					     (intargb & 0xFF),
					     (intargb >>> 24));
	}
	
	// constant answering a transparent color instance
	public static final Color CLEAR_COLOR = new Color(0, 0, 0, 0);
	
	/**
	 * Decode the input hex string to a color; alpha is taken from the bits above the RGB components.
	 */
	public static Color decodeHexString(String hextring)
	{
		// Parsed as a long so values like 0xFF000000 fit; without an alpha byte the colour comes
		// out fully transparent.
		long longargb = Long.decode(hextring);
		return new Color((int)((longargb & 0xFF0000) >> 16),
					     (int)((longargb & 0xFF00) >> 8),
					     (int)((longargb & 0xFF)),
					     (int)((longargb >>> 24)));
	}

	// Answer a new color instance with the specified color component intValues
	public static Color toColor(Map<ColorComponent, Integer> components)
	{
		// A missing component gives null, and unboxing it throws a NullPointerException.
		return new Color(
				clampComponent(components.get(ColorComponent.RED)),
				clampComponent(components.get(ColorComponent.GREEN)),
				clampComponent(components.get(ColorComponent.BLUE)),
				clampComponent(components.get(ColorComponent.ALPHA)));
	}
	/**
	 * Answer a color object representing the input 3d color object.
	 */
	public static Color toColor(Color3f icolor)
	{
		// Set alpha to max
		return new Color(
				clampComponent((int)(icolor.x * 255)),
				clampComponent((int)(icolor.y * 255)),
				clampComponent((int)(icolor.z * 255)),
				255);
	}
	public static Color newColor(int red, int green, int blue, int alpha)
	{
		red = clampComponent(red);
		green = clampComponent(green);
		blue = clampComponent(blue);
		alpha = clampComponent(alpha);
		
		return new Color(red, green, blue, alpha);
	}
	
	// Answer the whole int value represented by the specified alpha, red, green and blue component values.
	public static int toIntARGB(int a, int r, int g, int b)
	{
		return (clampComponent(a) << 24) | (clampComponent(r) << 16) | (clampComponent(g) << 8) | clampComponent(b);
	}
	/**
	 * Answer the int bits associated with the specified color
	 */
	public static int toIntARGB(Color color)
	{
		return toIntARGB(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue());
	}
	// Answer the int bits associated with the specified color with alpha set 100%
	public static int toIntARGB(Color3f icolor)
	{
		return toIntARGB(
				255,
				clampComponent((int)(icolor.x * 255)),
				clampComponent((int)(icolor.y * 255)),
				clampComponent((int)(icolor.z * 255)));
	}

	// Answer the intvalue of the specified component
	public static int getComponent(Color color, ColorComponent component)
	{
		switch (component)
		{
		case ALPHA:
			return color.getAlpha();
		case RED:
			return color.getRed();
		case GREEN:
			return color.getGreen();
		case BLUE:
			return color.getBlue();
		default:
			throw new RuntimeException("Unrecognized component");
		}
	}
	// Answer the intvalue of the specified component
	public static int getComponent(int intargb, ColorComponent component)
	{
		switch (component)
		{
		case ALPHA:
			return (intargb >>> 24);
		case RED:
			return (intargb & 0xFF0000) >> 16;
		case GREEN:
			return (intargb & 0xFF00) >> 8;
		case BLUE:
			return (intargb & 0xFF);
		default:
			throw new RuntimeException("Unrecognized component");
		}
	}

	/**
	 * Set the value of a component in an intARGB value.
	 */
	public static int setComponent(int intargb, ColorComponent comp, int val)
	{
		// Mask the value to remove sign extension issues
		val = val & 0xFF;
		switch (comp)
		{
		case ALPHA:
			// Masking before shifting means an out-of-range val wraps rather than clamps: 256 sets
			// the channel to 0.
			return intargb & 0xFFFFFF | (val << 24);
		case RED:
			return intargb & ~(0xFF << 16) | (val << 16);
		case GREEN:
			return intargb & ~(0xFF << 8) | (val << 8);
		case BLUE:
			return intargb & ~0xFF | val;
		default:
			throw new RuntimeException("Unrecognized component");
		}
	}
	
	/**
	 * Answer a new color with error added to the input color.
	 */
	public static Color getErrorColor(Color color, int maxError)
	{
		// Offset lies in [-maxError, maxError) and the same value is added to all three channels,
		// shifting brightness without changing hue.
		int ierr = (-maxError + (int) (Math.random() * 2 * maxError));
		return new Color(
			clampComponent(color.getRed() + ierr),
			clampComponent(color.getGreen() + ierr),
			clampComponent(color.getBlue() + ierr),
			color.getAlpha());
	}

	// Answer an intensity value derived from the input color
	public static int getIntensity(Color color)
	{
		return (color.getRed() + color.getGreen() + color.getBlue()) / 3;
	}
	public static int getIntensity(int intargb)
	{
		return (getComponent(intargb, ColorComponent.RED) + getComponent(intargb, ColorComponent.GREEN) + getComponent(intargb, ColorComponent.BLUE)) / 3;
	}
	
	// Answer a color with RGB components premultiplied by alpha.
	public static int toPremultiplied(int intargb)
	{
		float alpha = getComponent(intargb, ColorComponent.ALPHA) / 255f;
		int premultiplied = intargb;
		for (ColorComponent component : ColorComponent.RGB_ONLY)
		{
			// Truncates toward zero, so 128 at alpha 128 gives 64 (128 * 0.502 = 64.25).
			int uvalue = (int) (alpha * getComponent(intargb, component));
			premultiplied = setComponent(premultiplied, component, uvalue);
		}
		return premultiplied;
	}
	
	// Answer an intargb initially premultipied
	public static int fromPremultplied(int intargb)
	{
		// Alpha 0 gives infinity; the float-to-int cast saturates, and setComponent then masks
		// that to 0xFF per channel.
		float alpha = 255f / getComponent(intargb, ColorComponent.ALPHA);
		int preresolved = intargb;
		for (ColorComponent component : ColorComponent.RGB_ONLY)
		{
			int uvalue = (int) (alpha * getComponent(intargb, component));
			preresolved = setComponent(preresolved, component, uvalue);
		}
		return preresolved;		
	}
	
	// blending: 1f : complete mixin of second color
	// 0f : none of second color mixed in
	public static int blend(int rgba0, int rgba1, float color1Weight)
	{
		// Weights outside 0..1 are clamped, so the result never extrapolates past either input.
		color1Weight = MathUtils.clamp(color1Weight, 0f, 1f);

		int result = 0;
		for (ColorComponent component : ColorComponent.values())
		{
			// Alpha is blended as well, and results are truncated toward zero.
			int blendedComp = (int) MathUtils.interpolate(color1Weight, getComponent(rgba0, component), getComponent(rgba1, component));
			result = setComponent(result, component, blendedComp);
			assert blendedComp == getComponent(result, component);
		}
		return result;
	}
	
	/**
	 * Answer a new color interpolated between the input colors by the specified weight.
	 * 
	 * @param color0 The first color.
	 * @param color1 The second color.
	 * @param color1Weight The relative weight of color 1 in relationship to color 0, 0 == 100% color0, 1 = 100% color1 
	 */
	public static Color blend(Color color0, Color color1, float color1Weight)
	{
		return toColor(blend(toIntARGB(color0), toIntARGB(color1), color1Weight));
	}
	
	/**
	 * Answer a color component value which is guaranteed not to be beyond the bounds of the colour gamut.
	 */
	public static int clampComponent(int i)
	{
		// Clamps to the 0..255 range of an 8-bit channel.
		return MathUtils.clamp(i, 0, 255);
	}
	
	// Answer a random opaque color
	public static Color randomColor()
	{
		return new Color(
				clampComponent((int) (Math.random() * 255)),
				clampComponent((int) (Math.random() * 255)),
				clampComponent((int) (Math.random() * 255)),
				255);
	}
	// Answer a random opaque greyscale color
	public static Color randomGreyscaleColor()
	{
		int value = clampComponent((int) (Math.random() * 255));
		return new Color(value, value, value, 255);
	}
	
	// Answer true if the input colors are epsilon equal in the sRGB color space
	public static boolean epsilonEqualsColor(Color color0, Color color1, int epsilon)
	{
		// Alpha counts as well, so colours with identical RGB but different transparency can
		// differ.
		return MathUtils.epsilonEquals(color0.getAlpha(), color1.getAlpha(), epsilon) &&
			   MathUtils.epsilonEquals(color0.getRed(), color1.getRed(), epsilon) &&
			   MathUtils.epsilonEquals(color0.getGreen(), color1.getGreen(), epsilon) &&
			   MathUtils.epsilonEquals(color0.getBlue(), color1.getBlue(), epsilon);
	}
	// Answer true if the input colors are epsilon equal in the sRGB color space
	public static boolean epsilonEqualsColor(int intargb0, int intargb1, int epsilon)
	{
		for (ColorComponent component : ColorComponent.values())
		{
			if (!MathUtils.epsilonEquals(getComponent(intargb0, component), getComponent(intargb1, component), epsilon))
			{
				return false;
			}
		}
		return true;
	}
}
