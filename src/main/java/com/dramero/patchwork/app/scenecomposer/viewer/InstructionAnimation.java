package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.animation.AbstractAnimation;
import com.dramero.patchwork.animation.SineInterpFunction;
import com.dramero.patchwork.app.scenecomposer.resource.ResourceManager;
import com.dramero.patchwork.util.MathUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * A simple managed animation class for painting instructional diagrams of actions
 */
public class InstructionAnimation extends AbstractAnimation {

	public static final BufferedImage DEFAULT_CURSOR = ResourceManager.getImageResource("system/cursor_default.png");
	public static final BufferedImage MOVE_CURSOR = ResourceManager.getImageResource("system/cursor_move.png");

	private float elapsedFraction;
	private Rectangle boundaryRect = new Rectangle(0, 0, 100, 100);
	private BufferedImage drawImage;

	public void setBoundaryRect(Rectangle boundaryRect) {
		this.boundaryRect.setRect(boundaryRect);
		// The offscreen buffer is sized to the boundary rect, so a zero width or height here fails
		// when the image is built.
		drawImage = new BufferedImage(boundaryRect.width, boundaryRect.height, BufferedImage.TYPE_INT_ARGB);
	}
	
	public void paint(Graphics2D g2) {
		// Nothing paints until a boundary rect has been set and the animation is running.
		if (!isRunning() || drawImage == null) {
			return;
		}
		Phase phase = getPhase();
		if (phase == null) {
			// Before 0.7 of the run no phase matches, so the first 70% shows nothing.
			return;	// Nothing shown before the first phase starts
		}
		float phaseFraction = getPhaseFraction();
		
		// Square grid using half the boundary width for both sides; e.g. width 200 gives a 100 by
		// 100 grid.
		Rectangle gridRect = new Rectangle(
				0, 0,									// Origin 
				boundaryRect.width / 2, boundaryRect.width / 2	// Size (proportional to boundary rect)
		);
		
		Graphics2D g = drawImage.createGraphics();
		// Clear to transparent so the last frame does not show through.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, drawImage.getWidth(), drawImage.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
				
		// Draw grid
		g.setColor(Color.GRAY);
		g.drawRect(gridRect.x, gridRect.y, gridRect.width, gridRect.height);

		// Grid center reference for simplifying paint math below
		int xCenter = gridRect.x + gridRect.width/2;
		int yCenter = gridRect.y + gridRect.height/2;
		
		// Grid lines
		g.drawLine(gridRect.x, yCenter, gridRect.x + gridRect.width, yCenter);
		g.drawLine(xCenter, gridRect.y, xCenter, gridRect.y + gridRect.height);
		
		// Grid card
		Dimension cardSize = new Dimension(gridRect.width / 2, gridRect.height / 2);
		Point cardStart = new Point(gridRect.x, gridRect.y);
		paintCard(g, cardStart, cardSize, false);
		
		// Drag card
		Point dragCardPosition = getDragCardPosition(phase, phaseFraction, gridRect);
		if (dragCardPosition != null) {
			paintCard(g, dragCardPosition, cardSize, phase == Phase.MOVE_CARD);
		}
		
		// Cursor
		Point cursorPosition = getCursorPosition(phase, phaseFraction, gridRect);
		// The pointer cursor shows only below the grid middle outside the drag phase; otherwise
		// the move cursor is used.
		BufferedImage cursor = 
				(phase != Phase.MOVE_CARD && cursorPosition.y >= yCenter ? DEFAULT_CURSOR : MOVE_CURSOR);
		paintCursor(g, cursor, cursorPosition);
		
		g.dispose();
		
		// Copy the image to the graphics context and set alpha
		Composite oldComposite = g2.getComposite();
		float alpha = 0;
		switch (phase) {
			case MOUSE_TO_CARD:
				// Fades in over the first quarter of the phase; e.g. fraction 0.1 gives alpha 0.4.
				alpha = Math.min(1, 4 * phaseFraction);
				break;
			case MOUSE_FROM_CARD:
				alpha = Math.min(1, 4 * (1 - phaseFraction));
				break;
			case MOVE_CARD:
				alpha = 1;
				break;
		}
		// The diagram is drawn at no more than 30% opacity.
		alpha *= .3f;
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		g2.drawImage(drawImage, 
				boundaryRect.x + boundaryRect.width / 4, boundaryRect.y + boundaryRect.height / 4, null);
		g2.setComposite(oldComposite);
	}

	
	/* AbstractAnimation implementation */
	
	protected void elapsedFractionChanged(float elapsedFraction) {
		this.elapsedFraction = elapsedFraction;
		repaintRequired();
	}

	@Override
	public void stop() {
		elapsedFraction = 0;
		super.stop();
	}

	protected void repaintRequired() {
		// For overridding by UI components
	}

	
	/* Private implementation */

	// Animation stops
	private static final Point2D[] CURSOR_STOPS_PROPORTIONAL = new Point2D[] {
		new Point2D.Float(.3f, .85f),	// start below grid middle 
		new Point2D.Float(.3f, .3f),	// move to grid middle 
		new Point2D.Float(.8f, .3f),	// move to drag card middle
		new Point2D.Float(.7f, .7f)		// move to below drag card 
	};
	
	// Animation phases
	private enum Phase {
		/**
		 * Start fractions must increase in declaration order, and each phase's ordinal indexes a
		 * cursor stop pair, so a new phase needs one more stop.
		 */
		MOUSE_TO_CARD(.7f),
		MOVE_CARD(.8f),		// Move from card place to card middle 
		MOUSE_FROM_CARD(.9f);
		
		// Fraction from 0 to 1 when phase starts
		private final float startFraction;
		
		Phase(float startFraction) {
			this.startFraction = startFraction;
		}
	}
	
	private Phase getPhase() {
		Phase[] phases = Phase.values();
		for (int i = 0; i < phases.length; i++) {
			float phaseStart = phases[i].startFraction;
			// The last phase ends at 1, which is exclusive, so elapsed fraction 1 yields no phase.
			float phaseEnd = (i == phases.length - 1 ? 1 : phases[i+1].startFraction);
			if (elapsedFraction >= phaseStart && elapsedFraction < phaseEnd) {
				return phases[i];
			}
		}
		return null;
	}

	/**
	 * @return Value from 0 to 1 specifying completion of current phase
	 */
	private float getPhaseFraction() {
		Phase[] phases = Phase.values();
		for (int i = 0; i < phases.length; i++) {
			float phaseStart = phases[i].startFraction;
			float phaseEnd = (i == phases.length - 1 ? 1 : phases[i+1].startFraction);
			if (elapsedFraction >= phaseStart && elapsedFraction < phaseEnd) {
				// Maps into 0..1 inside the phase; e.g. elapsed 0.75 within 0.7..0.8 gives 0.5.
				return (float) MathUtils.rangeFraction(elapsedFraction, phaseStart, phaseEnd);
			}
		}
		return 0;
	}
	
	// Get adjustment value to ease through gravity of card grid
	private static SineInterpFunction EASE_THROUGH_FUNC = new SineInterpFunction(-1, 1);

	private void paintCard(Graphics2D g2, Point loc, Dimension size, boolean shadow) {
		if (shadow) {
			g2.setColor(SHADOW_COLOR);
			g2.fillRect(loc.x + 5, loc.y + 5, size.width, size.height);
		}
		
		g2.setColor(Color.LIGHT_GRAY);
		g2.fillRect(loc.x, loc.y, size.width, size.height);
		g2.setColor(Color.BLACK);
		g2.drawRect(loc.x, loc.y, size.width, size.height);
		g2.drawRect(loc.x + 3, loc.y + 3, size.width - 6, size.height - 6);
		g2.setColor(Color.WHITE);
		g2.drawRect(loc.x + 1, loc.y + 1, size.width - 2, size.height - 2);
		g2.drawRect(loc.x + 2, loc.y + 2, size.width - 4, size.height - 4);
	}
	
	private void paintCursor(Graphics2D g2, BufferedImage cursor, Point loc) {
		// The move cursor is centered on the point; the default cursor has its tip there.
		if (cursor == MOVE_CURSOR) {
			g2.drawImage(cursor, loc.x - cursor.getWidth()/2, loc.y - cursor.getHeight()/2, null);
		} 
		else {
			g2.drawImage(cursor, loc.x, loc.y, null);				
		}
	}

	/**
	 * Get position of mouse cursor for a given point in animation
	 */
	private Point getCursorPosition(Phase phase, float phaseFraction, Rectangle gridRect) {
		// Uses stops ordinal and ordinal + 1, so the stop array needs one more entry than there
		// are phases.
		int fromIndex = phase.ordinal();
		int toIndex = fromIndex + 1;
		
		int fromX = (int) (gridRect.x + gridRect.width * CURSOR_STOPS_PROPORTIONAL[fromIndex].getX());
		int fromY = (int) (gridRect.y + gridRect.height * CURSOR_STOPS_PROPORTIONAL[fromIndex].getY());
		int toX = (int) (gridRect.x + gridRect.width * CURSOR_STOPS_PROPORTIONAL[toIndex].getX());
		int toY = (int) (gridRect.y + gridRect.height * CURSOR_STOPS_PROPORTIONAL[toIndex].getY());
		
		float adjustedFraction = EASE_THROUGH_FUNC.getInterpFraction(phaseFraction);
		int xCur = (int) MathUtils.interpolate(adjustedFraction, fromX, toX);
		int yCur = (int) MathUtils.interpolate(adjustedFraction, fromY, toY);
		if (phase == Phase.MOVE_CARD) {
			yCur += getYDip(adjustedFraction, gridRect);
		}
		return new Point(xCur, yCur);
	}

	/**
	 * Drag card location for scene card during move card phase
	 * @return Drag card location, or null if card not shown in this phase 
	 */
	private Point getDragCardPosition(Phase phase, float phaseFraction, Rectangle gridRect) {
		int xCenter = gridRect.x + gridRect.width/2;

		switch (phase) {
			case MOUSE_TO_CARD:	
				return null;	// Drag card not show yet
			case MOUSE_FROM_CARD:
				return new Point(xCenter, gridRect.y);
			case MOVE_CARD:
				float adjustedFraction = EASE_THROUGH_FUNC.getInterpFraction(phaseFraction);
				return new Point(
						(int) MathUtils.interpolate(adjustedFraction, gridRect.x, xCenter), 
						gridRect.y + getYDip(adjustedFraction, gridRect));
		}
		// Shouldn't get here
		return null;
	}

	private int getYDip(float moveFraction, Rectangle gridRect) {
		float dipAmount = gridRect.height * 0.05f;
		// Dip peaks at mid-move at 5% of grid height; e.g. height 100 gives up to 5 pixels.
		return (int) (dipAmount * MathUtils.rangeFraction(Math.sin(moveFraction * Math.PI), 0, 1));
	}

	private static final Color SHADOW_COLOR = new Color(0, 0, 0, 80);
}
