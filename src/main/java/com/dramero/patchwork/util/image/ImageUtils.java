package com.dramero.patchwork.util.image;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.util.ColorComponent;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Static helpers for working with BufferedImages. Unless a method says it works in place, it
 * returns a new image and leaves its input unchanged.
 */
public class ImageUtils {

	// SCALING AND COPYING ===========================================================

	/**
	 * Scales the image to the given size in pixels, with bicubic interpolation.
	 */
	public static BufferedImage scale(final BufferedImage image, final int width, final int height) {
		// Always ARGB whatever the source type, so alpha survives; trimColor relies on this to
		// read one-channel images.
		final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		// Src stores the scaled pixels, alpha included, without blending them over the new image.
		g.setComposite(AlphaComposite.Src);
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return result;
	}

	/**
	 * Scales the image by the given factors; the new size is rounded to whole pixels (at least 1).
	 */
	public static BufferedImage scale(final BufferedImage image, final float scaleX, final float scaleY) {
		// e.g. 300 x 200 scaled by 0.5 gives 150 x 100; a tiny factor still gives 1 pixel, since
		// BufferedImage rejects a size of zero.
		return scale(image, Math.max(1, Math.round(image.getWidth() * scaleX)),
				Math.max(1, Math.round(image.getHeight() * scaleY)));
	}

	/**
	 * A deep copy with the same colour model and pixels.
	 */
	public static BufferedImage copy(final BufferedImage image) {
		final ColorModel colorModel = image.getColorModel();
		// A new raster from the colour model, so the copy shares no pixels with the image, even
		// when that is a subimage.
		final WritableRaster raster = colorModel.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
		image.copyData(raster);
		// The premultiplied flag is passed on, so the copied values keep their meaning.
		return new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
	}

	/**
	 * Like {@link BufferedImage#getSubimage}, sharing the pixels, but with the rectangle clipped to
	 * the image. A rectangle entirely outside the image still throws a RasterFormatException.
	 */
	public static BufferedImage safeSubimage(final BufferedImage image, final int x, final int y, final int width, final int height) {
		// e.g. (-10, 5, 50, 50) on a 30 x 30 image clips to (0, 5, 30, 25).
		final Rectangle clipped = new Rectangle(x, y, width, height).intersection(
				new Rectangle(0, 0, image.getWidth(), image.getHeight()));
		return image.getSubimage(clipped.x, clipped.y, clipped.width, clipped.height);
	}

	/**
	 * Draws the srcRect part of src, scaled into dstRect of dst.
	 */
	public static void drawImage(final BufferedImage src, final BufferedImage dst, final Rectangle srcRect, final Rectangle dstRect) {
		final Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		// This drawImage takes corner coordinates, so each rectangle is given as its two corners;
		// differing sizes scale.
		g.drawImage(src, dstRect.x, dstRect.y, dstRect.x + dstRect.width, dstRect.y + dstRect.height,
				srcRect.x, srcRect.y, srcRect.x + srcRect.width, srcRect.y + srcRect.height, null);
		g.dispose();
	}

	/**
	 * A new image margin pixels larger on each side, filled with the colour, with the original
	 * pixels copied unchanged to (margin, margin).
	 */
	public static BufferedImage addBorder(final BufferedImage image, final Color color, final int margin) {
		final BufferedImage result = new BufferedImage(image.getWidth() + 2 * margin, image.getHeight() + 2 * margin,
				BufferedImage.TYPE_INT_ARGB);
		// Filled first and then overwritten in the middle. Src keeps the image's own alpha there
		// instead of blending it over the colour.
		fill(result, color);
		final Graphics2D g = result.createGraphics();
		g.setComposite(AlphaComposite.Src);
		g.drawImage(image, margin, margin, null);
		g.dispose();
		return result;
	}

	/**
	 * Trims the border rows and columns whose pixels all lie within tolerance of the colour (per
	 * component, alpha included). At least one row and column remain.
	 */
	public static BufferedImage trimColor(final BufferedImage image, final Color color, final int tolerance) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		// Read from an ARGB copy: getRGB on a one-channel image lifts its dark greys (8 reads 50).
		final int[] pixels = scale(image, width, height).getRGB(0, 0, width, height, null, 0, width);
		// Compared as ARGB ints, so the colour's alpha counts as well.
		final int rgb = color.getRGB();
		// The loops stop at top == bottom and left == right, so one row and one column remain even
		// when every pixel matches.
		int top = 0, bottom = height - 1, left = 0, right = width - 1;
		while (top < bottom && lineMatches(pixels, top * width, 1, width, rgb, tolerance))
			++top;
		while (bottom > top && lineMatches(pixels, bottom * width, 1, width, rgb, tolerance))
			--bottom;
		// Columns are only checked between the remaining rows.
		final int rows = bottom - top + 1;
		// Step width walks down a column: index top * width + left is pixel (left, top).
		while (left < right && lineMatches(pixels, top * width + left, width, rows, rgb, tolerance))
			++left;
		while (right > left && lineMatches(pixels, top * width + right, width, rows, rgb, tolerance))
			--right;
		// getSubimage shares the input's pixels; the copy detaches the result.
		return copy(image.getSubimage(left, top, right - left + 1, rows));
	}

	// PIXEL ACCESS ===================================================================

	/**
	 * getRGB with the coordinates clamped to the image.
	 */
	public static int getRGBClamped(final BufferedImage image, final int x, final int y) {
		// Edge pixels extend outward: e.g. (-3, 5) reads (0, 5).
		return image.getRGB(MathUtils.clamp(x, 0, image.getWidth() - 1), MathUtils.clamp(y, 0, image.getHeight() - 1));
	}

	/**
	 * The ARGB value at (x, y) of the image tiled infinitely in both directions.
	 * <p>
	 * With a blendMargin, neighbouring tiles overlap by that many pixels, and in the overlap the
	 * start of a tile cross-fades from the end of the previous one, hiding the seam; the tiles
	 * then repeat every (size - blendMargin) pixels. blendMargin must be smaller than the image.
	 * With flip, every other tile is mirrored, so tile edges meet their own mirror image.
	 */
	public static int getRGBTiled(final BufferedImage image, final int x, final int y, final boolean flip, final int blendMargin) {
		// e.g. a 100-wide image with blendMargin 10 repeats every 90 pixels, and columns 0..9 mix
		// with columns 90..99. With blendMargin 0 the period is the image size and nothing is
		// blended.
		final int periodX = image.getWidth() - blendMargin;
		final int periodY = image.getHeight() - blendMargin;
		final int u = getTileCoordinate(x, periodX, flip);
		final int v = getTileCoordinate(y, periodY, flip);
		final int rgb = getRGBBlendedX(image, u, v, periodX, blendMargin);
		// Only the first blendMargin rows of a tile need the vertical cross-fade.
		if (v >= blendMargin)
			return rgb;
		// Row v + periodY, in the bottom overlap, is itself blended horizontally, so the corner
		// overlap mixes four pixels. The weight (v + 1) / (blendMargin + 1) runs from 1/11 to
		// 10/11 for a margin of 10, so neither pixel wins outright.
		return ColorUtils.blend(getRGBBlendedX(image, u, v + periodY, periodX, blendMargin), rgb,
				(v + 1f) / (blendMargin + 1));
	}

	/**
	 * The bounds of the pixels with alpha > 0. A fully transparent image gives an empty
	 * rectangle (0, 0, 0, 0).
	 */
	public static Rectangle getVisibleRegion(final BufferedImage image) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		// Minima start past the end and maxima at -1, so maxX stays -1 only when no pixel is
		// visible.
		int minX = width, minY = height, maxX = -1, maxY = -1;
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				// >>> 24 isolates alpha without sign extension.
				if (pixels[y * width + x] >>> 24 != 0) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
					// Rows are scanned in increasing order, so the latest visible row is the
					// largest.
					maxY = y;
				}
			}
		}
		if (maxX < 0)
			return new Rectangle(0, 0, 0, 0);
		// +1 because both ends are inclusive: a single visible pixel gives width 1.
		return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}

	// PIXEL OPERATIONS ===============================================================

	/**
	 * Overwrites every pixel with the colour, alpha included; works in place.
	 */
	public static void fill(final BufferedImage image, final Color color) {
		final Graphics2D g = image.createGraphics();
		// Src replaces the pixels, so a translucent or clear colour is stored as is and not
		// blended over the old contents.
		g.setComposite(AlphaComposite.Src);
		g.setColor(color);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
	}

	/**
	 * Flood-fills with the colour the exterior: the region connected to the edge of the padded
	 * image whose pixels lie within tolerance (per component, alpha included) of its top-left
	 * pixel.
	 * <p>
	 * The result is a new ARGB image, border pixels larger on each side, with the input at
	 * (border, border). With a border the padding is transparent, so the exterior is the padding
	 * plus the transparent pixels connected to it; without one, it is the region matching the
	 * input's top-left pixel. Enclosed regions are left unchanged.
	 */
	public static BufferedImage fillExterior(final BufferedImage image, final Color color, final int tolerance, final int border) {
		final int width = image.getWidth() + 2 * border;
		final int height = image.getHeight() + 2 * border;
		// A new ARGB image starts as 0, clear black, and the padding stays that way.
		final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = result.createGraphics();
		// Src copies the input's alpha exactly instead of blending it over the clear image.
		g.setComposite(AlphaComposite.Src);
		g.drawImage(image, border, border, null);
		g.dispose();

		final int[] pixels = result.getRGB(0, 0, width, height, null, 0, width);
		// The seed colour is the top-left pixel: with a border it is the clear padding, otherwise
		// the input's own corner.
		final int exteriorRGB = pixels[0];
		final int fillRGB = color.getRGB();
		// Pixels are marked when pushed, so each is pushed at most once.
		final boolean[] reached = new boolean[pixels.length];
		// Sized to the pixel count, which is enough because each index is pushed at most once.
		final int[] stack = new int[pixels.length];
		int size = 0;
		// Every edge pixel is a seed. Corners are offered twice, but reached stops the repeat.
		for (int x = 0; x < width; ++x) {
			size = push(pixels, reached, stack, size, x, exteriorRGB, tolerance);
			size = push(pixels, reached, stack, size, (height - 1) * width + x, exteriorRGB, tolerance);
		}
		for (int y = 0; y < height; ++y) {
			size = push(pixels, reached, stack, size, y * width, exteriorRGB, tolerance);
			size = push(pixels, reached, stack, size, y * width + width - 1, exteriorRGB, tolerance);
		}
		// An explicit stack instead of recursion, so a large region cannot overflow the call
		// stack.
		while (size > 0) {
			final int index = stack[--size];
			// Overwriting on pop is fine: a filled pixel is already marked reached, so push never
			// tests it again, and tests see only original colours.
			pixels[index] = fillRGB;
			// x from the flat index tells whether left and right neighbours exist; the up and down
			// checks use the index directly.
			final int x = index % width;
			if (x > 0)
				size = push(pixels, reached, stack, size, index - 1, exteriorRGB, tolerance);
			if (x < width - 1)
				size = push(pixels, reached, stack, size, index + 1, exteriorRGB, tolerance);
			if (index >= width)
				size = push(pixels, reached, stack, size, index - width, exteriorRGB, tolerance);
			if (index + width < pixels.length)
				size = push(pixels, reached, stack, size, index + width, exteriorRGB, tolerance);
		}
		result.setRGB(0, 0, width, height, pixels, 0, width);
		return result;
	}

	/**
	 * Sets each pixel's alpha from where its intensity lies between minIntensity (alpha 0) and
	 * maxIntensity (alpha 255), clamped; the range may be inverted (0xff to 0x00 makes white clear
	 * and black opaque). Colours are kept. Works in place, so the image needs an alpha channel,
	 * and applying it again gives the same result.
	 * 
	 * @return The same image.
	 */
	public static BufferedImage intensityToAlpha(final BufferedImage image, final int minIntensity, final int maxIntensity) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		for (int i = 0; i < pixels.length; ++i) {
			// e.g. range 0x40..0xc0: intensity 0x80 gives 0.5, so alpha 128; anything below 0x40
			// gives 0. Equal bounds give fraction 0, so alpha 0 everywhere.
			final double fraction = MathUtils.clamp(
					MathUtils.rangeFraction(ColorUtils.getIntensity(pixels[i]), minIntensity, maxIntensity), 0, 1);
			pixels[i] = ColorUtils.setComponent(pixels[i], ColorComponent.ALPHA, (int) Math.round(fraction * 255));
		}
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return image;
	}

	/**
	 * Keeps the pixels of image where the mask is visible (alpha > 0), with the mask grown by bias
	 * pixels in every direction; everything else becomes transparent. Both images have the same
	 * size. Returns a new ARGB image.
	 */
	public static BufferedImage mask(final BufferedImage image, final BufferedImage mask, final int bias) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		// The mask must be at least the image's size; only that area of it is read.
		final int[] maskPixels = mask.getRGB(0, 0, width, height, null, 0, width);
		boolean[] visible = new boolean[maskPixels.length];
		for (int i = 0; i < maskPixels.length; ++i)
			visible[i] = maskPixels[i] >>> 24 != 0;
		// Growing by a square is done as a horizontal then a vertical pass.
		final boolean[] grownRows = new boolean[visible.length];
		// Rows then columns give a (2 * bias + 1) square: with bias 1 a lone visible pixel grows
		// to 3 x 3, and bias 0 leaves the mask as it is.
		for (int y = 0; y < height; ++y)
			grow(visible, grownRows, y * width, 1, width, bias);
		visible = new boolean[visible.length];
		for (int x = 0; x < width; ++x)
			grow(grownRows, visible, x, width, height, bias);

		final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		// Cleared pixels become 0, transparent black.
		for (int i = 0; i < pixels.length; ++i)
			if (!visible[i])
				pixels[i] = 0;
		final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		result.setRGB(0, 0, width, height, pixels, 0, width);
		return result;
	}

	/**
	 * Visible pixels (alpha > 0) become foreground, the rest background; works in place.
	 * 
	 * @return The same image.
	 */
	public static BufferedImage silhouette(final BufferedImage image, final Color foreground, final Color background) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		// Any alpha above 0 counts, so a nearly clear pixel becomes fully foreground.
		for (int i = 0; i < pixels.length; ++i)
			pixels[i] = pixels[i] >>> 24 != 0 ? foreground.getRGB() : background.getRGB();
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return image;
	}

	/**
	 * Multiplies the alpha outside solidRect (in pixel coordinates) by a factor that falls
	 * linearly from 1 at the rectangle's edge to 0 at the image's edge; inside the rectangle the
	 * pixels are unchanged. Works in place.
	 * 
	 * @return The same image.
	 */
	public static BufferedImage fadeMargins(final BufferedImage image, final Rectangle4d solidRect) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		for (int y = 0; y < height; ++y) {
			// Pixel centres are measured, so a 10-pixel margin fades by factors 0.05, 0.15, ...
			// 0.95.
			final double fadeY = getFade(y + 0.5, height, solidRect.getY(), solidRect.getY() + solidRect.getHeight());
			for (int x = 0; x < width; ++x) {
				// The two axis factors multiply, so corners fade faster than edges.
				final double fade = fadeY * getFade(x + 0.5, width, solidRect.getX(), solidRect.getX() + solidRect.getWidth());
				final int index = y * width + x;
				// Scales the existing alpha, so clear pixels stay clear.
				final int alpha = (int) Math.round((pixels[index] >>> 24) * fade);
				pixels[index] = ColorUtils.setComponent(pixels[index], ColorComponent.ALPHA, alpha);
			}
		}
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return image;
	}

	/**
	 * One pass of {@link #quickBlur} with the same radius both ways.
	 */
	public static BufferedImage boxBlur(final BufferedImage image, final int radius) {
		return quickBlur(image, radius, radius, 1);
	}

	/**
	 * Blurs with iterations passes of a box filter, hRadius wide horizontally and vRadius
	 * vertically; alpha is taken into account, so clear pixels do not darken the colours. Pixels
	 * beyond the edges are left out of the average. Returns a new ARGB image of the same size.
	 */
	public static BufferedImage quickBlur(final BufferedImage image, final int hRadius, final int vRadius, final int iterations) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		// Channels are alpha, then red, green and blue premultiplied by alpha (0..255*255).
		final int[][] channels = new int[4][pixels.length];
		for (int i = 0; i < pixels.length; ++i) {
			final int alpha = pixels[i] >>> 24;
			channels[0][i] = alpha;
			// >> binds tighter than &, so this is (p >> 16) & 0xff; the mask strips alpha and sign
			// bits. The largest value is 255 * 255 = 65025.
			channels[1][i] = (pixels[i] >> 16 & 0xff) * alpha;
			channels[2][i] = (pixels[i] >> 8 & 0xff) * alpha;
			channels[3][i] = (pixels[i] & 0xff) * alpha;
		}
		// One buffer serves every channel: the horizontal pass writes it, and the vertical pass
		// writes back into the channel.
		final int[] buffer = new int[pixels.length];
		// Each further pass smooths more, approaching a Gaussian profile.
		for (int pass = 0; pass < iterations; ++pass) {
			for (final int[] channel : channels) {
				for (int y = 0; y < height; ++y)
					blurLine(channel, buffer, y * width, 1, width, hRadius);
				for (int x = 0; x < width; ++x)
					blurLine(buffer, channel, x, width, height, vRadius);
			}
		}
		for (int i = 0; i < pixels.length; ++i) {
			final int alpha = channels[0][i];
			// Adding alpha / 2 before dividing rounds to the nearest value: 500 with alpha 3 gives
			// 167, not 166. Alpha 0 gives 0, which avoids dividing by zero.
			pixels[i] = alpha == 0 ? 0 : ColorUtils.toIntARGB(alpha, (channels[1][i] + alpha / 2) / alpha,
					(channels[2][i] + alpha / 2) / alpha, (channels[3][i] + alpha / 2) / alpha);
		}
		final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		result.setRGB(0, 0, width, height, pixels, 0, width);
		return result;
	}

	// DRAWING ========================================================================

	/**
	 * Fills the rectangle with a checkerboard of cellWidth x cellHeight cells, starting with
	 * color0 at its top-left corner.
	 */
	public static void paintCheckerboard(final Graphics graphics, final Rectangle rect, final int cellWidth, final int cellHeight,
			final Color color0, final Color color1) {
		// Works on a copy of the graphics, so the clip does not reach the caller.
		final Graphics g = graphics.create();
		g.clipRect(rect.x, rect.y, rect.width, rect.height);
		// Cells cover the whole rectangle; the clip cuts the last row and column.
		for (int row = 0; row * cellHeight < rect.height; ++row) {
			for (int column = 0; column * cellWidth < rect.width; ++column) {
				// The parity of row + column alternates both ways, so cell (0, 0) is color0.
				g.setColor((row + column) % 2 == 0 ? color0 : color1);
				g.fillRect(rect.x + column * cellWidth, rect.y + row * cellHeight, cellWidth, cellHeight);
			}
		}
		g.dispose();
	}

	/**
	 * Debug marker: a dot of radius size at the point, with the label (if any) beside it.
	 */
	public static void drawVertex(final Graphics2D graphics, final Point point, final Color color, final int size, final String label) {
		final Graphics2D g = (Graphics2D) graphics.create();
		g.setColor(color);
		// size is a radius: the dot is 2 * size across, centred on the point.
		g.fillOval(point.x - size, point.y - size, 2 * size, 2 * size);
		// drawString's y is the baseline, so the label's baseline is level with the top of the
		// dot.
		if (label != null)
			g.drawString(label, point.x + size + 1, point.y - size);
		g.dispose();
	}

	// FILES ==========================================================================

	/**
	 * Writes the image as a PNG.
	 */
	public static void saveImage(final BufferedImage image, final File file) throws IOException {
		ImageIO.write(image, "png", file);
	}

	/**
	 * Writes the image without alpha (composited over black), in the format named by the path's
	 * extension, e.g. "jpg".
	 */
	public static void saveRGBImage(final BufferedImage image, final String path) throws IOException {
		// TYPE_INT_RGB has no alpha and starts black, so translucent pixels end up drawn over
		// black.
		final BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = rgb.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		ImageIO.write(rgb, FileUtils.getFileExtension(path), new File(path));
	}

	// IMPLEMENTATION =================================================================

	private static boolean lineMatches(final int[] pixels, final int start, final int step, final int count, final int rgb,
			final int tolerance) {
		for (int i = 0; i < count; ++i)
			if (!ColorUtils.epsilonEqualsColor(pixels[start + i * step], rgb, tolerance))
				return false;
		return true;
	}

	/** Pushes the pixel when not yet reached and within tolerance; returns the new stack size. */
	private static int push(final int[] pixels, final boolean[] reached, final int[] stack, final int size, final int index,
			final int exteriorRGB, final int tolerance) {
		if (reached[index] || !ColorUtils.epsilonEqualsColor(pixels[index], exteriorRGB, tolerance))
			return size;
		reached[index] = true;
		stack[size] = index;
		return size + 1;
	}

	/** Sets each output of the line true when an input within radius of it is true. */
	private static void grow(final boolean[] in, final boolean[] out, final int start, final int step, final int count,
			final int radius) {
		// Visible inputs in the window [i - radius, i + radius].
		int inWindow = 0;
		// Preloads indexes 0..radius-1; the first step adds index radius, completing the window of
		// i = 0.
		for (int i = 0; i < Math.min(radius, count); ++i)
			if (in[start + i * step])
				++inWindow;
		for (int i = 0; i < count; ++i) {
			if (i + radius < count && in[start + (i + radius) * step])
				++inWindow;
			if (i - radius - 1 >= 0 && in[start + (i - radius - 1) * step])
				--inWindow;
			// true while the window holds any visible input.
			out[start + i * step] = inWindow > 0;
		}
	}

	/** Box-averages one line over [i - radius, i + radius], leaving out values beyond the ends. */
	private static void blurLine(final int[] in, final int[] out, final int start, final int step, final int count,
			final int radius) {
		// A long, because a wide window of premultiplied values up to 65025 each could overflow an
		// int.
		long sum = 0;
		int n = 0;
		// Preloads indexes 0..radius-1; the first step adds index radius, completing the window of
		// i = 0.
		for (int i = 0; i < Math.min(radius, count); ++i) {
			sum += in[start + i * step];
			++n;
		}
		for (int i = 0; i < count; ++i) {
			if (i + radius < count) {
				sum += in[start + (i + radius) * step];
				++n;
			}
			if (i - radius - 1 >= 0) {
				sum -= in[start + (i - radius - 1) * step];
				--n;
			}
			// n counts only in-range values, so the ends average fewer samples instead of padding
			// with zeros: with radius 2, i = 0 averages indexes 0..2, so n is 3. i itself is
			// always in the window, so n is never 0, and adding n / 2 rounds to the nearest value.
			out[start + i * step] = (int) ((sum + n / 2) / n);
		}
	}

	/** The alpha factor along one axis: 1 within [solidMin, solidMax], falling to 0 at 0 and size. */
	private static double getFade(final double position, final int size, final double solidMin, final double solidMax) {
		if (position < solidMin)
			return MathUtils.clamp(MathUtils.rangeFraction(position, 0, solidMin), 0, 1);
		if (position > solidMax)
			return MathUtils.clamp(MathUtils.rangeFraction(position, size, solidMax), 0, 1);
		return 1;
	}

	/** The coordinate within the tile, mirrored in odd tiles when flipping. */
	private static int getTileCoordinate(final int position, final int period, final boolean flip) {
		// e.g. with period 90, position -1 gives 89 and position 95 gives 5.
		final int coordinate = MathUtils.modulus(position, period);
		// floorDiv numbers the tiles ..., -1, 0, 1, ... and odd ones are mirrored, negative ones
		// included. % of a negative odd number is -1, hence != 0. With flip, position 95 gives 84.
		return flip && Math.floorDiv(position, period) % 2 != 0 ? period - 1 - coordinate : coordinate;
	}

	/** The pixel at (u, v), cross-faded at the start of the tile with the overlap past its end. */
	private static int getRGBBlendedX(final BufferedImage image, final int u, final int v, final int periodX, final int blendMargin) {
		final int rgb = image.getRGB(u, v);
		if (u >= blendMargin)
			return rgb;
		// u + periodX is the same column in the overlap past the end of the period.
		return ColorUtils.blend(image.getRGB(u + periodX, v), rgb, (u + 1f) / (blendMargin + 1));
	}

	private ImageUtils() {
	}
}
