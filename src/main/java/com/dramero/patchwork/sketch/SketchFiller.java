package com.dramero.patchwork.sketch;

import com.dramero.patchwork.util.Collection.Pair;
import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.ColorComponent;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.image.ImageFilter;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class SketchFiller implements ImageFilter {
	/**
	 * Initialize a SketchFiller to simulate a simple checkerboard gradient, to use for unit testing
	 */
	public static SketchFiller getTestInstance() {
		int width = 600;
		int height = 600;
		
		SketchFiller instance = new SketchFiller();
		
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		ImageUtils.paintCheckerboard(g, new Rectangle(0, 0, width, height), 16, 16, Color.WHITE, Color.DARK_GRAY);
		g.dispose();
		// Layers run in insertion order: the coarse 16px checker is applied first, the 8px checker
		// after it.
		instance.addFill(new SketchAsset("0", image, 1.0f, 1.0f), 80, 255, 0.0f);
		
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		g = image.createGraphics();
		ImageUtils.paintCheckerboard(g, new Rectangle(0, 0, width, height), 8, 8, Color.WHITE, Color.DARK_GRAY);
		g.dispose();
		instance.addFill(new SketchAsset("1", image, 1.0f, 1.0f), 0, 200, 0.0f);
		
		return instance;
	}
	
	/**
	 * Initialize a SketchFiller to use the default configuration
	 */
	public static SketchFiller getDefaultInstance() throws IOException {
		// Built lazily and unsynchronized, so concurrent first calls could build two instances.
		// Layer order matters because layers are applied in insertion order.
		if(DEFAULT_INSTANCE == null) {
			SketchAsset softM = new SketchAsset("fills/fill_soft_s.jpg", 1.0f, 0.8f);
			SketchAsset med1500 = new SketchAsset("fills/fill_med1_500.jpg", 1.0f, 1.0f, true, false);
			SketchAsset med2500 = new SketchAsset("fills/fill_med2_500.jpg", 1.0f, 0.9f, true, false);
			SketchAsset dark500 = new SketchAsset("fills/fill_dark_500.jpg", 1.0f, 1.0f, true, false);
			
			// Assigned only once every fill has loaded, so a failed load is tried again on the next
			// call.
			DEFAULT_INSTANCE = new SketchFiller();
			
			// The soft fill has a negative adjustment so its texture is slightly lighter.
			DEFAULT_INSTANCE.addFill(softM, 0, 255, -0.1f);
			DEFAULT_INSTANCE.addFill(med1500, 0, 200, 0.0f);
			DEFAULT_INSTANCE.addFill(med2500, 0, 200, 0.0f);
			DEFAULT_INSTANCE.addFill(dark500, 0, 200, 0.0f);
		}
		
		return DEFAULT_INSTANCE;
	}
	
	private final List<Pair<Range<Integer>, Fill>> _fillLayers = new ArrayList<Pair<Range<Integer>, Fill>>();
	
	/**
	 * Add a fill layer to the SketchFiller
	 * 
	 * @param asset The texture to use for this fill layer
	 * @param minIntensity The minimum intensity of source pixels which apply to this fill layer
	 * @param maxIntensity The maximum intensity of source pixels which apply to this fill layer
	 * @param alphaAdjust An additional alpha adjustment to apply to this pattern. Setting this to <0 slightly lightens the layer. Setting it to >0 does the opposite. Can help with fill patterns that are too dark or too light in certain cases.
	 */
	public void addFill(SketchAsset asset, int minIntensity, int maxIntensity, float alphaAdjust) {
		// Every layer gets a sample size of 10, which equals SAMPLE_SIZE, and a fixed 150,150
		// texture offset. The range is inclusive at both ends.
		_fillLayers.add(new Pair<Range<Integer>, Fill>(new Range<Integer>(minIntensity, maxIntensity), new Fill(asset, 10, alphaAdjust, new Point(150, 150))));
	}
	
	public BufferedImage createFillImage(BufferedImage source) {
		int width = source.getWidth();
		int height = source.getHeight();
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		
		float alphaAdjust = 0.0f;
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				int sourceColor = source.getRGB(x, y);
				int sourceIntensity = ColorUtils.getIntensity(sourceColor);
				// Opaque black base; every component the loop visits is overwritten.
				int resultColor = 0xFF000000;
				
				// Each colour component is filled separately, so coloured sources produce
				// per-channel textures.
				for(ColorComponent component : ColorComponent.values()) {
					int sourceValue = ColorUtils.getComponent(sourceColor, component);
					int resultActualValue = 255;
					int resultAverageValue = 255;
					
					Iterator<Pair<Range<Integer>, Fill>> iter = _fillLayers.iterator();
					while(iter.hasNext()) {
						Pair<Range<Integer>, Fill> layer = iter.next();
						Fill fill = layer.getSecond();
						// A layer fills only pixels whose intensity is inside its range.
						if(sourceIntensity < layer.getFirst().getMin() || sourceIntensity > layer.getFirst().getMax())
							continue;
						
						// This local adjustment is always 0, so only each Fill's own adjustment
						// takes effect.
						float fillAlphaActual = fill.getAlphaActual(x, y) + alphaAdjust;
						float fillAlphaAverage = fill.getAlphaAveraged(x, y) + alphaAdjust;
						
						// Scale is how much of this layer is still needed to darken the running
						// value toward the source. Example: running 255, source 100, average alpha
						// 0.5 gives (255-100)/(0.5*255) = 1.22, clamped to 1. An average alpha of
						// 0 makes the division infinite or NaN.
						float layerScale = (resultAverageValue - sourceValue) / (fillAlphaAverage * resultAverageValue);
						layerScale = MathUtils.clamp(layerScale, 0.0f, 1.0f);
						
						// A scale of zero means the running value is already at or below the
						// source, so later layers are skipped.
						if(layerScale == 0.0f)
							break;
						
						// The actual texture alpha shapes the visible output, while the averaged
						// alpha drives the scale of the next layer so the overall tone tracks the
						// source without pixel noise.
						resultActualValue *= 1.0f - layerScale * fillAlphaActual;
						// The compound assignment truncates to int on each layer, so the running
						// value only ever decreases.
						resultAverageValue *= 1.0f - layerScale * fillAlphaAverage;
					}
					
					resultColor = ColorUtils.setComponent(resultColor, component, resultActualValue);
				}
				result.setRGB(x, y, resultColor);
			}
		}
		
		return result;
	}
	
	@Override
	public BufferedImage apply(BufferedImage input, Properties properties) {
		return createFillImage(input);
	}

	private static SketchFiller DEFAULT_INSTANCE;
	
	private static final int SAMPLE_SIZE = 10;
	
	private static class Fill {
		Fill(SketchAsset asset, int sampleSize, float alphaAdjust, Point offset) {
			_asset = asset;
			_fillImage = _asset.makeSplotchImage(Color.WHITE, false);
			_fillImageAveraged = generateAveragedImage(_fillImage, sampleSize);
			_alphaAdjust = alphaAdjust;
			_offset = offset == null ? new Point(0, 0) : offset;
		}
		
		float getAlphaActual(int x, int y) {
			x += _offset.x;
			y += _offset.y;
			
			float alpha = ColorUtils.getComponent(ImageUtils.getRGBTiled(_fillImage, x, y, _flipTile, _blendMargin), ColorComponent.ALPHA) / 255.0f;
			// The result is clamped to 0..1 so an adjustment can never push alpha out of range.
			return MathUtils.clamp(alpha + _alphaAdjust, 0.0f, 1.0f);
		}
		
		float getAlphaAveraged(int x, int y) {
			x += _offset.x;
			y += _offset.y;
			
			float alpha = ColorUtils.getComponent(ImageUtils.getRGBTiled(_fillImageAveraged, x, y, _flipTile, _blendMargin), ColorComponent.ALPHA) / 255.0f;
			return MathUtils.clamp(alpha + _alphaAdjust, 0.0f, 1.0f);
		}
		
		/**
		 * The texture is blurred to a sampleSize x sampleSize grid of local coverage and then
		 * stretched back to full size, giving a smooth per-pixel tone estimate.
		 */
		private BufferedImage generateAveragedImage(BufferedImage source, int sampleSize) {
			// Step one: scale source down to a very small image
			Image downScaled = source.getScaledInstance(sampleSize, sampleSize, BufferedImage.SCALE_AREA_AVERAGING);
			
			// Step two: scale the small image up using bicubic interpolation
			BufferedImage averagedImage = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = averagedImage.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// Explicit source and destination rectangles stretch the small image over the full
			// texture size.
			g.drawImage(downScaled, 0, 0, source.getWidth(), source.getHeight(), 0, 0, sampleSize, sampleSize, null);
			g.dispose();
			
			return averagedImage;
		}
		
		private final boolean _flipTile = false;
		private final int _blendMargin = 20;
		
		private final SketchAsset _asset;
		private final BufferedImage _fillImage;
		private final BufferedImage _fillImageAveraged;
		private final float _alphaAdjust;
		private final Point _offset;
	}
}
