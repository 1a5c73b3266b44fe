/*
 * Paints a progress band inside a rectangle, with the insets as its width on each side, laid along
 * the bottom, right, top and left sides in that order. Each 25 percent of percentComplete fills
 * one whole side and the remainder fills part of the next; paint() rebuilds the shapes from the
 * stored fields on each call.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.util.MathUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Path2D;

public class ProgressRectanglePainter {
	public ProgressRectanglePainter() {
		controlRectangle = new Rectangle(0, 0, 100, 100);
		insets = new Insets(0, 0, 0, 0);
	}
	
	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}
	
	public void setOutlineColor(Color outlineColor) {
		this.outlineColor = outlineColor;
	}
	
	public void paint(Graphics2D g2) {
		// For 60 percent, wholeSides is 2 and lastSideFraction is 10/25 = 0.4, so the bottom and
		// right are full, the top is drawn 0.4 of its length and the left is skipped.
		int wholeSides = (int)percentComplete / 25;
		float lastSideFraction = (percentComplete % 25.0f) / 25.0f;
		
		// Counter-clockwise starting from bottom left
		Point[] outerCorners = new Point[] { new Point(controlRectangle.x, controlRectangle.y + controlRectangle.height),
											new Point(controlRectangle.x + controlRectangle.width, controlRectangle.y + controlRectangle.height),
											new Point(controlRectangle.x + controlRectangle.width, controlRectangle.y), 
											new Point(controlRectangle.x, controlRectangle.y) };
		
		
		// Counter-clockwise starting from bottom left
		Point[] innerEdgeOffsets = new Point[] { new Point(0, -insets.bottom), new Point(-insets.right, 0), new Point(0, insets.top), new Point(insets.left, 0) };
		for (int i=0;i<4;i++) {
			if (wholeSides >= i) {
				Point thisEdgeOffset = innerEdgeOffsets[i];
				// The neighbouring sides' inward offsets trim this band so it owns its start
				// corner and stops short of the next corner, which the next band covers.
				Point lastEdgeOffset = innerEdgeOffsets[(i+3)%4];
				Point nextEdgeOffset = innerEdgeOffsets[(i+1)%4];
				
				Point outerEdgeStart = new Point(outerCorners[i]);
				Point outerEdgeStart2 = new Point(outerEdgeStart);
				outerEdgeStart2.translate(lastEdgeOffset.x, lastEdgeOffset.y);
				Point outerEdgeEnd = new Point(outerCorners[(i + 1) % 4]);
				outerEdgeEnd.translate(nextEdgeOffset.x, nextEdgeOffset.y);
				
				// Only the side where progress stops is shortened, by interpolating its end from
				// the trimmed start.
				if (wholeSides == i) {
					float sideFraction = wholeSides > i ? 1.0f : lastSideFraction;
					outerEdgeEnd = new Point((int)MathUtils.interpolate(sideFraction,outerEdgeStart2.x,outerEdgeEnd.x), 
							(int)MathUtils.interpolate(sideFraction,outerEdgeStart2.y,outerEdgeEnd.y));
				}
				
				Point innerEdgeStart = new Point(outerEdgeStart);
				innerEdgeStart.translate(thisEdgeOffset.x, thisEdgeOffset.y);
				Point innerEdgeStart2 = new Point(outerEdgeStart2);
				innerEdgeStart2.translate(thisEdgeOffset.x, thisEdgeOffset.y);
				Point innerEdgeEnd = new Point(outerEdgeEnd);
				innerEdgeEnd.translate(thisEdgeOffset.x, thisEdgeOffset.y);
				
				Path2D fillShape = new Path2D.Float();
				fillShape.moveTo(outerEdgeEnd.x, outerEdgeEnd.y);
				fillShape.lineTo(outerEdgeStart.x, outerEdgeStart.y);
				fillShape.lineTo(innerEdgeStart.x, innerEdgeStart.y);
				fillShape.lineTo(innerEdgeEnd.x, innerEdgeEnd.y);
				fillShape.closePath();
				
				// A null fill or outline color leaves the graphics' current color in use; the old
				// color comes back after each side.
				Color oldColor = g2.getColor();

				if (fillColor != null) {
					g2.setColor(fillColor);
				}
				g2.fill(fillShape);
				
				if (outlineColor != null) {
					g2.setColor(outlineColor);
				}
				g2.drawLine(innerEdgeStart.x, innerEdgeStart.y, outerEdgeStart.x, outerEdgeStart.y);
				g2.drawLine(outerEdgeStart.x, outerEdgeStart.y, outerEdgeEnd.x, outerEdgeEnd.y);

				// The bottom side draws its whole inner edge until the band closes at 100 percent;
				// otherwise the inner line starts at the inner corner so it does not cross into
				// the previous band.
				if ((i == 0) && (percentComplete < 100.0f)) {
					g2.drawLine(innerEdgeStart.x, innerEdgeStart.y, innerEdgeEnd.x, innerEdgeEnd.y);
				} else {
					g2.drawLine(innerEdgeStart2.x, innerEdgeStart2.y, innerEdgeEnd.x, innerEdgeEnd.y);
				}
				
				// Only the unfinished end gets a cap, so full sides join the next band without a
				// line between them.
				if (wholeSides == i) {
					g2.drawLine(innerEdgeEnd.x, innerEdgeEnd.y, outerEdgeEnd.x, outerEdgeEnd.y);
				}
				
				g2.setColor(oldColor);
			}
		}
	}

	public void setPercentComplete(float percentComplete) {
		this.percentComplete = percentComplete;
	}
	
	public void setControlRectangle(Rectangle rectangle) {
		assert(rectangle != null) : "rectangle is null";
		this.controlRectangle = rectangle;
	}
	
	public void setInsets(Insets insets) {
		assert(insets != null) : "insets is null";
		this.insets = insets;
	}
	
	private Rectangle controlRectangle;
	private Color fillColor = Color.WHITE;
	private Color outlineColor = Color.BLACK;
	private float percentComplete;
	private Insets insets;
}
