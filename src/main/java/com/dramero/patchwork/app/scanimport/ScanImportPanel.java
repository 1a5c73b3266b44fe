/*
 * Holds a loaded scan in two tabs: Original shows the raw image with up to two user-chosen points,
 * and Processed shows the image derived from it with controls. Clicks add or move points stored in
 * image coordinates, and the W, A, S and D keys nudge the last touched point by one pixel. The
 * processed image is rebuilt from the raw scan on demand or on Update. The rebuild levels and
 * crops the scan using the points, matches its size to an optional fill image, runs SketchAsset's
 * splotch conversion, then optionally masks it and scales its alpha. The points list and
 * lastPointIndex are shared state: setRawScanImage resets them, and the click and key handlers
 * change them.
 */
package com.dramero.patchwork.app.scanimport;

import com.dramero.patchwork.sketch.SketchAsset;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.ColorComponent;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;

public class ScanImportPanel extends JTabbedPane
{
	private final ImagePanel rawImagePanel;

	private final ImagePanel processedImagePanel;

	private final JButton updateButton;

	private final JSpinner cleanBiasSpinner, alphaScaleSpinner;

	private final JCheckBox cleanCheckbox, showFillCheckbox;

	/**
	 * When false, which is the default, the fill image is scaled to the scan rather than the scan
	 * to the fill.
	 */
	private boolean fitScanToFill;

	private BufferedImage rawScanImage;

	private BufferedImage processedImage;

	/**
	 * fillImageScaled is the fill image matched to the processed image's size, or the fill image
	 * itself when fitting the scan to it. It is rebuilt on every update.
	 */
	private BufferedImage fillImage, fillImageScaled;

	public ScanImportPanel()
	{
		// The chosen points are kept in image coordinates; the image may be drawn centred, so the
		// crosses are drawn back at its origin.
		rawImagePanel = new ImagePanel()
		{
			@Override
			public void paint(Graphics g)
			{
				super.paint(g);
				if(getImage() != null)
				{
					g.setColor(Color.RED);
					Point origin = getOrigin();
					for(Point point : chosenPoints)
						drawCross(g, new Point(point.x + origin.x, point.y + origin.y), 6);
				}
			}
		};
		rawImagePanel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				Point origin = rawImagePanel.getOrigin();
				onClick(new Point(e.getX() - origin.x, e.getY() - origin.y));
			}
		});

		processedImagePanel = new ImagePanel();

		// The tabbed pane must be focusable to receive key presses; onClick requests focus so that
		// nudging works right after a click.
		setFocusable(true);
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				onKeyTyped(e.getKeyCode());
			}
		});

		showFillCheckbox = new JCheckBox("Show Fill");
		showFillCheckbox.setSelected(true);
		showFillCheckbox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateProcessedImageDisplay();
				updateEnabling();
			}
		});

		cleanCheckbox = new JCheckBox("Clean");

		// The clean bias ranges over 0 to 100 (default 5), and the alpha scale over 0.0 to 10.0 in
		// steps of 0.1 (default 1.0); both are read only when the processed image is rebuilt.
		cleanBiasSpinner = new JSpinner(new SpinnerNumberModel(5, 0, 100, 1));
		alphaScaleSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 10.0, 0.1));

		updateButton = new JButton("Update");
		updateButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateProcessedImage();
			}
		});

		JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		controlPanel.add(new JLabel("Alpha Scale:"));
		controlPanel.add(alphaScaleSpinner);
		controlPanel.add(showFillCheckbox);
		controlPanel.add(cleanCheckbox);
		controlPanel.add(cleanBiasSpinner);
		controlPanel.add(updateButton);

		JPanel processedImageTabPanel = new JPanel(new BorderLayout(0, 5));
		processedImageTabPanel.add(new JScrollPane(processedImagePanel), BorderLayout.CENTER);
		processedImageTabPanel.add(controlPanel, BorderLayout.SOUTH);

		addTab("Original", new JScrollPane(rawImagePanel));
		addTab("Processed", processedImageTabPanel);

		updateEnabling();
	}

	/**
	 * Returns the live list rather than a copy, so callers see later clicks and nudges.
	 */
	public List<Point> getChosenPoints()
	{
		return chosenPoints;
	}

	public void setRawScanImage(BufferedImage image)
	{
		// The points refer to the previous image, so they are cleared and the nudge target is
		// reset. The processed image is rebuilt from the new one when next asked for.
		chosenPoints.clear();
		lastPointIndex = -1;
		rawScanImage = image;
		processedImage = null;
		rawImagePanel.setImage(image);
	}

	public void setFillImage(BufferedImage fillImage)
	{
		this.fillImage = fillImage;
		updateEnabling();
	}

	/**
	 * Without a raw scan this stays null, so every call retries the build.
	 */
	public BufferedImage getProcessedImage()
	{
		if(processedImage == null)
		{
			updateProcessedImage();
		}
		return processedImage;
	}

	/**
	 * Setting this to true will resize the scan image to match the fill image.
	 */
	public void setFitScanToFill(boolean fitScanToFill)
	{
		this.fitScanToFill = fitScanToFill;
	}

	/**
	 * Subclasses can return another proportional region; the unit square keeps the whole square
	 * that the points define.
	 */
	protected Rectangle4d getAutoCropRegion()
	{
		return new Rectangle4d(0, 0, 1, 1);
	}

	private BufferedImage getAutoCropImage(BufferedImage image, Rectangle4d regionProportional)
	{
		// Rotate scan image based on image points

		List<Point> points = getChosenPoints();
		if(points.size() < 2)
			return image;

		Point leftPoint;
		Point rightPoint;
		if(points.get(0).x > points.get(1).x)
		{
			leftPoint = points.get(1);
			rightPoint = points.get(0);
		}
		else
		{
			leftPoint = points.get(0);
			rightPoint = points.get(1);
		}

		double dx = rightPoint.x - leftPoint.x;
		double dy = rightPoint.y - leftPoint.y;
		// Rotating by -atan(dy/dx) about the left point levels the line between the points.
		// Example: left (50,100) and right (250,120) give an angle of about -0.0997 rad, and the
		// right point moves to about (251,100).
		double correctionAngle = -Math.atan(dy / dx);

		AffineTransform at = new AffineTransform();
		at.rotate(correctionAngle, leftPoint.getX(), leftPoint.getY());
		BufferedImageOp imageOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
		BufferedImage rotatedImage = imageOp.filter(image, null);

		// The points are carried into the rotated image's coordinates so the crop below can use
		// them.
		Point2D leftRotated = at.transform(leftPoint, null);
		Point2D rightRotated = at.transform(rightPoint, null);
		leftPoint = new Point((int) leftRotated.getX(), (int) leftRotated.getY());
		rightPoint = new Point((int) rightRotated.getX(), (int) rightRotated.getY());

		// Find cropping region based on image points

		int cropSize = rightPoint.x - leftPoint.x;
		// The square's side is the levelled horizontal distance between the points, and it hangs
		// down from the left point, so the points mark its top edge; the example gives a 201x201
		// square at (50,100).
		Rectangle4d cropRegion = new Rectangle4d(leftPoint.x, leftPoint.y, cropSize, cropSize);

		// The adjusted region is clipped to the rotated image's bounds; if nothing overlaps, the
		// whole rotated image is returned.
		Rectangle4d adjustedRegion = cropRegion.fromProportional(regionProportional);
		Rectangle clipped = new Rectangle((int) adjustedRegion.getX(), (int) adjustedRegion.getY(),
				(int) adjustedRegion.getWidth(), (int) adjustedRegion.getHeight())
				.intersection(new Rectangle(0, 0, rotatedImage.getWidth(), rotatedImage.getHeight()));
		if(clipped.isEmpty())
			return rotatedImage;
		BufferedImage result = rotatedImage.getSubimage(clipped.x, clipped.y, clipped.width, clipped.height);
		return result;
	}

	private void scaleAlpha(BufferedImage image, float scale)
	{
		// Each pixel's alpha is multiplied and capped at 255: alpha 200 becomes 255 at scale 1.5,
		// and 100 at scale 0.5.
		if(scale == 1)
			return;

		for(int x = 0; x < image.getWidth(); x++)
		{
			for(int y = 0; y < image.getHeight(); y++)
			{
				int color = image.getRGB(x, y);
				int alpha = ColorUtils.getComponent(color, ColorComponent.ALPHA);
				alpha = (int) Math.min(scale * alpha, 255);
				color = ColorUtils.setComponent(color, ColorComponent.ALPHA, alpha);
				image.setRGB(x, y, color);
			}
		}
	}

	private void updateProcessedImage()
	{
		// The image is rebuilt from the raw scan on every call, so point, spinner and checkbox
		// changes take effect only here.
		processedImage = rawScanImage;

		if(processedImage == null)
			return;

		processedImage = getAutoCropImage(processedImage, getAutoCropRegion());
		// Cleared so that a fill from an earlier build is not shown once the fill is gone.
		fillImageScaled = null;
		if(fillImage != null)
		{
			if(fitScanToFill)
			{
				fillImageScaled = fillImage;
				processedImage = ImageUtils.scale(processedImage, fillImage.getWidth(), fillImage.getHeight());
			}
			else
			{
				fillImageScaled = ImageUtils.scale(fillImage, processedImage.getWidth(), processedImage.getHeight());
			}
		}

		SketchAsset asset = new SketchAsset("dummy", processedImage, 1f, 1f);
		// The splotch conversion runs on the cropped and resized scan, before cleaning and alpha
		// scaling.
		processedImage = asset.makeSplotchImage(Color.BLACK, true);

		// Cleaning needs a scaled fill to mask against, so it is skipped without one, even when
		// checked.
		if(cleanCheckbox.isSelected() && fillImageScaled != null)
		{
			int bias = (Integer) cleanBiasSpinner.getValue();
			processedImage = ImageUtils.mask(processedImage, fillImageScaled, bias);
		}

		float alphaScale = ((Double) alphaScaleSpinner.getValue()).floatValue();
		if(alphaScale != 1)
		{
			scaleAlpha(processedImage, alphaScale);
		}

		updateProcessedImageDisplay();
	}

	private void updateProcessedImageDisplay()
	{
		List<BufferedImage> images = new ArrayList<BufferedImage>();
		if(showFillCheckbox.isSelected())
		{
			// When shown, the fill comes first in the list, then the processed image; null images
			// are skipped.
			CollectionUtils.addIfNotNull(images, fillImageScaled);
		}
		CollectionUtils.addIfNotNull(images, processedImage);
		processedImagePanel.setImages(images);
	}

	private void updateEnabling()
	{
		// Clean is enabled only with a scan, a fill image, and Show Fill checked.
		cleanCheckbox.setEnabled(rawScanImage != null && fillImage != null && showFillCheckbox.isSelected());
	}

	private final List<Point> chosenPoints = new ArrayList<Point>();

	/**
	 * -1 means no point can be nudged; a new scan resets it.
	 */
	private int lastPointIndex = -1;

	private int maxPoints = 2;

	private static final int REPLACE_RADIUS = 10;

	private void onClick(Point point)
	{
		if(rawScanImage == null)
			return;

		requestFocusInWindow();

		// The first existing point strictly within 10 px of the click is moved to it rather than a
		// new point being added.
		int replaceIndex = -1;
		for(int i = 0; i < chosenPoints.size(); i++)
		{
			if(chosenPoints.get(i).distance(point) < REPLACE_RADIUS)
			{
				replaceIndex = i;
				break;
			}
		}

		if(replaceIndex != -1)
		{
			chosenPoints.set(replaceIndex, point);
			lastPointIndex = replaceIndex;
		}
		else
		{
			chosenPoints.add(point);
			// A third distinct click drops the oldest point, so the newest becomes index 1 and is
			// the one that gets nudged.
			if(chosenPoints.size() > maxPoints)
				chosenPoints.remove(0);

			lastPointIndex = chosenPoints.size() - 1;
		}

		repaint();
		updateEnabling();
	}

	private void onKeyTyped(int keyCode)
	{
		if(lastPointIndex == -1)
			return;

		int dx = 0;
		int dy = 0;
		// Any other key leaves dx and dy at 0, so the point is rewritten in place and the panel
		// only repaints.
		switch(keyCode)
		{
		case KeyEvent.VK_W:
			dy = -1;
			break;
		case KeyEvent.VK_S:
			dy = 1;
			break;
		case KeyEvent.VK_A:
			dx = -1;
			break;
		case KeyEvent.VK_D:
			dx = 1;
			break;
		}

		Point old = chosenPoints.get(lastPointIndex);
		chosenPoints.set(lastPointIndex, new Point(old.x + dx, old.y + dy));
		repaint();
	}

	private void drawCross(Graphics graphics, Point center, int radius)
	{
		graphics.drawLine(center.x - radius, center.y, center.x + radius, center.y);
		graphics.drawLine(center.x, center.y - radius, center.x, center.y + radius);
	}
}
