package com.dramero.patchwork.animation;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.ColorComponent;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.image.ImageUtils;
import com.dramero.patchwork.util.xml.SimpleTranscoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Implements a sprite sheet suitable for use as an animation resource.
 * <p>
 * A sprite sheet consists of a single image that combines all of an animation's frames,
 * and a set of properties defining how to extract each frame from the image. The image is
 * stored as a PNG file. The properties are stored as an XML file.
 * <p>
 * Frames are laid out in a grid, starting in the upper left corner of the sheet
 * image, proceeding left to right along each row, and then continuing row by row
 * downwards.
 * 
 */
public class SpriteSheet implements Printable, Pageable {

	////////////////////////////////////////////////////////////////////////////
	// Static interface
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Gets the name of the sheet image file for a sprite sheet, given the sprite sheet's name.
	 * 
	 * @param name   The name of the sprite sheet.
	 * 
	 */
	public static String getSheetImageFilename(String name) {
		// The suffix sits before the extension, so a sheet named "walk" is stored as
		// "walk.SHEET.png".
		return name + SHEET_IMAGE_SUFFIX + ".png";
	}

	/**
	 * Gets the name of the properties file for a sprite sheet, given the sprite sheet's name.
	 * 
	 * @param name   The name of the sprite sheet.
	 * 
	 */
	public static String getPropertiesFilename(String name) {
		// The properties file follows the same scheme, for example "walk.PROPS.xml", so one name
		// locates both files of a pair.
		return name + PROPERTIES_SUFFIX + ".xml";
	}

	/**
	 * Loads a sprite sheet from a directory.
	 * 
	 * @param directory  The directory to load from.
	 * @param name       The name of the sprite sheet
	 * @return The loaded <code>SpriteSheet</code>, or <code>null</code> if one could not be
	 * loaded from the given file location.
	 * 
	 */
	public static SpriteSheet load(File directory, String name) {
		File imageFile = new File(directory, getSheetImageFilename(name));
		File propsFile = new File(directory, getPropertiesFilename(name));
		return load(imageFile, propsFile);
	}

	/**
	 * Loads a sprite sheet from an image/properties file pair.
	 * 
	 * @param imageFile  The image that contains all of the sprite sheet's frames.
	 * @param propsFile  The XML properties file that describes the sprite sheet.
	 * @return The loaded <code>SpriteSheet</code>, or <code>null</code> if one could not be
	 * loaded from the given file locations.
	 * 
	 */
	public static SpriteSheet load(File imageFile, File propsFile) {
		BufferedImage sheetImage = null;
		Document document = null;
		try {
			// Every failure below returns null rather than throwing, so callers must treat null as
			// "could not load". ImageIO.read also returns null for a format no reader accepts,
			// which the later check handles.
			sheetImage = ImageIO.read(imageFile);
			document = XMLUtils.getXMLDocument(propsFile, false);
		} catch (IOException e) {
			return null;
		} catch (ParserConfigurationException e) {
			return null;
		} catch (SAXException e) {
			return null;
		} catch (IndexOutOfBoundsException e) {
			return null;
		}

		// Both parts are required. The grid layout lives in the XML and the pixels live in the
		// image, and neither is usable alone.
		if (sheetImage == null || document == null) {
			return null;
		}

		// The transcoder holds the already read image, because the XML stores only the layout and
		// the decoded sheet takes its pixels from here.
		Transcoder transcoder = new Transcoder(sheetImage);
		return transcoder.decode(document.getDocumentElement());
	}

	/**
	 * Loads a sprite sheet from an image/properties stream pair.
	 * 
	 * @param imageFile  The image that contains all of the sprite sheet's frames.
	 * @param propsFile  The XML properties that describe the sprite sheet.
	 * @return The loaded <code>SpriteSheet</code>, or <code>null</code> if one could not be
	 * loaded from the given streams.
	 * 
	 */
	public static SpriteSheet load(InputStream imageFile, InputStream propsFile) {
		BufferedImage sheetImage = null;
		Document document = null;
		try {
			// This mirrors the file based loader, with the same null on failure contract.
			sheetImage = ImageIO.read(imageFile);
			document = XMLUtils.getXMLDocument(propsFile, false);
		} catch (IOException e) {
			return null;
		} catch (ParserConfigurationException e) {
			return null;
		} catch (SAXException e) {
			return null;
		} catch (IndexOutOfBoundsException e) {
			return null;
		}

		if (sheetImage == null || document == null) {
			return null;
		}

		Transcoder transcoder = new Transcoder(sheetImage);
		return transcoder.decode(document.getDocumentElement());
	}

	/**
	 * Each output frame is the layers of every input sheet drawn in list order at the origin, so
	 * later sheets paint over earlier ones. A sheet shorter than the longest contributes nothing
	 * to the frames past its own end.
	 */
	public static SpriteSheet composite(String name, List<SpriteSheet> toComposite, Dimension imageSize, int cellPadding) {
		int maxFrameCount = -1;
		for (SpriteSheet sequence: toComposite)
			maxFrameCount = Math.max(maxFrameCount, sequence.getFrameCount());

		List<BufferedImage> compositeImages = new ArrayList<BufferedImage>();
		for (int i = 0; i < maxFrameCount; ++i) {
			BufferedImage compositeImage = new BufferedImage(imageSize.width, imageSize.height, BufferedImage.TYPE_INT_ARGB);
			Graphics g = compositeImage.getGraphics();
			for (SpriteSheet sequence: toComposite) {
				if (i < sequence.getFrameCount()) {
					BufferedImage layerImage = sequence.getFrameImage(i, imageSize);
					g.drawImage(layerImage, 0, 0, null);
				}
			}
			g.dispose();
			compositeImages.add(compositeImage);
		}

		return new SpriteSheet(name, compositeImages, cellPadding);
	}

	/**
	 * Output frames stop at the shorter of the two sheets. A frame of toMask with no matching mask
	 * frame is dropped, not copied unmasked.
	 */
	public static SpriteSheet mask(SpriteSheet toMask, SpriteSheet mask, Dimension imageSize, int fudgeRadius) {
		List<BufferedImage> maskedImages = new ArrayList<BufferedImage>();
		for (int i = 0; i < toMask.getFrameCount(); ++i) {
			if (i < mask.getFrameCount()) {
				BufferedImage maskImage = createMask(mask.getFrameImage(i, imageSize), fudgeRadius);
				BufferedImage maskedImage = applyMask(toMask.getFrameImage(i, imageSize), maskImage);
				maskedImages.add(maskedImage);
			}
		}
		return new SpriteSheet(toMask.getName(), maskedImages, toMask.getCellPadding());
	}

	/**
	 * Detects the source frame indices from a directory of sprite sheet frames.
	 * <p>
	 * Frame image files are named after the animation, followed by a
	 * digit-padded frame number.
	 * 
	 * @param name The name of the animation.
	 * @param directory The directory containing the frame images.
	 * @return A list of image frame indices detected from the
	 * image filenames within the directory, in directory listing order.
	 * 
	 */
	public static List<Integer> getFrameSourceIndices(String name, File directory) {
		List<Integer> result = new ArrayList<Integer>();

		// A frame file matches only with exactly FRAME_PATTERN_DIGITS digits after the name, so
		// with 3 digits "walk007" matches while "walk07" and "walk0007" do not.
		Pattern framePattern = Pattern.compile(name + "[0-9]{" + FRAME_PATTERN_DIGITS + "}");

		File[] files = directory.listFiles();
		// listFiles returns null when the path is not a readable directory. That case yields an
		// empty list.
		if (files == null)
			return result;
		for (File animFile: files) {
			String fileBase = FileUtils.getFilenameWithoutExtension(animFile.getName());
			if (framePattern.matcher(fileBase).matches()) {
				// The trailing digits are the frame number, so "walk012" gives 12. Leading zeros
				// are dropped by parseInt.
				int frameSourceIndex = Integer.parseInt(fileBase.substring(fileBase.length() - FRAME_PATTERN_DIGITS));
				result.add(frameSourceIndex);
			}
		}

		return result;
	}

	////////////////////////////////////////////////////////////////////////////
	// Instance interface
	////////////////////////////////////////////////////////////////////////////

	public SpriteSheet(String name, BufferedImage sheetImage, List<Rectangle> frameBounds, int gridRows, int gridColumns, int cellPadding, Dimension outputFrameSize) {
		// This constructor takes an existing sheet as is. The frame bounds list is kept by
		// reference, not copied.
		this.name = name;
		this.sheetImage = sheetImage;
		this.frameNonEmptyBounds = frameBounds;
		this.gridRows = gridRows;
		this.gridColumns = gridColumns;
		this.cellPadding = cellPadding;
		this.outputFrameSize = outputFrameSize;
		// A zero row count would make the divisions below fail, so an empty grid gets a zero cell
		// size. Otherwise the cell size is recovered from the image, so the image must be an exact
		// multiple of the grid. For example, a 768x132 image with 3 rows and 12 columns gives
		// 64x44 cells.
		if (gridRows == 0)
			this.cellSize = new Dimension(0, 0);
		else
			this.cellSize = new Dimension(sheetImage.getWidth() / gridColumns, sheetImage.getHeight() / gridRows);
	}

	/**
	 * Constructs an in-memory <code>SpriteSheet</code> from a folder of frame images.
	 * <p>
	 * Frame image files are named after the animation, followed by a
	 * three-digit frame number. If the folder also holds an image named after
	 * the animation followed by <code>BOUNDS</code>, the visible region of that
	 * image is cropped from every frame and scaled to
	 * <code>frameImageSize</code>.
	 * 
	 * @param name The name of the animation.
	 * @param directory The directory containing the frame images.
	 * @param frameImageSize The width and height cropped frames are scaled to.
	 * @param cellPadding The number of pixels by which all frame images will
	 * be padded with blank space.
	 * @throws IOException If there is an exception when loading any frame
	 * image.
	 */
	public SpriteSheet(String name, File directory, int frameImageSize, int cellPadding) throws IOException {
		// Frame order follows the sorted names of the matching files.
		this(name, loadFrameImages(name, directory, frameImageSize), cellPadding);
	}

	public SpriteSheet(String name, List<BufferedImage> frameImages, int cellPadding) {
		this(name, frameImages, computeFrameBounds(frameImages), cellPadding, DEFAULT_MAX_SHEET_WIDTH, null);
	}

	public SpriteSheet(String name, List<BufferedImage> frameImages, int cellPadding, int maxSheetWidth, Dimension outputFrameSize) {
		this(name, frameImages, computeFrameBounds(frameImages), cellPadding, maxSheetWidth, outputFrameSize);
	}

	public SpriteSheet(String name, List<BufferedImage> frameImages, List<Rectangle> frameBounds, int cellPadding, int maxSheetWidth, Dimension outputFrameSize) {
		// Bounds and images must pair up by index, since each cell is cut from its image using the
		// bounds at the same position.
		assert frameImages.size() == frameBounds.size();

		// Cells are sized to the largest visible region, not to the full frame images, so
		// transparent borders cost no sheet space.
		Dimension maxFrameSize = getMaxSize(frameBounds);

		this.name = name;
		this.cellPadding = cellPadding;
		this.frameNonEmptyBounds = frameBounds;
		this.outputFrameSize = outputFrameSize;

		// The padding is applied on both sides. Visible regions of at most 60x40 with padding 2
		// give 64x44 cells.
		this.cellSize = new Dimension(
			maxFrameSize.width + 2 * cellPadding,
			maxFrameSize.height + 2 * cellPadding
		);

		// The column count is as many whole cells as fit in maxSheetWidth, for example 800 / 64 =
		// 12. The row count is enough rows to hold every frame, for example 30 frames give ceil(30
		// / 12) = 3 rows, which makes a 768x132 sheet.
		this.gridColumns = maxSheetWidth / cellSize.width;
		this.gridRows = (int)Math.ceil((float)frameImages.size() / this.gridColumns);

		int sheetWidth = gridColumns * cellSize.width;
		int sheetHeight = gridRows * cellSize.height;
		// With no frames the row count is 0 and the computed height is 0, so the size is raised to
		// at least 1x1 because BufferedImage rejects zero dimensions.
		this.sheetImage = new BufferedImage(Math.max(sheetWidth, 1 ), Math.max(sheetHeight, 1), BufferedImage.TYPE_INT_ARGB);

		Graphics2D g = (Graphics2D)sheetImage.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		int frameIndex = 0;
		// The labelled break stops at the last frame, so a partly filled final row leaves its
		// remaining cells blank. With no frames the row count is 0 and the loop never runs.
		x: for (int y = 0; y < gridRows; ++y) {
			for (int x = 0; x < gridColumns; ++x) {
				BufferedImage frameImage = frameImages.get(frameIndex);
				Rectangle thisFrameBounds = frameBounds.get(frameIndex);
				// A frame with an empty visible region still takes its cell, which it leaves
				// blank. This keeps frame index equal to cell position.
				if (thisFrameBounds.width > 0 && thisFrameBounds.height > 0) {
					BufferedImage cellImage = ImageUtils.safeSubimage(frameImage,
						thisFrameBounds.x, thisFrameBounds.y, thisFrameBounds.width, thisFrameBounds.height
					);
					// Only the cropped visible region is drawn, at the cell corner plus the
					// padding. Its original offset within the frame survives only in the frame
					// bounds, which getFrameImage uses to put it back.
					g.drawImage(cellImage, x * cellSize.width + cellPadding, y * cellSize.height + cellPadding, null);
				}
				++frameIndex;
				if (frameIndex == frameImages.size())
					break x;
			}
		}

		g.dispose();
	}

	public int getCellPadding() {
		return cellPadding;
	}

	public BufferedImage getSheetImage() {
		return sheetImage;
	}

	public String getName() {
		return name;
	}

	public int getGridColumns() {
		return gridColumns;
	}

	public int getGridRows() {
		return gridRows;
	}

	public Dimension getCellSize() {
		return cellSize;
	}

	public int getFrameCount() {
		return frameNonEmptyBounds.size();
	}

	public List<Point> getFrameOffsets() {
		List<Point> result = new ArrayList<Point>();
		for (Rectangle bounds: frameNonEmptyBounds)
			result.add(new Point(bounds.x, bounds.y));
		return result;
	}

	public List<Rectangle> getFrameBounds() {
		return frameNonEmptyBounds;
	}

	/**
	 * The list is refilled in place, so anyone holding the list from getFrameBounds or the
	 * constructor sees the change. The new list must have the same number of entries.
	 */
	public void setFrameBounds(List<Rectangle> bounds) {
		assert bounds.size() == frameNonEmptyBounds.size();
		List<Rectangle> newBounds = new ArrayList<Rectangle>(bounds);
		frameNonEmptyBounds.clear();
		frameNonEmptyBounds.addAll(newBounds);
	}

	public Rectangle getFrameBounds(int index) {
		return frameNonEmptyBounds.get(index);
	}

	public List<BufferedImage> getFrameImages(Dimension imageSize) {
		return getFrameImages(imageSize, 0);
	}

	public List<BufferedImage> getFrameImages(Dimension imageSize, int marginAdjustment) {
		List<BufferedImage> result = new ArrayList<BufferedImage>();
		for (int i = 0; i < frameNonEmptyBounds.size(); ++i)
			result.add(getFrameImage(i, imageSize, marginAdjustment));
		return result;
	}

	public BufferedImage getFrameImage(int index, Dimension imageSize) {
		return getFrameImage(index, imageSize, 0);
	}

	public Dimension getOutputFrameSize() {
		return outputFrameSize;
	}

	public void setOutputFrameSize(Dimension outputFrameSize) {
		this.outputFrameSize = outputFrameSize;
	}

	/**
	 * @marginAdjustment: number of pixels of the cell padding kept around the
	 *   extracted frame; clamped to the range 0 to the cell padding.
	 */
	public BufferedImage getFrameImage(int index, Dimension imageSize, int marginAdjustment) {
		// An index past the last frame yields null rather than an exception.
		if (index >= getFrameCount())
			return null;

		// Keeping part of the padding enlarges the extracted region on every side. The bounds are
		// grown by the same amount, on a copy so the stored bounds stay untouched, so the larger
		// image lands shifted up and left by exactly that margin.
		marginAdjustment = MathUtils.clamp(marginAdjustment, 0, cellPadding);

		Rectangle bounds = frameNonEmptyBounds.get(index);
		if (marginAdjustment > 0) {
			bounds = new Rectangle(bounds);
			bounds.grow(marginAdjustment, marginAdjustment);
		}

		BufferedImage frameImage = extractFrameImage(sheetImage, index, gridRows, gridColumns, cellPadding - marginAdjustment);

		float outputScaleX = 1.0f;
		float outputScaleY = 1.0f;
		// The sheet was built for outputFrameSize, so a request for another size scales both the
		// image and the offset. For example, from 64x64 to 128x128 the scale is 2, and an offset
		// of (5, 3) becomes (10, 6).
		if (outputFrameSize != null && !outputFrameSize.equals(imageSize)) {
			outputScaleX = (float)(imageSize.getWidth() / outputFrameSize.getWidth());
			outputScaleY = (float)(imageSize.getHeight() / outputFrameSize.getHeight());
			frameImage = ImageUtils.scale(frameImage, outputScaleX, outputScaleY);
		}

		// When the extracted image does not already have the requested size, it is placed at its
		// recorded offset on a transparent canvas of that size. A null imageSize returns the bare
		// cropped cell instead.
		if (imageSize != null && (frameImage.getWidth() != imageSize.width || frameImage.getHeight() != imageSize.height)) {
			BufferedImage paddedImage = new BufferedImage(imageSize.width, imageSize.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D)paddedImage.getGraphics();
			g.drawImage(frameImage, (int)(bounds.x * outputScaleX), (int)(bounds.y * outputScaleY), null);
			g.dispose();
			return paddedImage;
		} else
			return frameImage;
	}

	public void writeFrameImages(File directory, String imageFormat, Dimension imageSize, int startingFrameNumber) throws IOException {
		// The frame number is zero padded to 3 digits, matching the pattern the loaders accept.
		// For example, "walk" with "png" and frame 7 becomes "walk007.png".
		String filenameFormat = name + "%1$03d." + imageFormat;

		int frameNumber = startingFrameNumber;
		for (BufferedImage image: getFrameImages(imageSize)) {
			File outputFile = new File(directory, String.format(filenameFormat, frameNumber));
			FileImageOutputStream fileOut = new FileImageOutputStream(outputFile);
			ImageIO.write(image, imageFormat, fileOut);
			fileOut.close();
			++frameNumber;
		}
	}

	/**
	 * This replaces the sheet image with a grey, alpha scaled copy, and it cannot be undone on
	 * this object.
	 */
	public void fade(float value) {
		sheetImage = fade(sheetImage, value);
	}

	public float getPrintAlpha() {
		return printAlpha;
	}

	public void setPrintAlpha(float printAlpha) {
		this.printAlpha = printAlpha;
	}

	public void save(File directory) throws IOException {
		save(directory, name);
	}

	/**
	 * The image is written before the properties. If creating the XML document fails, the method
	 * returns after the image is already on disk.
	 */
	public void save(File directory, String name) throws IOException {
		assert directory != null: "directory is null";

		File imageFile = new File(directory, getSheetImageFilename(name));
		File propsFile = new File(directory, getPropertiesFilename(name));

		ImageUtils.saveImage(sheetImage, imageFile);

		Document doc;
		try {
			doc = XMLUtils.newXMLDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		}

		Comment comment = doc.createComment("Properties for " + name);
		doc.appendChild(comment);

		// No image is passed in, because encoding writes only layout attributes and never reads
		// pixels.
		doc.appendChild(new Transcoder(null).encode(doc, this));
		try {
			XMLUtils.writeXMLDocument(doc, propsFile);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Pageable Implementation
	////////////////////////////////////////////////////////////////////////////

	@Override
	public int getNumberOfPages() {
		// The page count uses the default PAGE_FORMAT, while print uses the format it is handed.
		// Both must give the same rows per page for the page indices to agree.
		Dimension cellSize = getCellSize();

		Dimension pageDimension = new Dimension(
			(int)PAGE_FORMAT.getImageableWidth(),
			(int)PAGE_FORMAT.getImageableHeight()
		);

		Rectangle sheetDestRectangle = new Rectangle(
			PRINT_MARGIN,
			PRINT_MARGIN,
			pageDimension.width - 2 * PRINT_MARGIN,
			pageDimension.height - 2 * PRINT_MARGIN
		);

		// Only whole rows of cells fit on a page. Here the height is divided by the unscaled cell
		// height.
		int rowsPerPage = sheetDestRectangle.height / cellSize.height;

		return (int)Math.ceil((float)getGridRows() / rowsPerPage);
	}

	@Override
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		return PAGE_FORMAT;
	}

	@Override
	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		return this;
	}

	////////////////////////////////////////////////////////////////////////////
	// Printable Implementation
	////////////////////////////////////////////////////////////////////////////

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		if (pageIndex >= getNumberOfPages())
			return Printable.NO_SUCH_PAGE;

		Dimension cellSize = getCellSize();
		int gridColumns = getGridColumns();
		BufferedImage sheetImage = getSheetImage();

		Dimension pageDimension = new Dimension(
			(int)pageFormat.getImageableWidth(),
			(int)pageFormat.getImageableHeight()
		);
		Rectangle sheetDestRectangle = new Rectangle(
			PRINT_MARGIN,
			PRINT_MARGIN,
			pageDimension.width - 2 * PRINT_MARGIN,
			pageDimension.height - 2 * PRINT_MARGIN
		);

		int rowsPerPage = sheetDestRectangle.height / cellSize.height;

		// A page covers a band of whole grid rows, and the frame range in the caption is derived
		// from it. The end frame is clamped to the last frame that exists.
		int pageStartRow = pageIndex * rowsPerPage;
		int pageStartFrame = pageStartRow * gridColumns;
		int pageEndFrame = (pageStartRow + rowsPerPage) * gridColumns - 1;
		pageEndFrame = Math.min(pageEndFrame, getFrameCount() - 1);

		int thisYStart = pageStartRow * cellSize.height;
		int nextYStart = (pageStartRow + rowsPerPage) * cellSize.height;

		// The last page can be shorter than a full band, so the source height is clamped to the
		// bottom of the sheet image.
		int sourceHeight = Math.min(sheetImage.getHeight(), nextYStart) - thisYStart;
		BufferedImage subsheetImage = sheetImage.getSubimage(0, thisYStart, sheetImage.getWidth(), sourceHeight);
		subsheetImage = fade(subsheetImage, printAlpha);

		Graphics2D g2d = (Graphics2D)graphics;
		// The transform is saved so that translating to the imageable area does not leak to the
		// caller's graphics.
		AffineTransform restoreTransform = g2d.getTransform();
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

		graphics.setColor(Color.BLUE);
		graphics.drawString(getName() + "(" + pageStartFrame + " - " + pageEndFrame + ") fade = " + printAlpha, sheetDestRectangle.x - 1, sheetDestRectangle.y - 5);
		graphics.drawRect(sheetDestRectangle.x - 1, sheetDestRectangle.y - 1, sheetDestRectangle.width + 2, sheetDestRectangle.height + 2);

		// A single uniform scale, the smaller of the two fits, keeps cells square to their source
		// while fitting the band into the margin box.
		float widthScale = (float)sheetDestRectangle.width / (gridColumns * cellSize.width);
		float heightScale = (float)sheetDestRectangle.height / (rowsPerPage * cellSize.height);
		float subsheetScale = Math.min(widthScale, heightScale);

		BufferedImage scaledSubsheetImage = ImageUtils.scale(subsheetImage, subsheetScale, subsheetScale);
		graphics.drawImage(scaledSubsheetImage, sheetDestRectangle.x, sheetDestRectangle.y, null);

		g2d.setTransform(restoreTransform);

		return Printable.PAGE_EXISTS;
	}

	////////////////////////////////////////////////////////////////////////////
	// Internal implementation
	////////////////////////////////////////////////////////////////////////////

	private Dimension getMaxSize(List<Rectangle> frameBounds) {
		// The starting values are -1, so an empty list returns (-1, -1). The cell size then
		// becomes 2 * padding - 1.
		int maxWidth = -1;
		int maxHeight = -1;
		for (Rectangle bounds: frameBounds) {
			maxWidth = Math.max(maxWidth, bounds.width);
			maxHeight = Math.max(maxHeight, bounds.height);
		}
		return new Dimension(maxWidth, maxHeight);
	}

	/**
	 * Besides multiplying alpha by mult, every pixel is replaced by a grey of its intensity, so
	 * colour is lost. A mult of 1 therefore still greys the image.
	 */
	private BufferedImage fade(BufferedImage image, float mult) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int x = 0, width = image.getWidth(); x < width; ++x) {
			for (int y = 0, height = image.getHeight(); y < height; ++y) {
				int color = image.getRGB(x, y);
				int alpha = ColorUtils.getComponent(color, ColorComponent.ALPHA);
				int tone = ColorUtils.getIntensity(color);
				color = ColorUtils.toIntARGB((int)(mult * alpha), tone, tone, tone);
				result.setRGB(x, y, color);
			}
		}
		return result;
	}

	private static class Transcoder extends SimpleTranscoder<SpriteSheet> {
		public Transcoder(BufferedImage sheetImage) {
			super(ELEMENT_NAME, SpriteSheet.class);
			this.sheetImage = sheetImage;
		}

		@Override
		protected SpriteSheet decode(Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
			String name = attributes.get(ATTR_NAME);

			// Missing attributes default to padding 1 and a 1x1 grid.
			int cellPadding = 1;
			if (attributes.containsKey(ATTR_CELL_PADDING))
				cellPadding = Integer.valueOf(attributes.get(ATTR_CELL_PADDING));

			int sheetRows = 1;
			if (attributes.containsKey(ATTR_GRID_ROWS))
				sheetRows = Integer.valueOf(attributes.get(ATTR_GRID_ROWS));

			int sheetColumns = 1;
			if (attributes.containsKey(ATTR_GRID_COLUMNS))
				sheetColumns = Integer.valueOf(attributes.get(ATTR_GRID_COLUMNS));

			Dimension frameOutputSize = null;
			if (attributes.containsKey(ATTR_OUTPUT_SIZE))
				frameOutputSize = StringUtils.decodeDimension(attributes.get(ATTR_OUTPUT_SIZE));

			List<Rectangle> frameBounds = new ArrayList<Rectangle>();
			// Frame bounds are a ';' separated list of encoded rectangles. Without the attribute
			// the sheet has zero frames, whatever the image holds.
			if (attributes.containsKey(ATTR_FRAME_BOUNDS)) {
				Collection<String> encodedBoundsList = StringUtils.split(attributes.get(ATTR_FRAME_BOUNDS), ";", true, new ArrayList<String>());
				for (String encodedBounds: encodedBoundsList)
					frameBounds.add(StringUtils.decodeRectangle(encodedBounds));
			}

			return new SpriteSheet(name, sheetImage, new ArrayList<Rectangle>(frameBounds), sheetRows, sheetColumns, cellPadding, frameOutputSize);
		}

		@Override
		protected void getAttributes(SpriteSheet object, Map<String, String> destination) {
			destination.put(ATTR_NAME, object.name);
			destination.put(ATTR_CELL_PADDING, Integer.toString(object.cellPadding));
			destination.put(ATTR_GRID_ROWS, Integer.toString(object.gridRows));
			destination.put(ATTR_GRID_COLUMNS, Integer.toString(object.gridColumns));
			if (object.outputFrameSize != null)
				destination.put(ATTR_OUTPUT_SIZE, StringUtils.encodeDimension(object.outputFrameSize));
			List<String> encodedBounds = new ArrayList<String>();
			for (Rectangle bounds: object.frameNonEmptyBounds)
				encodedBounds.add(StringUtils.encodeRectangle(bounds));
			// The attribute is omitted for an empty sheet. Decoding then gives back an empty list,
			// so an empty sheet round-trips the same.
			if (!encodedBounds.isEmpty())
				destination.put(ATTR_FRAME_BOUNDS, StringUtils.toDelimitedList(encodedBounds, ";"));
		}

		private static final String ELEMENT_NAME = "SpriteSheet";
		private static final String ATTR_NAME = "name";
		private static final String ATTR_GRID_ROWS = "sheetRows";
		private static final String ATTR_GRID_COLUMNS = "sheetColumns";
		private static final String ATTR_CELL_PADDING = "cellPadding";
		private static final String ATTR_FRAME_BOUNDS = "frameBounds";  // encoded rectangles separated by ';'
		private static final String ATTR_OUTPUT_SIZE = "outputSize";

		private final BufferedImage sheetImage;
	}

	/**
	 * Calculates boundaries of non-transparent pixels on each frame image.
	 * @param frameImages A List containing all visual frames of the sprite sheet.
	 * @return A List containing rectangles describing the nonempty areas of each frame image,
	 * corresponding to the provided list of frame images.
	 */
	private static List<Rectangle> computeFrameBounds(List<BufferedImage> frameImages) {
		List<Rectangle> result = new ArrayList<Rectangle>();
		for (BufferedImage frameImage: frameImages)
			result.add(ImageUtils.getVisibleRegion(frameImage));
		return result;
	}

	private static BufferedImage extractFrameImage(BufferedImage sheetImage, int indexInSheet, int gridRows, int gridColumns, int cellPadding) {
		// The cell is recomputed from the sheet dimensions, and the padding passed in is trimmed
		// from each side. For example, 64x44 cells with padding 2 in a 12 column grid put index 13
		// at row 1, column 1, and the region taken is (66, 46, 60, 40).
		Dimension cellSize = new Dimension(sheetImage.getWidth() / gridColumns, sheetImage.getHeight() / gridRows);
		int row = indexInSheet / gridColumns;
		int column = indexInSheet % gridColumns;

		return sheetImage.getSubimage(
			column * cellSize.width + cellPadding,
			row * cellSize.height + cellPadding,
			cellSize.width - 2 * cellPadding,
			cellSize.height - 2 * cellPadding
		);
	}

	private static List<BufferedImage> loadFrameImages(String name, File directory, int frameImageSize) throws IOException {
		List<BufferedImage> result = new ArrayList<BufferedImage>();

		Pattern framePattern = Pattern.compile(name + "[0-9]{" + FRAME_PATTERN_DIGITS + "}");
		// At most one bounds image is expected. If several files match, the last one in listing
		// order wins.
		Pattern boundsPattern = Pattern.compile(name + "BOUNDS");

		File[] files = directory.listFiles();
		if (files == null)
			return result;
		// Sorted, so the frames follow their numbers whatever order the file system lists them in.
		Arrays.sort(files);

		// The viewport is found before any frame is read, so every frame is cropped to the same
		// region. Each crop is scaled to a square of frameImageSize on both sides.
		Rectangle viewportBounds = getViewportBounds(files, boundsPattern);

		for (File file: files) {
			String fileBase = FileUtils.getFilenameWithoutExtension(file.getName());
			if (framePattern.matcher(fileBase).matches()) {
				BufferedImage frameImage = ImageIO.read(file);
				if (viewportBounds != null)
					frameImage = ImageUtils.scale(
						frameImage.getSubimage(viewportBounds.x, viewportBounds.y, viewportBounds.width, viewportBounds.height),
						frameImageSize, frameImageSize
					);
				result.add(frameImage);
			}
		}

		return result;
	}

	private static Rectangle getViewportBounds(File[] animFiles, Pattern boundsPattern) throws IOException {		
		Rectangle result = null;
		for (File animFile: animFiles) {
			String fileBase = FileUtils.getFilenameWithoutExtension(animFile.getName());
			if (boundsPattern.matcher(fileBase).matches()) {
				BufferedImage boundsImage = ImageIO.read(animFile);
				result = ImageUtils.getVisibleRegion(boundsImage);
			}
		}
		return result;
	}

	/**
	 * Every visible pixel marks an opaque white square reaching fudgeRadius pixels out in each
	 * direction. This grows the mask outward, and near the edges coordinates are clamped, so edge
	 * pixels are marked more than once. A radius of 0 marks only the visible pixels.
	 */
	private static BufferedImage createMask(BufferedImage source, int fudgeRadius) {
		BufferedImage mask = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
	
		for (int x = 0, w = source.getWidth(); x < w; ++x) {
			for (int y = 0, h = source.getHeight(); y < h; ++y) {
				int sourceColor = source.getRGB(x, y);
				int alpha = ColorUtils.getComponent(sourceColor, ColorComponent.ALPHA);
				if (alpha > 0) {
					for (int dx = -fudgeRadius; dx <= fudgeRadius; ++dx)
						for (int dy = -fudgeRadius; dy <= fudgeRadius; ++dy)
							mask.setRGB(MathUtils.clamp(x + dx, 0, w - 1), MathUtils.clamp(y + dy, 0, h - 1), 0xFFFFFFFF);
				}
			}
		}
	
		return mask;
	}

	/**
	 * Pixels are copied only where the mask has any alpha. Everything else stays fully
	 * transparent, and both images are expected to have the same size.
	 */
	private static BufferedImage applyMask(BufferedImage toMask, BufferedImage mask) {
		BufferedImage result = new BufferedImage(toMask.getWidth(), toMask.getHeight(), BufferedImage.TYPE_INT_ARGB);
	
		for (int x = 0, w = toMask.getWidth(); x < w; ++x) {
			for (int y = 0, h = toMask.getHeight(); y < h; ++y) {
				int maskColor = mask.getRGB(x, y);
				int alpha = ColorUtils.getComponent(maskColor, ColorComponent.ALPHA);
				if (alpha != 0)
					result.setRGB(x, y, toMask.getRGB(x, y));
			}
		}
	
		return result;
	}

	////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////

	private static final PageFormat PAGE_FORMAT = new PageFormat();
	/**
	 * The margin is applied inside the imageable area, on every side of the printed band.
	 */
	private static final int PRINT_MARGIN = 20;

	/** The number of digits at the end of each frame image filename. */
	private static final int FRAME_PATTERN_DIGITS = 3;

	private static final int DEFAULT_MAX_SHEET_WIDTH = 800;
	private static final String SHEET_IMAGE_SUFFIX = ".SHEET";
	private static final String PROPERTIES_SUFFIX = ".PROPS";

	/** The sheet image containing all of the sprite sheet's frames. */
	private BufferedImage sheetImage;

	/** The friendly name of the sprite sheet. */
	private final String name;

	/** The number of pixels of blank space around each frame within its cell. */
	private final int cellPadding;

	/** The size of the cell which contains each frame in the sheet. */
	private final Dimension cellSize;

	/** The number of columns in the sprite sheet. */
	private final int gridColumns;

	/** The number of rows in the sprite sheet. */
	private final int gridRows;

	/** The frame size the sheet was made for; extracted frames are scaled from it to the requested size. If null, frames are never scaled. */
	private Dimension outputFrameSize;

	/**
	 * A List containing rectangles describing the nonempty areas of each frame image
	 * (areas that contain one or more non-transparent pixels).
	 */
	private final List<Rectangle> frameNonEmptyBounds;

	/**
	 * This is the alpha multiplier used when printing, so printed sheets appear faded and grey by
	 * default.
	 */
	private float printAlpha = 0.4f;

}
