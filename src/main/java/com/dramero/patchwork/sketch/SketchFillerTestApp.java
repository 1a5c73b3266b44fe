/*
 * Builds small synthetic test images, then shows a linear gradient next to the output of the
 * default SketchFiller and of the slow Splotcher path. Both default instances are fetched before
 * anything is shown, so a failed texture load skips all output and is printed by the catch. Each
 * builder returns a new ARGB image of the requested size and disposes its Graphics2D before
 * returning.
 */
package com.dramero.patchwork.sketch;

import com.dramero.patchwork.util.AppUtils;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

public class SketchFillerTestApp {
	public static void main(String[] args) {
		try {
			int width = 400;
			int height = 400;
			
			SketchFiller filler = SketchFiller.getDefaultInstance();
			Splotcher splotcher = Splotcher.getDefaultInstance();
			
			BufferedImage source = createLinearGradientTest(width, height);
			
			AppUtils.showImage(source);
			AppUtils.showImage(filler.createFillImage(source));
			// The region covers the whole source, so the scale factor is 1.0 on both axes; 12 is
			// the maximum color error, and 255 lets a pixel of any intensity up to 255 receive a
			// splotch.
			AppUtils.showImage(splotcher.createSplotchImageSlow(new Rectangle(0, 0, source.getWidth(), source.getHeight()), source, 12, 255));
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	public static BufferedImage createSolidTest(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}
	
	public static BufferedImage createLinearGradientTest(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// The gradient varies along x only, so each column has one color and brightness falls from
		// white at the left edge to black at the right.
		LinearGradientPaint paint = new LinearGradientPaint(new Point2D.Float(0, 0), new Point2D.Float(width, 0), new float[]{0.0f, 1.0f}, new Color[]{Color.WHITE, Color.BLACK});
		g.setPaint(paint);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}
	
	public static BufferedImage createShortLinearGradientTest(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		
		// For a height of 400 the band covers rows 160 to 200 and fades from dark gray into the
		// light gray background, so its lower edge blends in while its upper edge is a hard step.
		int yStart = (int) (0.4f * height);
		int yEnd = (int) (0.5f * height);
		
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, width, height);
		LinearGradientPaint paint = new LinearGradientPaint(new Point2D.Float(0, yStart), new Point2D.Float(0, yEnd), new float[]{0.0f, 1.0f}, new Color[]{Color.DARK_GRAY, Color.LIGHT_GRAY});
		g.setPaint(paint);
		g.fillRect(0, yStart, width, yEnd - yStart);
		g.dispose();
		return image;
	}
	
	public static BufferedImage createRadialGradientTest(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		
		// The radius is half the diagonal, the distance from the center to a corner; for 400 by
		// 400 it is about 282.8, so only the corners reach pure red.
		RadialGradientPaint paint = new RadialGradientPaint(new Point2D.Float(width / 2, height / 2), (float)Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2)) / 2.0f, new float[]{0.0f, 1.0f}, new Color[]{Color.YELLOW, Color.RED});
		g.setPaint(paint);
		g.fillRect(0, 0, width, height);
		
		g.dispose();
		return image;
	}
	
	public static BufferedImage createCheckerTest(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// Both colors are light, giving a fine pattern of two close, bright tones.
		ImageUtils.paintCheckerboard(g, new Rectangle(0, 0, width, height), 16, 16, Color.WHITE, Color.LIGHT_GRAY);
		g.dispose();
		return image;
	}
	
	public static BufferedImage createShapeTest(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// Antialiasing leaves gray edge pixels between the black triangle and the white
		// background, which gives the filters intermediate intensities along the outline.
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		
		Path2D.Double shapePath = new Path2D.Double();
		shapePath.moveTo(width * 0.2, height * 0.4);
		shapePath.lineTo(width * 0.8, height * 0.2);
		shapePath.lineTo(width * 0.6, height * 0.8);
		shapePath.closePath();
		
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.fill(shapePath);
		
		g.dispose();
		return image;
	}
}
