/*
 * Loads an animation's frames, either from numbered image files in a directory or from in-memory
 * images, and stores each frame trimmed to its visible pixels. Four parallel lists, indexed by
 * frame, hold the trimmed image, the frame's full size, where the visible region sat inside it,
 * and the frame's source number. Frames can first be cut to a shared viewport, given as a fraction
 * of the frame so that it fits any frame size. getFrameImage rebuilds a frame at any output size
 * by scaling the trimmed pixels back to their original place.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SpriteSequence
{
	private final String name;
	/**
	 * Entry is null for a frame with no visible pixels; otherwise the frame trimmed to its visible
	 * region.
	 */
	private final List<BufferedImage> croppedFrameImages;
	/**
	 * Size of each frame after the viewport crop and before trimming; getFrameImage scales from
	 * this size.
	 */
	private final List<Dimension> frameDimensions;
	/**
	 * Visible region of each frame, in the coordinates of the viewport-cropped frame; zero width
	 * or height marks an empty frame.
	 */
	private final List<Rectangle> frameNonEmptyBounds;
	/**
	 * Number from each frame's filename, or the frame's list position when frames come from
	 * memory.
	 */
	private final List<Integer> frameSourceIndices;
	
	/**
	 * Finds a file whose base name is exactly the sequence name plus "BOUNDS" and returns that
	 * image's visible region as a fraction of its size. Returns null if no such file exists; if
	 * several match, the last one listed wins.
	 */
	public static Rectangle4d getViewportProportional(
			String name, File directory) throws IOException
	{
		Rectangle4d result = null;
		Pattern boundsPattern = Pattern.compile(name + "BOUNDS");
		
		for (File animFile : directory.listFiles())
		{
			String fileBase = FileUtils.getFilenameWithoutExtension(animFile.getName());
			if (boundsPattern.matcher(fileBase).matches())
			{
				BufferedImage boundsImage = ImageIO.read(animFile);
				Rectangle4d sourceRect = new Rectangle4d(0, 0,
						boundsImage.getWidth(), boundsImage.getHeight());
				result = sourceRect.toProportional(
						new Rectangle4d(ImageUtils.getVisibleRegion(boundsImage)));
			}
		}
		
		return result;
	}
	
	public SpriteSequence(String name, File directory) throws IOException
	{
		this(name, directory, getViewportProportional(name, directory));
	}
	
	/**
	 * Frames are appended in the order the directory listing returns them, and each source number
	 * is parsed from the last three digits of the name, so "walk007" gives 7. A null viewport
	 * keeps the whole frame.
	 */
	public SpriteSequence(String name, File directory,
			Rectangle4d viewportProportional) throws IOException
	{
		this.name = name;
		croppedFrameImages = new ArrayList<BufferedImage>();
		frameDimensions = new ArrayList<Dimension>();
		frameNonEmptyBounds = new ArrayList<Rectangle>();
		frameSourceIndices = new ArrayList<Integer>();
		
		Pattern framePattern = Pattern.compile(
				name + "[0-9]{" + FRAME_PATTERN_DIGITS + "}");
		
		File[] files = directory.listFiles();
		// listFiles returns null when the path is not a readable directory, which leaves an empty
		// sequence.
		if (files == null)
			return;
		
		for (File file : files)
		{
			String fileBase = FileUtils.getFilenameWithoutExtension(file.getName());
			if (framePattern.matcher(fileBase).matches())
			{
				BufferedImage frameImage = ImageIO.read(file);
				int frameSourceIndex = Integer.parseInt(fileBase.substring(
						fileBase.length() - FRAME_PATTERN_DIGITS));
				frameSourceIndices.add(frameSourceIndex);
				addRawFrameImage(frameImage, viewportProportional);
			}
		}
	}
	
	/**
	 * Source numbers follow list order, starting at 0.
	 */
	public SpriteSequence(String name, List<BufferedImage> rawFrameImages,
			Rectangle4d viewportProportional)
	{
		this.name = name;
		croppedFrameImages = new ArrayList<BufferedImage>();
		frameDimensions = new ArrayList<Dimension>();
		frameNonEmptyBounds = new ArrayList<Rectangle>();
		frameSourceIndices = new ArrayList<Integer>();
		
		int index = 0;
		for (BufferedImage frameImage : rawFrameImages)
		{
			frameSourceIndices.add(index++);
			addRawFrameImage(frameImage, viewportProportional);
		}
	}
	
	/**
	 * Stores the given lists directly, so they must be the same length and index-aligned; source
	 * numbers become 0..n-1.
	 */
	public SpriteSequence(String name, List<BufferedImage> croppedFrameImages,
			List<Dimension> frameDimensions, List<Rectangle> frameNonEmptyBounds)
	{
		this.name = name;
		this.croppedFrameImages = croppedFrameImages;
		this.frameDimensions = frameDimensions;
		this.frameNonEmptyBounds = frameNonEmptyBounds;
		
		frameSourceIndices = new ArrayList<Integer>(croppedFrameImages.size());
		for (int i = 0; i < croppedFrameImages.size(); i++)
			frameSourceIndices.add(i);
	}
	
	public String getName()
	{
		return name;
	}
	
	public List<BufferedImage> getFrameImages(Dimension imageSize)
	{
		List<BufferedImage> result = new ArrayList<BufferedImage>();
		
		for (int i = 0; i < frameNonEmptyBounds.size(); i++)
			result.add(getFrameImage(i, imageSize));
		
		return result;
	}
	
	/**
	 * Returns null for an index past the end. With a null size it returns the stored trimmed
	 * image, which is itself null for an empty frame.
	 */
	public BufferedImage getFrameImage(int index, Dimension destSize)
	{
		if (index >= croppedFrameImages.size())
			return null;
		
		Rectangle bounds = frameNonEmptyBounds.get(index);
		BufferedImage croppedImage = croppedFrameImages.get(index);
		
		if (destSize != null)
		{
			BufferedImage resultImage = new BufferedImage(
					destSize.width, destSize.height, BufferedImage.TYPE_INT_ARGB);
			
			// An empty frame yields a fully transparent canvas of the requested size.
			if (bounds.width > 0 && bounds.height > 0)
			{
				Dimension sourceSize = frameDimensions.get(index);
				
				Graphics2D g = (Graphics2D)resultImage.getGraphics();
				AffineTransform scaleTransform = new AffineTransform();
				// Scaling per axis maps the whole source frame onto the canvas; for a 200x100
				// frame into 100x50, visible pixels drawn at (40,20) land at (20,10).
				scaleTransform.setToScale(
						destSize.getWidth() / sourceSize.getWidth(),
						destSize.getHeight() / sourceSize.getHeight());
				
				g.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				
				g.setTransform(scaleTransform);
				g.drawImage(croppedImage, bounds.x, bounds.y, null);
				
				g.dispose();
			}
			
			return resultImage;
		}
		else
		{
			return croppedImage;
		}
	}
	
	public List<Integer> getFrameSourceIndices()
	{
		return frameSourceIndices;
	}
	
	/**
	 * Must keep all four lists in step: each call appends exactly one entry to the three data
	 * lists, and callers append the source number.
	 */
	private void addRawFrameImage(BufferedImage frameImage,
			Rectangle4d viewportProportional)
	{
		if (viewportProportional != null)
		{
			Rectangle4d sourceRect = new Rectangle4d(0, 0,
					frameImage.getWidth(), frameImage.getHeight());
			// The fractional viewport is turned into pixels for this frame's own size, so frames
			// of different sizes are cut at the same relative place.
			Rectangle viewportBounds = sourceRect.fromProportional(
					viewportProportional).asAWTRectangle();
			frameImage = ImageUtils.safeSubimage(frameImage,
					viewportBounds.x, viewportBounds.y,
					viewportBounds.width, viewportBounds.height);
		}
		
		Dimension frameSize = new Dimension(
				frameImage.getWidth(), frameImage.getHeight());
		Rectangle nonEmptyBounds = ImageUtils.getVisibleRegion(frameImage);
		
		frameDimensions.add(frameSize);
		frameNonEmptyBounds.add(nonEmptyBounds);
		
		// Fully transparent frames are stored as null; others are cropped to their visible region
		if (nonEmptyBounds.width == 0 || nonEmptyBounds.height == 0)
		{
			frameImage = null;
		}
		else if (!frameSize.equals(nonEmptyBounds.getSize()))
		{
			frameImage = ImageUtils.safeSubimage(frameImage,
					nonEmptyBounds.x, nonEmptyBounds.y,
					nonEmptyBounds.width, nonEmptyBounds.height);
		}
		
		croppedFrameImages.add(frameImage);
	}
	
	/**
	 * Frame files must end in exactly this many digits after the name.
	 */
	private static final int FRAME_PATTERN_DIGITS = 3;
}
