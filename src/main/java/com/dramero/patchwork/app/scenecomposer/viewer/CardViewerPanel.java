/*
 * Shows one card's image in an ImagePanel whose paint is overridden to draw a CardBorder and a
 * hotspot overlay on top of the image. Hotspots are LocationTransition objects whose proportional
 * regions are mapped onto the panel's fixed preferred size, both when drawing and when hit testing
 * in getHotspotForLocation. While the mouse is over the card, each simulation clock tick raises
 * buttonPopupFraction, so button hotspots grow and fade in. A mouse entry or any change to the
 * hotspot list sets that fraction back to zero.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scanimport.ImagePanel;
import com.dramero.patchwork.app.scenecomposer.model.GridDirection;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.behavior.LocationTransition;
import com.dramero.patchwork.util.CompareUtilities;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

public class CardViewerPanel extends JPanel {
	private final String id;
	private final CardViewer target;
	private final ImagePanel imagePanel;
	private final CardBorder border;
	private final Dimension preferredSize;

	/**
	 * Order matters: hit testing returns the first hotspot whose region contains the point, so
	 * earlier entries win where regions overlap.
	 */
	private final List<LocationTransition> hotspots;
	
	private boolean showAllHotspots;
	private boolean selected;
	private Point mouseOverPosition;
	/**
	 * Popup progress from 0 to 1, shared by every button hotspot on this card and read when they
	 * are drawn.
	 */
	private float buttonPopupFraction;

	private final BufferedImage hsButtonImage;
	private final BufferedImage hsButtonOverImage;
	
	public CardViewerPanel(String id, CardViewer target, SimulationClock simClock, Dimension size) {
		super(new GridLayout(1, 1));
		
		this.id = id;
		this.target = target;
		preferredSize = size;
		hotspots = new ArrayList<>();
		
		// The border and overlay are drawn after the image so they sit on top of it; paint reads
		// border, which the constructor assigns below before the panel is added.
		imagePanel = new ImagePanel() {
			@Override
			public void paint(Graphics g) {
				super.paint(g);
				
				border.paint((Graphics2D)g, getOrigin());
				paintOverlay((Graphics2D)g);
			}
		};
		imagePanel.setFrameSize(size);
		imagePanel.setSize(size);
		imagePanel.setFillBackground(false);
		imagePanel.setCompositeBackgroundColor(PatchworkProject.GRID_BG_COLOR);
		imagePanel.setDrawBorder(false);
		imagePanel.setOpaque(false);

		this.border = new CardBorder(size);
		this.border.setShowSelection(target.getGridViewerPanel().isEditMode());
		
		add(imagePanel);

		setOpaque(false);
		
		// Popup animation only advances while the mouse is over the card; once it leaves, ticks
		// change nothing.
		simClock.addListener(new SimulationClockListener() {
			@Override
			public void tick(int elapsedTicks, long elapsedMillis) {
				if(mouseOverPosition != null)
					updateButtonDisplay();
			}
		});
		
		// Sizes the hotspot button to one sixth of the card width; for a 600 px card and a 50 px
		// source image the scale is 100 / 50 = 2.
		float hsButtonScale = size.width / 6f / (float)LocationTransition.HS_BUTTON_IMAGE.getWidth();

		// When the scale is within 0.0001 of 1, the shared source image is reused instead of
		// making a scaled copy.
		hsButtonImage = MathUtils.epsilonEquals(hsButtonScale, 1, 0.0001) ? 
				LocationTransition.HS_BUTTON_IMAGE :
				ImageUtils.scale(LocationTransition.HS_BUTTON_IMAGE, hsButtonScale, hsButtonScale);
		
		hsButtonOverImage = MathUtils.epsilonEquals(hsButtonScale, 1, 0.0001) ? 
				LocationTransition.HS_BUTTON_IMAGE_OVER :
				ImageUtils.scale(LocationTransition.HS_BUTTON_IMAGE_OVER, hsButtonScale, hsButtonScale);
	}
	
	public ImagePanel getImagePanel() {
		return imagePanel;
	}

	public BufferedImage getSnapshotImage(boolean imagesOnly, boolean includeBackground) {
		return imagePanel.paintToImage(imagesOnly, includeBackground);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		border.setSelected(selected);
		repaint();
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Only a fresh entry (previous position null) restarts the popup from zero; moving within the
	 * card keeps its progress, and an unchanged position skips the repaint.
	 */
	public void setMouseOverPosition(Point position) {
		if(!CompareUtilities.equals(mouseOverPosition, position)) {
			if(mouseOverPosition == null)
				buttonPopupFraction = 0;
			
			mouseOverPosition = position;
			repaint();
		}
	}
	
	/**
	 * Each hotspot list change resets the popup, so the buttons grow in again from half size.
	 */
	public void clearHotspots(boolean repaint) {
		hotspots.clear();
		buttonPopupFraction = 0;
		
		if(repaint)
			repaint();
	}
	
	public void addHotspot(LocationTransition hotspot, boolean repaint) {
		hotspots.add(hotspot);
		buttonPopupFraction = 0;
		
		if(repaint)
			repaint();
	}

	public void removeHotspot(LocationTransition hotspot, boolean repaint) {
		hotspots.remove(hotspot);
		buttonPopupFraction = 0;
		
		if(repaint)
			repaint();
	}

	/**
	 * Returns the internal list itself, so changes made through it skip the popup reset and
	 * repaint done by the add and remove methods.
	 */
	public List<LocationTransition> getHotspots() {
		return hotspots;
	}

	/**
	 * No repaint here; the new flag takes effect on the next paint.
	 */
	public void setShowHotspotLabels(boolean showHotspotLabels) {
		this.showAllHotspots = showHotspotLabels;
	}

	public void clearLinkedDirs() {
		border.clearLinkedDirs();
		repaint();
	}

	public void addLinkedDir(GridDirection dir) {
		border.addLinkedDir(dir);
		repaint();
	}

	public void removeLinkedDir(GridDirection dir) {
		border.removeLinkedDir(dir);
		repaint();
	}

	public Set<GridDirection> getLinkedDirs() {
		return border.getLinkedDirs();
	}
	
	/**
	 * Converts a panel point into image coordinates by subtracting the image origin, then tests
	 * each hotspot region scaled to preferredSize; for origin (10, 20), point (110, 70) is tested
	 * as (100, 50). Returns null when nothing contains it.
	 */
	public LocationTransition getHotspotForLocation(Point point) {
		Point origin = imagePanel.getOrigin();
		Point localCoords = new Point(point.x - origin.x, point.y - origin.y);
		
		Rectangle4d destRect = new Rectangle4d(preferredSize);
		
		for(LocationTransition hotspot : hotspots) {
			Rectangle4d region = destRect.fromProportional(hotspot.getHotspotRegion());
			if(region.asRectangle2D().contains(localCoords))
				return hotspot;
		}

		return null;
	}
	
	public void setAutoRedraw(boolean autoRedraw) {
		imagePanel.setAutoRedraw(autoRedraw);
	}
	
	public boolean isRedrawNeeded() {
		return imagePanel.isRedrawNeeded();
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
	}

	@Override
	public String toString() {
		return "CardViewerPanel [id=" + id + "]";
	}

	private boolean isEditMode() {
		return target.getGridViewerPanel().isEditMode();
	}
	
	/**
	 * Nothing is drawn while the viewer is in transition. With showAllHotspots set, every hotspot
	 * is drawn; otherwise region hotspots stay hidden and button hotspots appear only while the
	 * mouse is over the card. IDs are drawn only when showing all hotspots in edit mode.
	 */
	private void paintOverlay(Graphics2D g2) {
		Rectangle4d destination = new Rectangle4d(preferredSize);

		if(!target.isInTransition()) {
			for(LocationTransition hotspot : hotspots) {
				if((mouseOverPosition == null || hotspot.getHotspotStyle() == LocationTransition.HotspotStyle.REGION) && !showAllHotspots)
					continue;

				drawHotspot(g2, hotspot, destination, showAllHotspots && isEditMode());
			}
		}
	}
	
	/**
	 * Region-style hotspots are drawn as a green outline; every other style is drawn as the raster
	 * button, and the ID goes 2 px above the region's top-left corner.
	 */
	private void drawHotspot(Graphics2D graphics, LocationTransition transition,
			Rectangle4d destination, boolean drawID) {
		Rectangle4d region = destination.fromProportional(transition.getHotspotRegion());
		
		// Sets plain source-over drawing so the outline and label are opaque whatever composite
		// the graphics arrived with.
		graphics.setComposite(AlphaComposite.SrcOver);

		if(transition.getHotspotStyle() == LocationTransition.HotspotStyle.REGION) {
			graphics.setColor(Color.GREEN);
			graphics.drawRect((int)region.getX(), (int)region.getY(), (int)region.getWidth(), (int)region.getHeight());
		}
		else {
			drawRasterButton(graphics, transition, region);
		}

		if(drawID) {
			graphics.setColor(Color.GREEN);
			graphics.drawString(transition.getID(), (int)region.getX(), (int)region.getY() - 2);
		}
	}

	/**
	 * Draws a white box with a black frame and a right-pointing arrow built from seven
	 * proportional points, then rotates the arrow about the region centre according to the hotspot
	 * style.
	 */
	private void drawVectorButton(Graphics2D graphics, LocationTransition transition,
			Rectangle4d region) {
		
		graphics.setColor(Color.WHITE);
		graphics.fillRect((int)region.getX(), (int)region.getY(), (int)region.getWidth(), (int)region.getHeight());
		graphics.setColor(Color.BLACK);
		graphics.drawRect((int)region.getX(), (int)region.getY(), (int)region.getWidth(), (int)region.getHeight());

		Point2D.Double[] pointsProprtional = new Point2D.Double[] {
			new Point2D.Double(0.5, 0.2),
			new Point2D.Double(0.8, 0.5),
			new Point2D.Double(0.5, 0.8),
			new Point2D.Double(0.5, 0.6),
			new Point2D.Double(0.2, 0.6),
			new Point2D.Double(0.2, 0.4),
			new Point2D.Double(0.5, 0.4)
		};
		
		Polygon arrowShape = new Polygon();
		
		for(Point2D.Double point : pointsProprtional) {
			Point2D.Double proportional = region.fromProportional(point);
			arrowShape.addPoint((int)proportional.x, (int)proportional.y);
		}
		
		// The graphics transform is saved and restored so the rotation does not affect anything
		// painted afterwards.
		AffineTransform oldTransform = graphics.getTransform();
		AffineTransform transform = new AffineTransform();

		double rotation = 0;
		
		switch(transition.getHotspotStyle()) {
		case BACK_BUTTON:
			rotation = Math.PI / 2; break;
		case LEFT_BUTTON:
			rotation = Math.PI; break;
		case RIGHT_BUTTON:
			rotation = 0; break;
		default:
			break;
		}
		
		transform.rotate(rotation, region.getXCenter(), region.getYCenter());

		graphics.transform(transform);
		graphics.fill(arrowShape);
		graphics.setTransform(oldTransform);
	}

	private void drawRasterButton(Graphics2D graphics, LocationTransition transition,
			Rectangle4d region) {

		// Back buttons keep the image's own orientation, and left and right rotate it a quarter
		// turn each way; any other style also stays at 0.
		double rotation = 0;
		
		switch(transition.getHotspotStyle()) {
		case BACK_BUTTON:
			rotation = 0; break;
		case LEFT_BUTTON:
			rotation = Math.PI / 2; break;
		case RIGHT_BUTTON:
			rotation = -Math.PI / 2; break;
		default:
			break;
		}
		
		AffineTransform transform = new AffineTransform();

		double anchorX = hsButtonImage.getWidth() / 2d;
		double anchorY = hsButtonOverImage.getHeight() / 2d;
		
		// The scale is bounded by 0.5 and 1 and alpha by 0 and 1, both driven by the popup
		// fraction, so at zero the button starts at half size and fully transparent.
		double scale = MathUtils.interpolate(buttonPopupFraction, 0.5, 1.0);
		double alpha = MathUtils.interpolate(buttonPopupFraction, 0.0, 1.0);
		
		// Moves to the region's top-left corner, then rotates and scales about the button image's
		// centre by translating to the anchor, transforming and translating back; without the two
		// anchor steps it would turn and shrink about its corner.
		transform.setToTranslation(region.getX(), region.getY());
		transform.translate(anchorX, anchorY);
		transform.rotate(rotation);
		transform.scale(scale, scale);
		transform.translate(-anchorX, -anchorY);

		Composite wasComposite = graphics.getComposite();
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)alpha));
		
		// Hover is tested against the hotspot region, not the rotated and scaled image bounds.
		boolean mouseOverButton = mouseOverPosition != null && 
		                          region.asAWTRectangle().contains(mouseOverPosition);
		
		graphics.drawImage(mouseOverButton ? hsButtonOverImage : hsButtonImage, transform, null);
		
		// The previous composite is restored so the popup alpha does not fade whatever is drawn
		// next.
		graphics.setComposite(wasComposite);
	}
	
	/**
	 * Each tick adds 0.2, so the button reaches full size after five ticks from zero, after which
	 * repainting stops.
	 */
	private void updateButtonDisplay() {
		if(buttonPopupFraction < 1) {
			buttonPopupFraction = MathUtils.clamp(buttonPopupFraction + 0.2f, 0f, 1f);
			repaint();
		}
	}
}
