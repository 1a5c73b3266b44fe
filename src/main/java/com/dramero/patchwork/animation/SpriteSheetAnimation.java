/*
 * Plays a directory of numbered frame images as a timed animation, using a sprite sheet built from
 * the same directory for the frame pixels. The constructor reads the frame numbers from the sorted
 * file names and sets the duration from the span between the first and last numbers at a fixed
 * source rate. As elapsed time changes, the current frame index is moved along the sheet's frames,
 * and frames are rendered at the output size on first display and then cached.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.generate.Card;
import com.dramero.patchwork.render.RenderResourceIO;
import com.dramero.patchwork.util.MathUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SpriteSheetAnimation extends ImageAnimation
{
	public static SpriteSheetAnimation get(String animationName,
			Dimension outputImageSize) throws IOException
	{
		return get(RenderResourceIO.getInstance().getAnimInputDir(),
				animationName, outputImageSize);
	}
	
	/**
	 * The animation's name is the last component of its directory, and its frame files must start
	 * with that name.
	 */
	public static SpriteSheetAnimation get(File animParentDirectory,
			String animationName, Dimension outputImageSize) throws IOException
	{
		File inputDirectory = new File(animParentDirectory, animationName);
		return new SpriteSheetAnimation(inputDirectory, outputImageSize);
	}
	
	public String getName()
	{
		return name;
	}
	
	public File getAnimationDir()
	{
		return animationDir;
	}
	
	public BufferedImage getSheetImage()
	{
		return sequence.getSheetImage();
	}
	
	public List<Point> getFrameOffsets()
	{
		return sequence.getFrameOffsets();
	}
	
	public int getFrameCount()
	{
		// Counts the numbered frame files found in the directory.
		return frameSourceIndices.size();
	}
	
	public int getColumnCount()
	{
		return sequence.getGridColumns();
	}
	
	public int getRowCount()
	{
		return sequence.getGridRows();
	}
	
	/**
	 * Sets the animation duration, preserving the source frame rate.
	 * 
	 * @param fps  The frames per second that the data came sourced at.
	 */
	public void setFramesPerSecond(int fps)
	{
		// Needs at least one frame number; an empty list throws here. The span uses source
		// numbers, so gaps in numbering lengthen the animation: frames 0 to 24 at 12 fps give 24 /
		// 12 * 1000 = 2000 ms.
		int firstSourceIndex = frameSourceIndices.get(0);
		int lastSourceIndex = frameSourceIndices.get(frameSourceIndices.size() - 1);
		setDurationInMillis((int)((float)(lastSourceIndex - firstSourceIndex) / fps * 1000f));
	}
	
	@Override
	public BufferedImage getCurrentImage()
	{
		// All frames are rendered once at the output size and reused for later calls.
		if (frameImages == null)
			frameImages = sequence.getFrameImages(outputImageSize);
		
		return frameImages.get(currentFrameIndex);
	}
	
	@Override
	protected void elapsedFractionChanged(float elapsedFraction)
	{
		int lastFrameIndex = sequence.getFrameCount() - 1;
		// The fraction is mapped across the sheet's frames, rounded to the nearest one and clamped
		// so that out-of-range fractions stay on the first or last frame.
		int frameIndex = (int)Math.round(MathUtils.interpolate(
				elapsedFraction, 0, lastFrameIndex));
		currentFrameIndex = MathUtils.clamp(frameIndex, 0, lastFrameIndex);
	}
	
	private SpriteSheetAnimation(File animationDir,
			Dimension outputImageSize) throws IOException
	{
		this.animationDir = animationDir;
		this.outputImageSize = outputImageSize;
		name = animationDir.getName();
		
		Pattern framePattern = Pattern.compile(
				name + "[0-9]{" + FRAME_PATTERN_DIGITS + "}");
		File[] animFiles = animationDir.listFiles();
		// Sorted, as the sprite sheet sorts its frames, so the indices follow the frame numbers.
		Arrays.sort(animFiles);
		
		frameSourceIndices = getFrameSourceIndices(animFiles, framePattern);
		// The sheet is built at card size; scaling to the output size happens in getCurrentImage.
		sequence = new SpriteSheet(name, animationDir, Card.CARD_SIZE, 0);
		setFramesPerSecond(SOURCE_FPS);
	}
	
	private List<Integer> getFrameSourceIndices(
			File[] animFiles, Pattern framePattern)
	{
		List<Integer> result = new ArrayList<Integer>();
		
		for (File animFile : animFiles)
		{
			String fileBase = FileUtils.getFilenameWithoutExtension(animFile.getName());
			if (framePattern.matcher(fileBase).matches())
			{
				int frameSourceIndex = Integer.parseInt(fileBase.substring(
						fileBase.length() - FRAME_PATTERN_DIGITS));
				result.add(frameSourceIndex);
			}
		}
		
		return result;
	}
	
	private final String name;
	private final File animationDir;
	private final Dimension outputImageSize;
	
	private final List<Integer> frameSourceIndices;
	private SpriteSheet sequence;
	
	private int currentFrameIndex = 0;
	private List<BufferedImage> frameImages;
	
	private static final int FRAME_PATTERN_DIGITS = 3;
	/**
	 * Rate that frame numbers are assumed to be spaced at when the duration is set.
	 */
	private static final int SOURCE_FPS = 12;
}
