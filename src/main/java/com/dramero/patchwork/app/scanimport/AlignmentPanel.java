/*
 * Lets the user step through named scans, showing each one's rendered fill image with its scan
 * image laid on top, and write the scan images to the processed-scan directory. setScanImages
 * fills maps keyed by the string form of each id. The combo box selection picks the key that
 * updateImagePanel looks up, and doSave writes whatever the overlay map holds.
 */
package com.dramero.patchwork.app.scanimport;

import com.dramero.patchwork.render.RenderResourceIO;
import com.dramero.patchwork.render.control.RenderControl;
import com.dramero.patchwork.render.control.RenderImage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class AlignmentPanel extends JPanel {

	public AlignmentPanel() {

		super(new BorderLayout());

		nameCombo = new JComboBox();
		nameCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateImagePanel();
			}
		});

		imagePanel = new AlignmentImagePanel();
		saveButton = new JButton("Save");
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				doSave();
			}
		});
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Hides the top-level window containing this panel rather than disposing of it.
				SwingUtilities.getRoot(AlignmentPanel.this).setVisible(false);
			}
		});

		add(nameCombo, BorderLayout.NORTH);
		add(new JScrollPane(imagePanel),BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(saveButton);
		buttonPanel.add(closeButton);
		add(buttonPanel,BorderLayout.SOUTH);
	}

	public void setScanImages(Map<Object, BufferedImage> scanImages) {

		// Each map is cleared before refilling, so ids from an earlier call are neither shown nor
		// saved again.
		this.scanImages.clear();
		for (Map.Entry<Object,BufferedImage> entry : scanImages.entrySet()) {
			this.scanImages.put(entry.getKey().toString(), entry.getValue());
		}
		// The combo holds the original id objects, not their strings, and updateImagePanel
		// converts the selection with toString to match the map keys.
		nameCombo.setModel(new DefaultComboBoxModel(scanImages.keySet().toArray()));
		fillImages.clear();
		overlayImages.clear();

		RenderControl renderControl = RenderControl.getInstance();

		for (Object id : scanImages.keySet()) {
			RenderImage renderImage = null;
			String name = id.toString();

			// A failed lookup is only printed, and that id then gets no fill or overlay entry, so
			// doSave skips it.
			try {
				renderImage = renderControl.getRenderImage(id, RenderControl.RenderCondition.NEVER);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if (renderImage != null) {
				BufferedImage fillImage = renderImage.getImage();
				fillImages.put(name, fillImage);
				// The cells are cut from the processed image, so they are ink already: a second
				// SketchAsset pass reads their RGB only, which is all black, and gives no ink.
				BufferedImage overlayImage = scanImages.get(id);
				overlayImages.put(name, overlayImage);
			}
		}
		// A DefaultComboBoxModel built from a non-empty array selects its first item, so that
		// entry is shown first.
		updateImagePanel();
	}

	/**
	 * Writes every overlay, passing its id string as the name.
	 */
	private void doSave() {
		RenderResourceIO resourceIO = RenderResourceIO.getInstance();
		for (String name : overlayImages.keySet()) {
			
			try {
				resourceIO.writeOutputImage(overlayImages.get(name), resourceIO.getProcessedScanDir(), name);
			}
			catch (IOException e) {
				// A failed write shows a dialog and the loop goes on to the next image, so one
				// error does not stop the rest.
				JOptionPane.showMessageDialog(this, "Error writing file");
				e.printStackTrace();
			}
		}
	}

	private void updateImagePanel() {
		// The base image is set before the overlay, though either order gives the same scaled
		// overlay.
		Object id = nameCombo.getSelectedItem();
		imagePanel.setImage(fillImages.get(id.toString()));
		imagePanel.setOverLayImage(overlayImages.get(id.toString()));
	}

	private JComboBox nameCombo;
	private AlignmentImagePanel imagePanel;
	private JButton saveButton;

	private final Map<String, BufferedImage> scanImages = new HashMap<String, BufferedImage>();
	private final Map<String, BufferedImage> fillImages = new HashMap<String, BufferedImage>();
	private final Map<String, BufferedImage> overlayImages = new HashMap<String, BufferedImage>();
}
