/*
 * Holds the settings for one animation, keeps a sprite sheet built from them and returns the frame
 * that matches an elapsed fraction of playback. Transcoder turns the settings into string
 * attributes and back. getSpriteSheet, saveFrameImages, frame lookup, duration, publish and
 * preload first call updateSpriteSheet, which does work only while updateSequenceRequired is set.
 * That flag is set on construction and by the name and crop setters. updateSpriteSheet loads a
 * saved sheet, or rebuilds one from frame files through updateFromFrameImages, and setSpriteSheet
 * keeps frameCount, currentFrameIndex and durationMillis matched to the sheet in use.
 */
package com.dramero.patchwork.app.scenecomposer.model.graphic;

import com.dramero.patchwork.animation.SpriteSequence;
import com.dramero.patchwork.animation.SpriteSheet;
import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.resource.ResourceManager;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.apache.log4j.Logger;

public class SpriteSequenceGraphic extends LocationLayerGraphic {
	/**
	 * Decoding overrides a field only when its attribute is present, so absent attributes keep the
	 * field defaults (12 fps, pre-cropped, 0.3 shadow alpha, 650 sheet width). animationName is
	 * copied as is, so a missing name leaves the graphic empty.
	 */
	public static class Transcoder extends LocationLayerGraphic.Transcoder<SpriteSequenceGraphic> {
		private static final String ELEMENT_NAME = "SpriteSequenceGraphic";
		private static final String ATTR_ANIM_NAME = "animationName";
		private static final String ATTR_FPS = "framesPerSecond";
		private static final String ATTR_CROPPED = "isPreCropped";
		private static final String ATTR_SHADOW_ALPHA = "shadowAlpha";
		private static final String ATTR_MAX_SHEET_WIDTH = "maxSheetWidth";

		public Transcoder() {
			super(ELEMENT_NAME, SpriteSequenceGraphic.class);
		}

		@Override protected void getAttributes(SpriteSequenceGraphic object, Map<String, String> destination) {
			super.getAttributes(object, destination);
			destination.put(ATTR_ANIM_NAME, object.animationName);
			destination.put(ATTR_FPS, Float.toString(object.framesPerSecond));
			destination.put(ATTR_CROPPED, Boolean.toString(object.isPreCropped));
			destination.put(ATTR_SHADOW_ALPHA, Float.toString(object.shadowAlpha));
			destination.put(ATTR_MAX_SHEET_WIDTH, Integer.toString(object.maxSheetWidth));
		}

		@Override protected SpriteSequenceGraphic decodeGraphic(String id, Map<String, String> attributes, 
		                                                MultiMap<String, Object> decodedChildren) {
			SpriteSequenceGraphic result = new SpriteSequenceGraphic(id);

			result.animationName = attributes.get(ATTR_ANIM_NAME);
			String fpsStr = attributes.get(ATTR_FPS);
			if (fpsStr != null) result.framesPerSecond = Float.parseFloat(fpsStr);
			if (attributes.containsKey(ATTR_CROPPED)) result.isPreCropped = Boolean.valueOf(attributes.get(ATTR_CROPPED));
			if (attributes.containsKey(ATTR_SHADOW_ALPHA)) 
				result.shadowAlpha = Float.valueOf(attributes.get(ATTR_SHADOW_ALPHA));
			if (attributes.containsKey(ATTR_MAX_SHEET_WIDTH))
				result.maxSheetWidth = Integer.valueOf(attributes.get(ATTR_MAX_SHEET_WIDTH));

			return result;
		}
	}

	public SpriteSequenceGraphic(String id) {
		super(id);
	}

	public String getAnimationName() {
		return animationName;
	}

	public void setAnimationName(String animationName) {
		this.animationName = animationName;
		// Only marks the sheet stale; the next read through updateSpriteSheet reloads or rebuilds
		// it.
		updateSequenceRequired = true;
		fireModified();
	}

	public File getAnimationDirectory() {
		if (animationName == null) return null;
		return new File(getIODirectory(IOFileType.ANIMATION_ROOT), animationName);
	}

	public int getFramesCount() {
		return frameCount;
	}

	public float getFramesPerSecond() {
		return framesPerSecond;
	}

	public void setFramesPerSecond(float fps) {
		this.framesPerSecond = fps;
		// Recomputes duration from the current frameCount; the sheet itself does not need
		// reloading for a rate change.
		updateDuration();
		fireModified();
	}

	public boolean isPreCropped() {
		return isPreCropped;
	}

	public void setPreCropped(boolean isPreCropped) {
		this.isPreCropped = isPreCropped;
		updateSequenceRequired = true;
		fireModified();
	}

	public int getMaxSheetWidth() {
		return maxSheetWidth;
	}

	public void setMaxSheetWidth(int maxSheetWidth) {
		this.maxSheetWidth = maxSheetWidth;
		// The flag is not set here, so a new width only takes effect the next time
		// updateFromFrameImages builds a sheet.
		fireModified();
	}

	public float getShadowAlpha() {
		return shadowAlpha;
	}

	public void setShadowAlpha(float shadowAlpha) {
		this.shadowAlpha = shadowAlpha;
		// Shadow alpha is applied only in compositeFrame, so the new value shows after the next
		// rebuild from frame images.
		fireModified();
	}

	/**
	 * With no animation name, this clears the sheet to null, which sets frameCount and duration to
	 * 0. An IOException is logged and also ends with a null sheet, because setSpriteSheet runs
	 * after the try block either way.
	 */
	public void updateFromFrameImages() {
		SpriteSheet spriteSheet = null;

		if (animationName != null) {
			try {
				List<BufferedImage> frameImages = new ArrayList<BufferedImage>();

				File animationDir = getAnimationDirectory();
				if (animationDir == null) return;

				Rectangle4d viewport = null;
				Dimension renderSize = getOutputBounds().getSize();
				// Frames that are not pre-cropped are cut to the scene viewport narrowed to the
				// margins region and rendered at the card size narrowed the same way. Pre-cropped
				// frames use no viewport and render at the output bounds size.
				if (!isPreCropped) {
					viewport = getAncestorByType(SceneLocation.class).getViewportProportional(false);
					viewport = viewport.fromProportional(getMarginsRegion());
					renderSize = PatchworkProject.CARD_RECT.fromProportional(getMarginsRegion()).getSize();
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Viewport: "+viewport);
					LOGGER.debug("Render size: "+renderSize);
				}

				// Shadow frames come from a sequence named with the "SH" suffix. That list may be
				// shorter than the fill list, and frames past its end get no shadow.
				SpriteSequence shadowSequence = new SpriteSequence(animationName+SHADOW_SUFFIX, animationDir, viewport);
				List<BufferedImage> shadowImages = shadowSequence.getFrameImages(renderSize);

				SpriteSequence sequence = new SpriteSequence(animationName, animationDir, viewport);
				List<BufferedImage> fillImages = sequence.getFrameImages(renderSize);

				// Trace frames are read from an already saved sheet named with ".TR"; if it cannot
				// be loaded, no trace is drawn.
				SpriteSheet traceSheet = loadSpriteSheet(animationName+".TR");

				// Composite fill image, trace image and shadow image
				for(int i=0; i<fillImages.size(); i++) {
					BufferedImage foregroundImage = fillImages.get(i);
					BufferedImage traceImage = (traceSheet == null ? null : traceSheet.getFrameImage(i, renderSize, SHEET_MARGIN_ADJUST));
					BufferedImage shadowImage = (i >= shadowImages.size() ? null : shadowImages.get(i));
					frameImages.add(compositeFrame(traceImage, foregroundImage, shadowImage));
				}

				// Saving into the animation directory lets later updateSpriteSheet calls load this
				// sheet instead of compositing again.
				spriteSheet = new SpriteSheet(animationName, frameImages, SHEET_CELL_PADDING, maxSheetWidth, getOutputSize());
				spriteSheet.save(animationDir);
			}
			catch (IOException e) {
				LOGGER.warn("Failed to update animation "+getID()+": "+e.getMessage());
			}
		}

		setSpriteSheet(spriteSheet);
		updateSequenceRequired = false;
		fireModified();
	}

	public SpriteSheet getSpriteSheet() {
		updateSpriteSheet();
		return spriteSheet;
	}

	/**
	 * Writes each frame as a PNG at the output size.
	 */
	public void saveFrameImages(File directory) {
		updateSpriteSheet();

		try {
			spriteSheet.writeFrameImages(directory, "png", getOutputSize(), 0);
		}
		catch (IOException e) {
			LOGGER.warn("Failed to write frame images for "+getID()+": "+e.getMessage());
		}
	}

	@Override public Icon getIcon() {
		return ICON;
	}

	@Override public boolean isAnimated() {
		return animationName != null;
	}

	/**
	 * Frame choice example: with frameCount 10, fraction 0.55 gives 5.5, which is floored to 5.
	 * Fraction 1.0 gives 10, which is clamped to 9. With frameCount 0, the index is 0 and the null
	 * sheet makes the result null.
	 */
	@Override public BufferedImage getImageImpl(float elapsedFraction, boolean doScale) {
		updateSpriteSheet();

		Dimension renderSize = getOutputBounds().getSize();

		int lastFrameIndex = frameCount-1;
		lastFrameIndex = Math.max(lastFrameIndex, 0);
		float frameIndexFloat = elapsedFraction * (lastFrameIndex + 1);
		int frameIndex = (int)MathUtils.clamp(Math.floor(frameIndexFloat), 0, lastFrameIndex);

		if (spriteSheet != null)
			return spriteSheet.getFrameImage(frameIndex, renderSize, SHEET_MARGIN_ADJUST);
		else
			return null;
	}

	@Override public int getDurationInMillis() {
		updateSpriteSheet();
		return durationMillis;
	}

	@Override public boolean isEmpty() {
		return animationName == null;
	}

	/**
	 * Returns false when there is no sheet, or when both published files were modified no earlier
	 * than this graphic. Otherwise it saves under the GUID and returns true; a failed save is only
	 * logged.
	 */
	@Override public boolean publish() {
		updateSpriteSheet();
		if (spriteSheet == null) return false;

		String guid = getGUID();
		long lastModified = getLastModified();
		long sheetLastModified = ResourceManager.getLastModification(SpriteSheet.getSheetImageFilename(guid));
		long propsLastModified = ResourceManager.getLastModification(SpriteSheet.getPropertiesFilename(guid));
		if (lastModified <= sheetLastModified && lastModified <= propsLastModified) return false;

		try {
			spriteSheet.save(ResourceManager.getPublishDir(), getGUID());
		} catch (IOException e) {
			LOGGER.warn("Failed to publish "+getID()+": "+e.getMessage());
		}
		return true;
	}

	@Override public void preload() {
		updateSpriteSheet();
	}

	/**
	 * Returns at once unless the flag is set, so repeated reads cost nothing once a sheet is
	 * loaded.
	 */
	private void updateSpriteSheet() {
		if (!updateSequenceRequired) return;

		SpriteSheet spriteSheet = null;

		// Published projects read the sheet from resources, others from the animation directory
		PatchworkProject project = (PatchworkProject)getPath().get(0);
		if (project.isPublished()) {
			String guid = getGUID();

			InputStream imageFile = ResourceManager.getInputStream(SpriteSheet.getSheetImageFilename(guid));
			InputStream propsFile = ResourceManager.getInputStream(SpriteSheet.getPropertiesFilename(guid));
			// Both the image stream and the properties stream must exist before a published sheet
			// is loaded.
			if (imageFile != null && propsFile != null)
				spriteSheet = SpriteSheet.load(imageFile, propsFile);
		}
		else
			spriteSheet = loadSpriteSheet(animationName);

		// When no saved sheet is found, the sheet is rebuilt from frame images and saved, so the
		// next load finds it.
		if (spriteSheet != null)
			setSpriteSheet(spriteSheet);
		else
			updateFromFrameImages();

		currentFrameIndex = Math.min(currentFrameIndex, getFramesCount()-1);
		updateDuration();

		updateSequenceRequired = false;
	}

	private SpriteSheet loadSpriteSheet(String name) {
		File animationDir = getAnimationDirectory();
		if (animationDir == null) return null;
		return SpriteSheet.load(animationDir, name);
	}

	/**
	 * A null sheet resets frameCount and currentFrameIndex to 0. Otherwise the index is kept
	 * within the new frame count.
	 */
	private void setSpriteSheet(SpriteSheet spriteSheet) {
		if (spriteSheet != null) {
			frameCount = spriteSheet.getFrameCount();
			currentFrameIndex = Math.min(currentFrameIndex, frameCount-1);
		}
		else {
			frameCount = 0;
			currentFrameIndex = 0;
		}
		this.spriteSheet = spriteSheet;
		updateDuration();
	}

	/**
	 * Example: 24 frames at 12 fps give 2000 ms. With a frame rate of 0 the float division gives
	 * Infinity, and the int cast turns that into Integer.MAX_VALUE.
	 */
	private void updateDuration() {
		if (frameCount == 0) durationMillis = 0;
		else {
			durationMillis = (int)(frameCount/framesPerSecond * 1000f);
		}
	}

	/**
	 * Draws the layers bottom to top: shadow at shadowAlpha, then fill at full opacity, then
	 * trace. The ARGB result takes the fill image's size. With neither overlay, the fill image
	 * itself is returned.
	 */
	private BufferedImage compositeFrame(BufferedImage traceImage, BufferedImage fillImage, BufferedImage shadowImage) {
		if ((traceImage == null) && (shadowImage == null)) return fillImage;

		BufferedImage result = new BufferedImage(fillImage.getWidth(), fillImage.getHeight(), 
		                                         BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();

		if (shadowImage != null) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowAlpha));
			g.drawImage(shadowImage, 0, 0, null);
		}

		g.setComposite(AlphaComposite.SrcOver);
		g.drawImage(fillImage, 0, 0, null);

		if (traceImage != null) {
			g.drawImage(traceImage, 0, 0, null);
		}

		return result;
	}

	public static final Icon ICON = IconLoader.loadIcon("silk/film.png");

	public static final String SHADOW_SUFFIX = "SH";

	/**
	 * Default for maxSheetWidth, which is passed to the SpriteSheet constructor when a sheet is
	 * built.
	 */
	public static final int DEFAULT_MAX_SHEET_WIDTH = 650;

	public static final float DEFAULT_SHADOW_ALPHA = 0.3f;

	private String animationName;
	private float framesPerSecond = 12.0f;
	private boolean isPreCropped = true;
	private int maxSheetWidth = DEFAULT_MAX_SHEET_WIDTH;
	private float shadowAlpha = DEFAULT_SHADOW_ALPHA;

	/**
	 * These fields are derived from the loaded sheet and are updated together through
	 * setSpriteSheet and updateDuration.
	 */
	private SpriteSheet spriteSheet;
	private int frameCount = 0;
	private int durationMillis = 0;
	private int currentFrameIndex = 0;
	private boolean updateSequenceRequired = true; // update on creation

	/**
	 * Padding and margin values passed to SpriteSheet when a sheet is built and when frames are
	 * read back.
	 */
	private static final int SHEET_CELL_PADDING = 4;
	private static final int SHEET_MARGIN_ADJUST = 2;

	private static final Logger LOGGER = Logger.getLogger(SpriteSequenceGraphic.class);
}
