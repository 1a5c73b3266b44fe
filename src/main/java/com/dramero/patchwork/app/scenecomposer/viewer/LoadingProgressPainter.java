/*
 * Paints a card-sized loading panel in four layers. First comes a fill blended between white and a
 * light gray by percentComplete / 100. Next is the title image or a centred hourglass. Below that
 * is a digit-image percentage readout, replaced by a press-any-key image once loading reaches 100.
 * A CardBorder is drawn on top. Callers set visibility, the percentage and an optional title, then
 * call paint with the card's top-left corner; nothing is drawn while hidden. Each percentage
 * update is also passed to the border painter, so both parts show the same value.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.resource.ResourceManager;
import com.dramero.patchwork.util.ColorUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * Loading progress class for showing progress when loading resources in card window 
 */
public class LoadingProgressPainter {

	public static final BufferedImage HOURGLASS_IMAGE = ResourceManager.getImageResource("system/hourglass.png");
	public static final BufferedImage PRESS_ANY_KEY_IMAGE = ResourceManager.getImageResource("system/press_any_key.png");
	/**
	 * Indexes 0 to 9 hold the digit images and index 10 the percent sign; paintPercentage indexes
	 * this array directly by digit value.
	 */
	public static final BufferedImage[] charImages = new BufferedImage[] {
		ResourceManager.getImageResource("system/char0.png"),
		ResourceManager.getImageResource("system/char1.png"),
		ResourceManager.getImageResource("system/char2.png"),
		ResourceManager.getImageResource("system/char3.png"),
		ResourceManager.getImageResource("system/char4.png"),
		ResourceManager.getImageResource("system/char5.png"),
		ResourceManager.getImageResource("system/char6.png"),
		ResourceManager.getImageResource("system/char7.png"),
		ResourceManager.getImageResource("system/char8.png"),
		ResourceManager.getImageResource("system/char9.png"),
		ResourceManager.getImageResource("system/charPercent.png")
	};

	private boolean visible;
	/**
	 * Uses a 0 to 100 scale: paint divides it by 100 for the fill blend and treats 100 or more as
	 * finished.
	 */
	private float percentComplete;
	private final CardBorder rectanglePainter;
	private BufferedImage titleImage;
	
	public LoadingProgressPainter() {
		rectanglePainter = new CardBorder(PatchworkProject.CARD_DIMENSION);
		// Starts the border at 0 to match this painter's initial percentComplete.
		rectanglePainter.setPercentComplete(0f);
	}
	
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setPercentComplete(float percentComplete) {
		this.percentComplete = percentComplete;
		rectanglePainter.setPercentComplete(percentComplete);
	}
	
	public BufferedImage getTitleImage() {
		return titleImage;
	}

	public void setTitleImage(BufferedImage titleImage) {
		this.titleImage = titleImage;
	}

	public void paint(Graphics2D g2, Point location) {
		if (!visible) {
			return;
		}
		Point center = new Point(
				location.x + PatchworkProject.CARD_SIZE/2, 
				location.y + PatchworkProject.CARD_SIZE/2
		);
		
		// Fill
		Color oldColor = g2.getColor();
		// For example, at 50 percent the blend fraction is 0.5, halfway between white and
		// FILL_COLOR.
		Color fillColor = ColorUtils.blend(
				Color.WHITE, FILL_COLOR, percentComplete / 100);
		g2.setColor(fillColor);
		g2.fillRect(location.x, location.y, PatchworkProject.CARD_SIZE, PatchworkProject.CARD_SIZE);
		
		Composite oldComposite = g2.getComposite();
		float alpha = 1;
		// An opaque SRC_OVER composite draws the images fully, whatever composite the caller left
		// on g2; the caller's composite is restored afterwards.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		
		// Paint title image or default hourglass
		if (titleImage != null) {
			// The title image is drawn from the card's top-left corner at its own size, not
			// centred.
			g2.drawImage(titleImage, location.x, location.y, null);
		}
		else {
			g2.drawImage(HOURGLASS_IMAGE, 
					center.x - HOURGLASS_IMAGE.getWidth()/2,
					center.y - (HOURGLASS_IMAGE.getHeight() - 10), 	// -10 to fine-tune centering
					null);
		}

		// Below 100 the numeric readout is shown 65 pixels below centre; at 100 or more the
		// press-any-key image takes that place.
		if (percentComplete < 100) {
			paintPercentage(g2, new Point(center.x, center.y + 65));
		}
		else {
			g2.drawImage(PRESS_ANY_KEY_IMAGE, 
					center.x - PRESS_ANY_KEY_IMAGE.getWidth()/2, 
					center.y + 65, null);			
		}

		// Restored before the border is painted, so the border is drawn with the caller's
		// composite, on top of the fill and images.
		g2.setComposite(oldComposite);

		// Border
		rectanglePainter.paint(g2, location);
		
		// Restore old paint color
		g2.setColor(oldColor);			
	}
	
	private static final Color FILL_COLOR = new Color(245, 245, 245);

	private void paintPercentage(Graphics2D g2, Point topCenter) {
		// Truncates to two digits; for example, 47.9 gives 47, drawn as "4", "7" and "%", and 5
		// gives "05%" with a leading zero.
		int percent = (int)percentComplete;
		BufferedImage firstDigitImage = charImages[percent / 10];
		BufferedImage secondDigitImage = charImages[percent % 10];
		BufferedImage percentImage = charImages[10];
		int totalWidth = 
				firstDigitImage.getWidth() + secondDigitImage.getWidth() + percentImage.getWidth();
		
		// Draw from left to right
		int x = topCenter.x - totalWidth/2;
		int y = topCenter.y;
		g2.drawImage(firstDigitImage, x, y, null);
		x += firstDigitImage.getWidth();
		g2.drawImage(secondDigitImage, x, y, null);
		x += secondDigitImage.getWidth();
		g2.drawImage(percentImage, x, y, null);
	}

}
