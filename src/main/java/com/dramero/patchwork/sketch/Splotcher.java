/*
 * Paints an image as overlapping textured splotches whose colors come from a source image. The
 * slow path, which apply uses, stretches the source to the region size and paints it as a
 * backdrop. It then draws a splotch chosen by getSplotch at each stipple point, tinted from the
 * pixel beneath and the lightest color around it. The fast path instead blends, per pixel, the
 * colors of splotches recorded by addSplotch in _splotches and _pixelData, at the fixed
 * constructor size; with none recorded every pixel keeps its source color.
 */
package com.dramero.patchwork.sketch;

import com.dramero.patchwork.util.Collection.Pair;
import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.ColorComponent;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.image.ImageFilter;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Splotcher implements ImageFilter {
	/**
	 * Gets the default splotcher configuration. Uses the default stipple map with swirls.
	 */
	public static Splotcher getDefaultInstance() throws IOException {
		if(DEFAULT_INSTANCE == null) {
			// Built lazily and unsynchronized. The 500x500 dimensions apply only to the fast path.
			// The slow path sizes its output from the region.
			// Assigned only once the swirls have loaded, so a failed load is tried again on the next
			// call.
			Splotcher instance = new Splotcher(new Dimension(500, 500), new StippleMap(STIPPLE_FILE), 2);
			instance.addSplotchLibrary(new SketchAssetLibrary(SWIRL_FILES, 1.0f, 0.8f), 0, 255);
			DEFAULT_INSTANCE = instance;
		}
		
		return DEFAULT_INSTANCE;
	}
	
	public static final int MAX_SPLOTCHES_PER_PIXEL = 3; // Number of splotches that can contribute to one pixel
	
	/**
	 * Construct a new Splotcher
	 * @param dimensions Width and height of the image to generate
	 * @param stippleMap Stipple map to use for placing splotches in the image
	 * @param stippleScale Multiplier which is applied to the width/height of the stipple map when applying it to the region being drawn
	 */
	public Splotcher(Dimension dimensions, StippleMap stippleMap, int stippleScale) {
		_width = dimensions.width;
		_height = dimensions.height;
		// Every array slot is filled with an empty PixelData, so getPixelData never returns
		// null.
		_pixelData = new PixelData[_width * _height];
		// For the default 500 by 500 this creates 250,000 PixelData objects up front, though only
		// the fast path reads them.
		for(int i = 0; i < _pixelData.length; i++)
			_pixelData[i] = new PixelData(MAX_SPLOTCHES_PER_PIXEL);
		_splotchLibraries = new ArrayList<Pair<Range<Integer>, SketchAssetLibrary>>();
		_stippleMap = stippleMap;
		_stippleScale = stippleScale;
	}
	
	/**
	 * Gets the width of the image which this will create
	 */
	public int getWidth() {
		return _width;
	}
	
	/**
	 * Gets the height of the image which this will create
	 */
	public int getHeight() {
		return _height;
	}
	
	/**
	 * Add a splotch library
	 * @param library Library of splotches
	 * @param minIntensity The minimum intensity of source pixels which apply to this library
	 * @param maxIntensity The maximum intensity of source pixels which apply to this library
	 */
	public void addSplotchLibrary(SketchAssetLibrary library, int minIntensity, int maxIntensity) {
		// getSplotch does not stop at the first match, so when ranges overlap the library added
		// last wins.
		_splotchLibraries.add(new Pair<Range<Integer>, SketchAssetLibrary>(new Range<Integer>(minIntensity, maxIntensity), library));
	}
	
	public BufferedImage createSplotchImageFast(Rectangle region, BufferedImage sourceImage, int maxColorError) {
		BufferedImage scaledSource = ImageUtils.scale(sourceImage, (float)_width / sourceImage.getWidth(), (float)_height / sourceImage.getHeight());
		BufferedImage result = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.setComposite(AlphaComposite.SrcOver);
		g.drawImage(scaledSource, null, null);
		
		// Each splotch gets one color, sampled from the scaled source at its own center and passed
		// through getErrorColor, so the whole splotch shares that color.
		for(SplotchData splotchData : _splotches) {
			Color sourceColor = new Color(scaledSource.getRGB(splotchData.sourceX, splotchData.sourceY));
			splotchData.color = ColorUtils.getErrorColor(sourceColor, maxColorError);
		}
		
		Map<ColorComponent, Integer> components = new EnumMap<ColorComponent, Integer>(ColorComponent.class);
		for(int y = 0; y < _height; y++) {
			for(int x = 0; x < _width; x++) {
				for(ColorComponent component : ColorComponent.values()) {
					components.put(component, 0);
				}
				
				PixelData pixelData = getPixelData(x, y);
				
				float remainderWeight = 1.0f;
				// Contributions are taken newest first, each capped by the weight still unclaimed,
				// so their total never exceeds 1. With weights 0.5 then 0.7, the 0.7 is taken
				// whole, the 0.5 is cut to 0.3, and the source gets nothing; a lone 0.4 leaves 0.6
				// for the source.
				for(int i = pixelData.splotchCount - 1; i >= 0; i--) {
					SplotchData splotchData = pixelData.splotches[i];
					float weight = Math.min(pixelData.splotchWeights[i], remainderWeight);
					
					for(ColorComponent component : ColorComponent.values()) {
						components.put(component, (int) (components.get(component) + (ColorUtils.getComponent(splotchData.color, component) * weight)));
					}
					
					remainderWeight -= weight;
				}
				
				// Color(int) ignores the alpha byte and is opaque, so source transparency does not
				// reach the alpha sum.
				Color sourceColor = new Color(scaledSource.getRGB(x, y));
				for(ColorComponent component : ColorComponent.values()) {
					components.put(component, (int) (components.get(component) + (ColorUtils.getComponent(sourceColor, component) * remainderWeight)));
				}
				
				Color adjustedColor = ColorUtils.toColor(components);
				result.setRGB(x, y, adjustedColor.getRGB());
			}
		}
		
		return result;
	}
	
	public BufferedImage createSplotchImageSlow(Rectangle region, BufferedImage sourceImage, int maxColorError, int maxIntensity) {
		// Only the region's width and height are used; its x and y shift nothing.
		BufferedImage scaledSource = ImageUtils.scale(sourceImage, (float)region.width / sourceImage.getWidth(), (float)region.height / sourceImage.getHeight());
		BufferedImage result = new BufferedImage(region.width, region.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();
		g.setComposite(AlphaComposite.SrcOver);
		g.drawImage(scaledSource, null, null);
		
		List<Point> stipples = _stippleMap.getStipples(region.width, region.height, _stippleScale);
		float colorCorrection = 0.45f;
		
		// Sorted brightest first, so splotches at darker stipples are drawn later and end up on
		// top. Collections.sort is stable, so equal intensities keep the stipple map's order.
		orderStipplesByIntensity(stipples, scaledSource, false);
		
		for(Point p : stipples) {
			Color pixelColor = new Color(scaledSource.getRGB(p.x, p.y));
			int pixelIntensity = ColorUtils.getIntensity(pixelColor);
			
			// Stipples brighter than maxIntensity, or with no matching library, get no splotch and
			// leave the backdrop showing.
			if(pixelIntensity <= maxIntensity) {
				SketchAsset splotch = getSplotch(pixelColor);
				
				if(splotch != null) {
					int lightestAdjacentColor = getLightestAdjacentColor(splotch, scaledSource, p);
					// The pixel color is blended toward the lightest color sampled around the
					// splotch outline with factor 0.45, then varied by getErrorColor.
					Color tweakedColor = new Color(ColorUtils.blend(pixelColor.getRGB(), lightestAdjacentColor, colorCorrection));
					Color errorColor = ColorUtils.getErrorColor(tweakedColor, maxColorError);
					
					BufferedImage splotchImage = splotch.makeSplotchImage(errorColor, false);
					int w = splotchImage.getWidth();
					int h = splotchImage.getHeight();
					// The splotch is centered on the stipple; for an odd width such as 31 the
					// destination runs from p.x - 15 to p.x + 15, so 31 source columns are drawn
					// into 30.
					int cornerX = p.x - (w / 2);
					int cornerY = p.y - (h / 2);
					g.drawImage(splotchImage, cornerX, cornerY, p.x + (w / 2), p.y + (h / 2), 0, 0, w, h, null);
				}
			}
		}
		
		g.dispose();
		return result;
	}
	
	@Override
	public BufferedImage apply(BufferedImage input, Properties properties) {
		// A null Properties is treated as empty, so the defaults of 20 and 255 apply; a
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		if(properties == null)
			properties = new Properties();
		
		int maxColorError = Integer.valueOf(properties.getProperty("maxColorError", "20"));
		int maxIntensity = Integer.valueOf(properties.getProperty("maxIntensity", "255"));
		
		return createSplotchImageSlow(new Rectangle(0, 0, input.getWidth(), input.getHeight()), input, maxColorError, maxIntensity);
	}
	
	/**
	 * Get a randomly-selected splotch for the intensity of the given source color.
	 */
	private SketchAsset getSplotch(Color color) {
		int intensity = ColorUtils.getIntensity(color);
		SketchAssetLibrary library = null;
		
		for(Pair<Range<Integer>, SketchAssetLibrary> pair : _splotchLibraries) {
			// A bound of -1 means that side of the range is open
			Range<Integer> range = pair.getFirst();
			// Both bounds are exclusive: with the range 0 to 255, intensity 0 fails the first
			// test, 255 fails the second, and 100 passes.
			if(intensity <= range.getMin() && range.getMin() != -1
					|| intensity >= range.getMax() && range.getMax() != -1)
				continue;
			
			library = pair.getSecond();
		}
		
		if(library != null)
			return library.randomAsset();
		else
			return null;
	}
	
	private int getLightestAdjacentColor(SketchAsset splotch, BufferedImage source, Point srcLocation) {
		int result = 0;
		// Samples eight points on a circle whose radius is half the splotch's larger side. Because
		// x uses sin and y uses cos, the first sample is straight below the stipple; for radius 20
		// the second lands at (+14, +14) after truncation and the third at (+20, 0).
		int radius = Math.max(splotch.getWidth(), splotch.getHeight()) / 2;
		
		int directions = 8;
		double angle = 0.0;
		double angleStep = (Math.PI * 2) / directions;
		
		int maxIntensity = Integer.MIN_VALUE;
		
		for(int i = 0; i < directions; i++){
			int x = srcLocation.x + (int) (radius * Math.sin(angle));
			int y = srcLocation.y + (int) (radius * Math.cos(angle));
			int srcColor = ImageUtils.getRGBClamped(source, x, y);
			int intensity = ColorUtils.getIntensity(srcColor);
			
			// Strictly greater keeps the first of tied samples; the first sample always beats
			// Integer.MIN_VALUE, so the initial 0 is never returned.
			if(intensity > maxIntensity) {
				result = srcColor;
				maxIntensity = intensity;
			}
			
			angle += angleStep;
		}
		
		return result;
	}
	
	private void orderStipplesByIntensity(List<Point> stipples, final BufferedImage source, final boolean increasing) {
		Collections.sort(stipples, new Comparator<Point>() {
			@Override
			public int compare(Point a, Point b) {
				int aIntensity = ColorUtils.getIntensity(source.getRGB(a.x, a.y));
				int bIntensity = ColorUtils.getIntensity(source.getRGB(b.x, b.y));
				
				return increasing ? aIntensity - bIntensity : bIntensity - aIntensity;
			}
		});
	}
	
	/**
	 * Records the splotch for the fast path and spreads its normalized weights over every grid
	 * pixel it covers, centered on (x, y).
	 */
	private void addSplotch(PixelData[] pixelData, SketchAsset splotch, int x, int y) {
		SplotchData splotchData = new SplotchData(splotch, x, y);
		_splotches.add(splotchData);
		
		int width = splotch.getWidth();
		int height = splotch.getHeight();
		int xMin = x - (width / 2);
		int yMin = y - (height / 2);
		
		for(int dy = 0; dy < height; dy++) {
			for(int dx = 0; dx < width; dx++) {
				// Offsets are reduced with MathUtils.modulus against the grid size before
				// indexing, so a splotch that overhangs an edge is written into the grid rather
				// than cut off.
				int px = MathUtils.modulus(xMin + dx, _width);
				int py = MathUtils.modulus(yMin + dy, _height);
				
				PixelData pixel = _pixelData[py * _width + px];
				pixel.addSplotchContribution(splotchData, splotch.getNormalizedWeight(dx, dy));
			}
		}
	}
	
	private PixelData getPixelData(int x, int y) {
		return _pixelData[y * _width + x];
	}
	
	private final List<Pair<Range<Integer>, SketchAssetLibrary>> _splotchLibraries;
	private final StippleMap _stippleMap;
	private final ArrayList<SplotchData> _splotches = new ArrayList<SplotchData>();
	private final int _width;
	private final int _height;
	private final int _stippleScale;
	private PixelData[] _pixelData;
	
	private static Splotcher DEFAULT_INSTANCE;
	public static final String STIPPLE_FILE = "stipples/Stipple32.jpg";
	/**
	 * Alternative texture lists; the default instance loads only SWIRL_FILES.
	 */
	public static final String[] HATCH_FILES = new String[] {
			"splotches/hatch01.jpg",
			"splotches/hatch02.jpg",
			"splotches/hatch03.jpg",
			"splotches/hatch04.jpg",
			"splotches/hatch05.jpg",
			"splotches/hatch06.jpg",
			"splotches/hatch07.jpg"
	};
	public static final String[] SWIRL_FILES = new String[] {
			"splotches/swirl01.jpg",
			"splotches/swirl02.jpg",
			"splotches/swirl03.jpg",
			"splotches/swirl04.jpg",
			"splotches/swirl05.jpg",
			"splotches/swirl06.jpg"
	};
	public static final String[] SCRIBBLE_FILES = new String[] {
			"splotches/scribble01.jpg",
			"splotches/scribble02.jpg",
			"splotches/scribble03.jpg"
	};
	
	private static class PixelData {
		PixelData(int maxSplotches) {
			this.maxSplotches = maxSplotches;
			splotches = new SplotchData[MAX_SPLOTCHES_PER_PIXEL];
			splotchWeights = new float[MAX_SPLOTCHES_PER_PIXEL];
		}
		
		void reset() {
			// Slots are not cleared; splotchCount alone decides which entries are read.
			splotchCount = 0;
			remainderWeight = 1.0f;
		}
		
		void addSplotchContribution(SplotchData splotchData, float weight) {
			// Weights under 0.01 are ignored, and once maxSplotches entries are stored, later ones
			// are dropped. The only caller passes MAX_SPLOTCHES_PER_PIXEL, so this limit matches
			// the array length.
			if(weight >= MIN_CONTRIBUTION && splotchCount < maxSplotches) {
				remainderWeight = Math.max(remainderWeight - weight, 0.0f);
				splotches[splotchCount] = splotchData;
				splotchWeights[splotchCount] = weight;
				splotchCount++;
			}
		}
		
		/**
		 * Holds one minus the stored weights, floored at 0; the fast path computes its own
		 * remainder instead of reading this.
		 */
		float remainderWeight = 1.0f;
		int splotchCount = 0;
		
		final int maxSplotches;
		final SplotchData[] splotches;
		final float[] splotchWeights;
		
		private final static float MIN_CONTRIBUTION = 0.01f;
	}
	
	private static class SplotchData {
		SplotchData(SketchAsset splotch, int sourceX, int sourceY) {
			this.splotch = splotch;
			this.sourceX = sourceX;
			this.sourceY = sourceY;
		}
		
		final SketchAsset splotch;
		final int sourceX;
		final int sourceY;
		/**
		 * Stays white until createSplotchImageFast samples the source at this splotch's center.
		 */
		Color color = Color.WHITE;
	}
}
