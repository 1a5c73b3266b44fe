/*
 * Base class for graphics layered into a scene location: it holds the placement, flip, haze,
 * margin-fade, viewpoint and attached-state settings that all graphic kinds share, and turns a
 * subclass's raw frame into a final image. Rendering goes through getImage(float), which caches
 * one result, then getImage(float, Set), which asks the subclass for a frame at the interpolated
 * fraction and applies flip, then haze, then margin fade. The nested Transcoder writes these
 * settings to a string attribute map, and on reading lets the subclass build the object before it
 * overlays the shared settings. Each setter reports the change through fireModified, and a
 * descendant change drops the cached image.
 */
package com.dramero.patchwork.app.scenecomposer.model.graphic;

import com.dramero.patchwork.app.scenecomposer.PatchworkComposerProperties;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.app.scenecomposer.model.ReferenceList;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.AbstractViewpoint;
import com.dramero.patchwork.app.scenecomposer.model.viewpoint.Viewpoint;
import com.dramero.patchwork.app.scenecomposer.viewer.GridCoords;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for <tt>ProjectComponents</tt> that represent specific graphic content in a <tt>SceneLocation</tt>.
 *
 */
public abstract class LocationLayerGraphic extends ProjectComponent {

	/**
	 * Effects that can be performed on an output image.
	 */
	public enum ImageEffect {

		/** Scale the output image to the final output size. */
		SCALE_TO_OUTPUT,

		/** Apply blended haze to the output image. */
		HAZE,

		/** Flip the image horizontally and/or vertically. */
		FLIP,

		/** Fade out the image margins. */
		MARGIN_FADE
	}

	/**
	 * Creates a <tt>LocationLayerGraphic</tt> of the given ID and type.
	 *
	 * @param id The <tt>LocationLayerGraphic</tt> ID.
	 * @param type The <tt>LocationLayerGraphic</tt> class type.
	 * @return The instantiated <tt>LocationLayerGraphic</tt>.
	 */
	public static LocationLayerGraphic newInstanceForID(String id, Class<? extends ProjectComponent> type) {
		// Matches exact classes only, so a subclass of one of these types is not matched and falls
		// through to the null result.
		if (type.equals(SpriteSequenceGraphic.class)) {
			return new SpriteSequenceGraphic(id);
		}

		if (type.equals(MotionKeyframesGraphic.class)) {
			return new MotionKeyframesGraphic(id);
		}

		if (type.equals(LayeredImageGraphic.class)) {
			return new LayeredImageGraphic(id);
		}

		if (type.equals(PlayListGraphic.class)) {
			return new PlayListGraphic(id);
		}

		if (type.equals(HoleGraphic.class)) {
			return new HoleGraphic(id);
		}

		if (type.equals(LinkedGraphic.class)) {
			return new LinkedGraphic(id);
		}

		if (type.equals(SlideGraphic.class)) {
			return new SlideGraphic(id);
		}

		if (type.equals(ShadowGraphic.class)) {
			return new ShadowGraphic(id);
		}

		return null;
	}

	/**
	 * The <tt>Transcoder</tt> for the <tt>LocationLayerGraphic</tt> class.
	 *
	 * @param <T> The resolved <tt>LocationLayerGraphic</tt> type.
	 */
	public static abstract class Transcoder<T extends LocationLayerGraphic> extends ProjectComponent.Transcoder<T> {

		/**
		 * These keys are the names stored in saved projects, so changing a string stops older
		 * files from restoring that setting.
		 */
		private static final String ATTR_MARGINS_REGION = "marginsRegion";
		private static final String ATTR_IS_MOVING_WINDOW = "attrIsMovingWindow";
		private static final String ATTR_TRACK_CAMERA = "trackCamera";
		private static final String ATTR_SOURCE_GRID_OFFSET = "sourceOffset";
		private static final String ATTR_SOURCE_PIXEL_OFFSET = "sourcePixelOffset";
		private static final String ATTR_FLIP_HORIZONTAL = "flipHorizontal";
		private static final String ATTR_FLIP_VERTICAL = "flipVertical";
		private static final String ATTR_OVERRIDE_VIEWPOINT = "overrideViewpoint";
		private static final String ATTR_INTERP_FUNCTION = "interpFunction";
		private static final String ATTR_INTERACTIVE_WHEN_ANIMATING = "interactiveWhenAnimating";
		private static final String ATTR_HAZE_COLOR = "hazeColor";
		private static final String ATTR_HAZE_AMOUNT = "hazeAmount";
		private static final String ATTR_MARGIN_FADE = "marginFade";
		private static final String ATTR_ATTACHED_STATES = "attachedStates";

		public Transcoder(String elementName, Class<T> decodedType) {
			super(elementName, decodedType);
		}

		public Transcoder(String elementName, String decodeElementName, Class<T> decodedType) {
			super(elementName, decodeElementName, decodedType);
		}

		/**
		 * marginsRegion is written only when set on this graphic, so a graphic that inherits
		 * margins from its scene still has a null field after reload and keeps inheriting; haze
		 * color is stored as a packed ARGB int and the interpolation function by its enum name.
		 */
		@Override
		protected void getAttributes(T object, Map<String, String> destination) {
			super.getAttributes(object, destination);
			if (((LocationLayerGraphic) object).marginsRegion != null) {
				destination.put(ATTR_MARGINS_REGION, ((LocationLayerGraphic) object).marginsRegion.encode());
			}
			destination.put(ATTR_IS_MOVING_WINDOW, Boolean.toString(((LocationLayerGraphic) object).isMovingWindow));
			destination.put(ATTR_TRACK_CAMERA, Boolean.toString(((LocationLayerGraphic) object).tracksCamera));
			destination.put(ATTR_ATTACHED_STATES, ((LocationLayerGraphic) object).attachedStates.encode());
			destination.put(ATTR_SOURCE_GRID_OFFSET, StringUtils.encodePoint(((LocationLayerGraphic) object).sourceGridOffset));
			destination.put(ATTR_SOURCE_PIXEL_OFFSET, StringUtils.encodePoint(((LocationLayerGraphic) object).sourcePixelOffset));
			destination.put(ATTR_FLIP_HORIZONTAL, Boolean.toString(((LocationLayerGraphic) object).flipHorizontal));
			destination.put(ATTR_FLIP_VERTICAL, Boolean.toString(((LocationLayerGraphic) object).flipVertical));
			destination.put(ATTR_OVERRIDE_VIEWPOINT, ((LocationLayerGraphic) object).overrideViewpoint.encode());
			destination.put(ATTR_HAZE_COLOR, Integer.toString(ColorUtils.toIntARGB(((LocationLayerGraphic) object).hazeColor)));
			destination.put(ATTR_HAZE_AMOUNT, Float.toString(((LocationLayerGraphic) object).hazeAmount));
			destination.put(ATTR_MARGIN_FADE, Float.toString(((LocationLayerGraphic) object).marginFade));
			destination.put(ATTR_INTERP_FUNCTION, ((LocationLayerGraphic) object).interpFunction.name());
			destination.put(ATTR_INTERACTIVE_WHEN_ANIMATING, Boolean.toString(((LocationLayerGraphic) object).interactiveWhenAnimating));
		}

		/**
		 * The subclass builds the object first, then each shared setting is overwritten only when
		 * its key is present, so missing keys keep the defaults from the field initializers and
		 * the constructor.
		 */
		@Override
		protected final T decode(String id, Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
			T result = decodeGraphic(id, attributes, decodedChildren);

			if (attributes.containsKey(ATTR_MARGINS_REGION)) {
				((LocationLayerGraphic) result).marginsRegion = new Rectangle4d(attributes.get(ATTR_MARGINS_REGION));
			}

			if (attributes.containsKey(ATTR_IS_MOVING_WINDOW)) {
				((LocationLayerGraphic) result).isMovingWindow = Boolean.valueOf(attributes.get(ATTR_IS_MOVING_WINDOW));
			}

			if (attributes.containsKey(ATTR_TRACK_CAMERA)) {
				((LocationLayerGraphic) result).tracksCamera = Boolean.valueOf(attributes.get(ATTR_TRACK_CAMERA));
			}

			if (attributes.containsKey(ATTR_SOURCE_GRID_OFFSET)) {
				((LocationLayerGraphic) result).sourceGridOffset.setLocation(StringUtils.decodePoint(attributes.get(ATTR_SOURCE_GRID_OFFSET)));
			}

			if (attributes.containsKey(ATTR_SOURCE_PIXEL_OFFSET)) {
				((LocationLayerGraphic) result).sourcePixelOffset.setLocation(StringUtils.decodePoint(attributes.get(ATTR_SOURCE_PIXEL_OFFSET)));
			}

			if (attributes.containsKey(ATTR_FLIP_HORIZONTAL)) {
				((LocationLayerGraphic) result).flipHorizontal = Boolean.valueOf(attributes.get(ATTR_FLIP_HORIZONTAL));
			}

			if (attributes.containsKey(ATTR_FLIP_VERTICAL)) {
				((LocationLayerGraphic) result).flipVertical = Boolean.valueOf(attributes.get(ATTR_FLIP_VERTICAL));
			}

			((LocationLayerGraphic) result).overrideViewpoint = new Reference<>(result, attributes.get(ATTR_OVERRIDE_VIEWPOINT));

			if (attributes.containsKey(ATTR_INTERP_FUNCTION)) {
				((LocationLayerGraphic) result).interpFunction = InterpFunction.valueOf(attributes.get(ATTR_INTERP_FUNCTION));
			}

			if (attributes.containsKey(ATTR_HAZE_COLOR)) {
				((LocationLayerGraphic) result).hazeColor = ColorUtils.toColor(Integer.valueOf(attributes.get(ATTR_HAZE_COLOR)).intValue());
			}

			if (attributes.containsKey(ATTR_HAZE_AMOUNT)) {
				((LocationLayerGraphic) result).hazeAmount = Float.valueOf(attributes.get(ATTR_HAZE_AMOUNT));
			}

			if (attributes.containsKey(ATTR_MARGIN_FADE)) {
				((LocationLayerGraphic) result).marginFade = Float.valueOf(attributes.get(ATTR_MARGIN_FADE));
			}

			((LocationLayerGraphic) result).attachedStates = new ReferenceList<SceneLayerState>(result, attributes.get(ATTR_ATTACHED_STATES));
			if (attributes.containsKey(ATTR_INTERACTIVE_WHEN_ANIMATING)) {
				((LocationLayerGraphic) result).interactiveWhenAnimating = Boolean.valueOf(attributes.get(ATTR_INTERACTIVE_WHEN_ANIMATING));
			}

			return result;
		}

		protected abstract T decodeGraphic(String id, Map<String, String> attributes, MultiMap<String, Object> decodedChildren);
	}

	/**
	 * Creates empty holders so the offset points, attached-state list and viewpoint reference are
	 * non-null before any decoding or setter call.
	 */
	public LocationLayerGraphic(String id) {
		super(id);
		attachedStates = new ReferenceList<SceneLayerState>();
		sourceGridOffset = new Point();
		sourcePixelOffset = new Point();
		overrideViewpoint = new Reference<AbstractViewpoint>();
	}

	/**
	 * Overridable defaults: not published, nothing to preload, and drawn with plain source-over
	 * blending.
	 */
	public boolean publish() {
		return false;
	}

	public void preload() {
	}

	public AlphaComposite getAlphaComposite() {
		return AlphaComposite.SrcOver;
	}

	public void setMarginsRegion(Rectangle4d renderRegion) {
		marginsRegion = renderRegion;
		fireModified(getPath());
	}

	public Rectangle4d getMarginsRegion() {
		return getMarginsRegion(true);
	}

	/**
	 * Lookup order is this graphic's own region, then the enclosing SceneLocation's, then the
	 * whole unit rectangle when there is no location ancestor; with inheritFromScene false only
	 * the own region, possibly null, is returned.
	 */
	public Rectangle4d getMarginsRegion(boolean inheritFromScene) {
		// Render margins may be overridden by subclasses of LocationLayerGraphic.
		if (marginsRegion != null) {
			return marginsRegion;
		}

		// If we don't inherit, return the margin spec, which may be null.
		if (!inheritFromScene) {
			return null;
		}

		// By default, just inherit from parent SceneLocation.
		SceneLocation location = getAncestorByType(SceneLocation.class);
		if (location != null) {
			return location.getMarginsRegion();
		}

		// No render margins by default
		return new Rectangle4d(0d, 0d, 1d, 1d);
	}

	/**
	 * Returns this <tt>LocationLayerGraphic</tt>'s effective viewport, or the intersection of its <tt>SceneLocation</tt>'s
	 * viewport and this graphic's render margins.
	 *
	 * @param includeMargins True if the margins should be included in the result.
	 * @return The effective viewport as a proportional <tt>Rectangle4d</tt>.
	 */
	public Rectangle4d getViewport(boolean includeMargins) {
		// Needs a viewpoint from getViewpoint, so this graphic must have an override viewpoint or
		// a SceneLocation ancestor.
		Rectangle4d baseViewport = getViewpoint().getViewport();
		return includeMargins ? baseViewport.fromProportional(getMarginsRegion()) : baseViewport;
	}

	public boolean isMovingWindow() {
		return isMovingWindow;
	}

	public void setMovingWindow(boolean isMovingWindow) {
		this.isMovingWindow = isMovingWindow;
		fireModified();
	}

	/**
	 * Returns the internal Point itself, so changes made through it bypass fireModified.
	 */
	public Point getSourceGridOffset() {
		return sourceGridOffset;
	}

	public void setSourceGridOffset(Point sourceOffset) {
		// Copies the coordinates, so the caller's Point is not kept.
		this.sourceGridOffset.setLocation(sourceOffset);
		fireModified();
	}

	public Point getSourcePixelOffset() {
		return sourcePixelOffset;
	}

	public void setSourcePixelOffset(Point sourceOffset) {
		this.sourcePixelOffset.setLocation(sourceOffset);
		fireModified();
	}

	/**
	 * Combines whole cards and pixels; for example grid offset (2, -1) with pixel offset (5, 3)
	 * gives (2*CARD_SIZE + 5, -CARD_SIZE + 3). A new Point is returned, so callers may translate
	 * it freely.
	 */
	public Point getSourceTotalOffset() {
		Point sourceGridOffset = getSourceGridOffset();
		Point sourcePixelOffset = getSourcePixelOffset();
		return new Point(sourceGridOffset.x * PatchworkProject.CARD_SIZE + sourcePixelOffset.x,
				sourceGridOffset.y * PatchworkProject.CARD_SIZE + sourcePixelOffset.y);
	}

	public boolean isFlipHorizontal() {
		return flipHorizontal;
	}

	public void setFlipHorizontal(boolean flipHorizontal) {
		this.flipHorizontal = flipHorizontal;
		fireModified();
	}

	public boolean isFlipVertical() {
		return flipVertical;
	}

	public void setFlipVertical(boolean flipVertical) {
		this.flipVertical = flipVertical;
		fireModified();
	}

	public AbstractViewpoint getOverrideViewpoint() {
		return overrideViewpoint.resolve();
	}

	public void setOverrideViewpoint(AbstractViewpoint overrideViewpoint) {
		// Wraps the viewpoint in a new Reference owned by this graphic rather than storing the
		// object directly.
		this.overrideViewpoint = new Reference<AbstractViewpoint>(this, overrideViewpoint);
		fireModified();
	}

	public InterpFunction getInterpFunction() {
		return interpFunction;
	}

	public void setInterpFunction(InterpFunction interpFunction) {
		this.interpFunction = interpFunction;
		fireModified();
	}

	public boolean isInteractiveWhenAnimating() {
		return interactiveWhenAnimating;
	}

	public void setInteractiveWhenAnimating(boolean interactiveWhenAnimating) {
		this.interactiveWhenAnimating = interactiveWhenAnimating;
		fireModified();
	}

	public Color getHazeColor() {
		return hazeColor;
	}

	/**
	 * Keeps the haze RGB but replaces its alpha with hazeAmount scaled to 0..255 and truncated,
	 * e.g. 0.5 gives 127; an amount outside 0..1 yields an alpha the Color constructor rejects
	 * with IllegalArgumentException.
	 */
	public Color getHazeBlendColor() {
		int hazeAlpha = (int) (hazeAmount * 255);
		return new Color(hazeColor.getRed(), hazeColor.getGreen(), hazeColor.getBlue(), hazeAlpha);
	}

	public void setHazeColor(Color hazeColor) {
		// Checked only when JVM assertions are enabled; otherwise a null color is stored and fails
		// later during haze rendering.
		assert hazeColor != null : "hazeColor is null";
		this.hazeColor = hazeColor;
		fireModified();
	}

	public float getHazeAmount() {
		return hazeAmount;
	}

	public void setHazeAmount(float hazeAmount) {
		this.hazeAmount = hazeAmount;
		fireModified();
	}

	public float getMarginFade() {
		return marginFade;
	}

	public void setMarginFade(float marginFade) {
		this.marginFade = marginFade;
		fireModified();
	}

	public boolean tracksCamera() {
		return tracksCamera;
	}

	public void setTracksCamera(boolean isTrackCamera) {
		this.tracksCamera = isTrackCamera;
		fireModified();
	}

	public List<SceneLayerState> getAttachedStates() {
		return attachedStates.resolve();
	}

	/**
	 * Changes the list returned by resolve() and then reports the modification.
	 */
	public void clearAttachedStates() {
		attachedStates.resolve().clear();
		fireModified();
	}

	public void addAttachedState(SceneLayerState state) {
		attachedStates.resolve().add(state);
		fireModified();
	}

	public void removeAttachedState(SceneLayerState state) {
		attachedStates.resolve().remove(state);
		fireModified();
	}

	public abstract boolean isAnimated();

	public abstract boolean isEmpty();

	/**
	 * One image is cached: it is reused when the fraction equals the last one rendered, or for any
	 * fraction when the graphic is not animated. A null render is cached as null, so the next call
	 * renders again.
	 */
	public final BufferedImage getImage(float elapsedFraction) {
		// If we have a cached image and this graphic can't change, return it.
		if (finalCacheImage != null && (elapsedFraction == lastElapsedFraction || !isAnimated())) {
			return finalCacheImage;
		}

		BufferedImage result = getImage(elapsedFraction, EnumSet.allOf(ImageEffect.class));

		// Cache final image for performance
		finalCacheImage = result;
		lastElapsedFraction = elapsedFraction;

		return result;
	}

	public final BufferedImage getImage(float elapsedFraction, Set<ImageEffect> effects) {
		// The subclass receives the fraction after interpFunction maps it, not the raw elapsed
		// fraction.
		BufferedImage result = getImageImpl(interpFunction.getInterpFraction(elapsedFraction),
				effects.contains(ImageEffect.SCALE_TO_OUTPUT));

		// Primitive graphics can return null, but we can still draw haze on other surfaces.
		if (result == null) {
			// With no frame, haze is drawn source-over onto the blank destination buffer, giving a
			// full-size tinted layer; otherwise null is returned.
			if (hazeAmount > 0f && effects.contains(ImageEffect.HAZE)) {
				return getHazeImage(getDestinationImage(), false);
			}
			return null;
		}

		// The order matters: flipping comes first, haze with mask true uses SrcAtop to tint only
		// the pixels already drawn, and margin fade runs last so the haze fades out with the
		// image.
		if (effects.contains(ImageEffect.FLIP)) {
			result = getFlippedImage(result);
		}
		if (effects.contains(ImageEffect.HAZE)) {
			result = getHazeImage(result, true);
		}
		if (effects.contains(ImageEffect.MARGIN_FADE)) {
			result = getMarginFadeImage(result);
		}
		return result;
	}

	/**
	 * Override wins; otherwise the enclosing SceneLocation's viewpoint is used, so a graphic with
	 * neither fails with a NullPointerException.
	 */
	public Viewpoint getViewpoint() {
		Viewpoint overrideViewpoint = getOverrideViewpoint();
		if (overrideViewpoint != null) {
			return overrideViewpoint;
		}
		return this.<SceneLocation>getAncestorByType(SceneLocation.class).getViewpoint();
	}

	public abstract int getDurationInMillis();

	/**
	 * Starts from a fresh copy of the source offset, so translating it does not touch stored
	 * state.
	 */
	public final Point getCurrentOffset(GridCoords gridCoords, float elapsedFraction) {
		Point result = getSourceTotalOffset();

		// If moving camera, add a compensating offset
		if (isMovingWindow) {

			// Moving window compensation offset uses scene coordinates
			int mwOffsetX = (int) Math.round(PatchworkProject.CARD_SIZE * -gridCoords.getColDouble());
			int mwOffsetY = (int) Math.round(PatchworkProject.CARD_SIZE * -gridCoords.getRowDouble());
			result.translate(mwOffsetX, mwOffsetY);
		}

		// Add any additional offset specific to subclass
		Point additionalOffset = getAdditionalOffset(interpFunction.getInterpFraction(elapsedFraction));
		if (additionalOffset != null) {
			result.translate(additionalOffset.x, additionalOffset.y);
		}
		return result;
	}

	public final Rectangle4d getOutputBounds() {
		// Scales the full card rectangle by the effective margins region, inherited or default
		// when this graphic has none of its own.
		return PatchworkProject.CARD_RECT.fromProportional(getMarginsRegion());
	}

	public final Dimension getOutputSize() {
		return getOutputBounds().getSize();
	}

	public void clearCacheImage() {
		finalCacheImage = null;
	}

	// Invalidate this graphic's cached image when a descendant is modified
	@Override
	protected void descendantModified(List<ProjectComponent> modifiedPath) {
		super.descendantModified(modifiedPath);
		clearCacheImage();
		lastElapsedFraction = -1f;
	}

	/**
	 * Shorthand for a frame already scaled to the output size.
	 */
	protected final BufferedImage getImageImpl(float elapsedFraction) {
		return getImageImpl(elapsedFraction, true);
	}

	protected abstract BufferedImage getImageImpl(float elapsedFraction, boolean scaleToOutput);

	/**
	 * Receives the interpolated fraction; null means no extra offset.
	 */
	protected Point getAdditionalOffset(float elapsedFraction) {
		return null;
	}

	/**
	 * Returns one shared ARGB buffer of output size, reallocated only when that size changes; its
	 * pixels are not cleared here, so anything drawn on it stays for later callers.
	 */
	protected final BufferedImage getDestinationImage() {

		// Reallocate image buffer if necessary
		Dimension outputSize = getOutputBounds().getSize();
		if (blankImage == null || blankImage.getWidth() != outputSize.width || blankImage.getHeight() != outputSize.height) {
			blankImage = new BufferedImage(outputSize.width, outputSize.height, BufferedImage.TYPE_INT_ARGB);
		}
		return blankImage;
	}

	/**
	 * Writes name plus .png into the snapshot directory; an IOException is printed and not thrown
	 * to the caller.
	 */
	protected final void saveSnapshot(BufferedImage image, String name) {
		File snapshotDir = PatchworkComposerProperties.getIODirectory(IOFileType.SNAPSHOT);
		try {
			ImageUtils.saveImage(image, new File(snapshotDir, name + ".png"));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the source unchanged when neither flip is set; otherwise each target pixel copies
	 * its mirror, e.g. width 4 maps x=0 to source x=3.
	 */
	private BufferedImage getFlippedImage(BufferedImage source) {
		if (!flipHorizontal && !flipVertical) {
			return source;
		}

		int width = source.getWidth();
		int height = source.getHeight();

		BufferedImage flipped = new BufferedImage(width, height, source.getType());
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int xAdj = (flipHorizontal) ? width - x - 1 : x;
				int yAdj = (flipVertical) ? height - y - 1 : y;
				flipped.setRGB(x, y, source.getRGB(xAdj, yAdj));
			}
		}

		return flipped;
	}

	/**
	 * A zero amount returns the input image itself; any other amount copies it into a new image,
	 * and only a positive amount draws the tint. mask true uses SrcAtop so transparent areas stay
	 * transparent, while false fills the whole rectangle.
	 */
	private final BufferedImage getHazeImage(BufferedImage clearImage, boolean mask) {
		if (hazeAmount == 0f) {
			return clearImage;
		}

		BufferedImage result = new BufferedImage(clearImage.getWidth(), clearImage.getHeight(), clearImage.getType());
		Graphics2D g = result.createGraphics();

		g.drawImage(clearImage, 0, 0, null);

		if (hazeAmount > 0f) {
			Color hazeBlendColor = getHazeBlendColor();
			g.setColor(hazeBlendColor);
			g.setComposite(mask ? AlphaComposite.SrcAtop : AlphaComposite.SrcOver);
			g.fillRect(0, 0, result.getWidth(), result.getHeight());
		}

		g.dispose();

		return result;
	}

	/**
	 * Works on a copy, so the image passed in is never handed to fadeMargins. The solid area's
	 * size is interpolated by marginFade between the output bounds' size and CARD_SIZE, and its
	 * origin is the negated output origin scaled by marginFade; fadeMargins then fades everything
	 * outside it.
	 */
	private final BufferedImage getMarginFadeImage(BufferedImage image) {
		if (marginFade == 0f) {
			return image;
		}

		// Copy image to output
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		Graphics2D g = result.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();

		// Get fade bounds in output coordinates
		Rectangle4d outputBounds = getOutputBounds();

		double solidWidth = MathUtils.interpolate(marginFade, outputBounds.getWidth(), PatchworkProject.CARD_SIZE);
		double solidHeight = MathUtils.interpolate(marginFade, outputBounds.getHeight(), PatchworkProject.CARD_SIZE);

		Rectangle4d solidImageRect = new Rectangle4d(-outputBounds.getX() * marginFade, -outputBounds.getY() * marginFade, solidWidth,
				solidHeight);

		return ImageUtils.fadeMargins(result, solidImageRect);
	}

	/**
	 * Null means this graphic has no margins of its own and inherits them through
	 * getMarginsRegion.
	 */
	private Rectangle4d marginsRegion;
	private boolean isMovingWindow;
	private boolean tracksCamera;
	private final Point sourceGridOffset;
	private final Point sourcePixelOffset;
	private boolean flipHorizontal;
	private boolean flipVertical;
	private Reference<AbstractViewpoint> overrideViewpoint;
	private boolean interactiveWhenAnimating;
	private InterpFunction interpFunction = InterpFunction.NONE;
	private Color hazeColor = Color.WHITE;
	/**
	 * Zero disables haze entirely; the blend alpha derived from it expects a value from 0 to 1.
	 */
	private float hazeAmount = 0f;
	private float marginFade = 0f;
	private ReferenceList<SceneLayerState> attachedStates;

	// Cache of final rendered graphic output
	private float lastElapsedFraction = -1f;
	private BufferedImage finalCacheImage;
	/**
	 * Reused destination buffer held by getDestinationImage, sized to the current output bounds.
	 */
	private BufferedImage blankImage;
}
