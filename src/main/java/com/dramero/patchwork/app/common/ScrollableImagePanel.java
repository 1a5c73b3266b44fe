/*
 * Panel that shows an ImagePanel inside a scroll pane with both scroll bars always shown, plus
 * optional components above and below that subclasses supply. The image setters pass straight
 * through to the ImagePanel.
 */
package com.dramero.patchwork.app.common;

import com.dramero.patchwork.app.scanimport.ImagePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

@SuppressWarnings("serial")
public class ScrollableImagePanel extends JPanel {
	public ScrollableImagePanel() {
		super(new BorderLayout(0, 10));
		
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		add(scrollPane, BorderLayout.CENTER);
		
		// These hooks are called from the constructor, so overrides run before subclass fields are
		// set; returning null leaves that edge of the layout empty.
		Component topComponent = getTopComponent();
		if (topComponent != null) add(topComponent, BorderLayout.NORTH);
		Component bottomComponent = getBottomComponent();
		if (bottomComponent != null) add(bottomComponent, BorderLayout.SOUTH);
	}
	
	public ImagePanel getImagePanel() {
		return imagePanel;
	}
	
	public void setImage(BufferedImage image) {
		imagePanel.setImage(image);
	}
	
	public void setImages(BufferedImage... images) {
		imagePanel.setImages(images);
	}
	
	public void setImages(Iterable<BufferedImage> images) {
		imagePanel.setImages(images);
	}
	
	public JScrollPane getScrollPane() {
		return scrollPane;
	}
	
	protected Component getTopComponent() {
		return null;
	}
	
	protected Component getBottomComponent() {
		return null;
	}
	
	/**
	 * Declaration order matters: imagePanel must be initialized before scrollPane wraps it, and
	 * both exist before the constructor body configures them.
	 */
	private final ImagePanel imagePanel = new ImagePanel();
	private final JScrollPane scrollPane = new JScrollPane(imagePanel);
}
