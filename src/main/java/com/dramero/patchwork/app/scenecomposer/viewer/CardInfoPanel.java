/*
 * Shows the selected card's name and info text above the grid, plus two buttons: one opens a
 * modeless state-editor dialog, the other saves a PNG snapshot of the card. The grid viewer's
 * selection listener calls setCardViewer, which moves a single shared CardViewerListener from the
 * old viewer to the new one and retargets the dialog. Each infoChanged event, and each selection
 * change, funnels into update, which refreshes the labels and the button enablement from whichever
 * viewer is current.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.layeredimage.LayeredImagePanel;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerProperties;
import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.util.TargetableDialog;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CardInfoPanel extends JPanel {
	public CardInfoPanel(GridViewerPanel gridViewer) {
		super(new BorderLayout(8, 0));
		// cardNameLabel is created in its field initializer, which runs before this body, so its
		// font can be read here to derive the italic font.
		Font labelFont = cardNameLabel.getFont();
		Font italFont = new Font(labelFont.getName(), Font.ITALIC,
				labelFont.getSize());
		cardNameLabel.setFont(italFont);
		cardNameLabel.setIcon(Card.ICON);

		cardInfoLabel = new JLabel();
		cardInfoLabel.setFont(italFont);

		stateEditorPanel = new StateEditorPanel();
		stateEditorDialog = new TargetableDialog<CardViewer>(
				SwingUtilities.getWindowAncestor(this), "Edit Location State",
				Dialog.ModalityType.MODELESS, new Dimension(400, 400),
				stateEditorPanel);

		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);

		gridViewer.addGridListener(new GridViewerListener() {
			@Override
			public void selectionChanged(GridViewerPanel source,
			                             CardViewer cardViewer) {
				// Reads the selection back from the source rather than using the argument, so the
				// panel always mirrors the grid's current selection.
				setCardViewer(source.getSelectedCardViewer());
			}

			@Override
			public void mouseOverChanged(GridViewerPanel source,
			                             CardViewer overCardViewer) {
			}

			@Override
			public void gridContentsChanged(GridViewerPanel source) {
			}
		});

		cardViewerListener = new CardViewerListener() {
			@Override
			public void stateChanged(CardViewer source) {
			}

			@Override
			public void locationChanged(CardViewer source) {
			}

			@Override
			public void infoChanged(CardViewer source) {
				update();
			}

			@Override
			public void targetChanged(CardViewer source) {
			}
		};

		stateEditorButton = createButton(SceneLayerState.ICON);
		stateEditorButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stateEditorDialog.showDialog();
			}
		});

		snapshotButton = createButton(SNAPSHOT_ICON);
		snapshotButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSnapShot();
			}
		});

		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 4, 4));
		buttonPanel.add(stateEditorButton);
		buttonPanel.add(snapshotButton);

		add(cardNameLabel, BorderLayout.WEST);
		add(cardInfoLabel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.EAST);

		// The listener only fires on later changes, so this call syncs the panel with whatever is
		// already selected at construction.
		setCardViewer(gridViewer.getSelectedCardViewer());
	}

	private void setCardViewer(CardViewer cardViewer) {
		// Detaching from the previous viewer first stops its info changes from refreshing a panel
		// that now shows a different card.
		if (this.cardViewer != null) {
			this.cardViewer.removeCardListener(cardViewerListener);
		}

		this.cardViewer = cardViewer;

		if (this.cardViewer != null) {
			this.cardViewer.addCardListener(cardViewerListener);
		}

		// The dialog is retargeted even when the new viewer is null, so it never keeps editing a
		// deselected card.
		stateEditorDialog.getTargetablePanel().setTarget(cardViewer);

		update();
	}

	private void update() {
		if (cardViewer != null) {
			cardNameLabel.setText(cardViewer.getCard().toString() + ":");
			cardNameLabel.setEnabled(true);
			cardInfoLabel.setIcon(cardViewer.getInfoIcon());
			cardInfoLabel.setText(cardViewer.getInfoText());
			// State editing needs a location, so a selected card with no current location still
			// leaves this button disabled.
			stateEditorButton.setEnabled(cardViewer.getCurrentLocation() != null);
			snapshotButton.setEnabled(true);
		}
		else {
			cardNameLabel.setText("(no selection)");
			cardNameLabel.setEnabled(false);
			cardInfoLabel.setIcon(null);
			cardInfoLabel.setText("");
			stateEditorButton.setEnabled(false);
			snapshotButton.setEnabled(false);
		}
	}

	private JButton createButton(Icon icon) {
		JButton result = new JButton(icon);
		// Pads the icon by 10 pixels across and 8 down, e.g. a 16x16 icon gives a 26x24 button.
		result.setPreferredSize(new Dimension(icon.getIconWidth() + 10, icon
				.getIconHeight() + 8));
		return result;
	}

	protected void onSnapShot() {
		File snapshotDir = PatchworkComposerProperties
				.getIODirectory(IOFileType.SNAPSHOT);
		fileChooser.resetChoosableFileFilters();
		fileChooser.addChoosableFileFilter(LayeredImagePanel.IMAGE_FILTER);

		// The default name is the card's display name; a SceneLocation target becomes
		// "parentID.ID" and a SceneLocationLayer target "grandparentID.parentID_LID", e.g.
		// "s1.loc2_L3", before ".png" is appended.
		String filename = cardViewer.getCard().getDisplayName(false);
		ProjectComponent target = cardViewer.getTarget();
		if (target instanceof SceneLocation) {
			filename = target.getParentComponent().getID() + "."
					+ target.getID();
		}
		else if (target instanceof SceneLocationLayer) {
			filename = target.getParentComponent().getParentComponent().getID()
					+ "." + target.getParentComponent().getID() + "_L"
					+ target.getID();
		}

		filename = filename + ".png";
		fileChooser.setSelectedFile(new File(snapshotDir, filename));

		int result = fileChooser
				.showSaveDialog(SwingUtilities.getRoot(this));

		if (result == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			// The save dialog itself does not ask about existing files, so overwriting needs this
			// explicit confirmation; any answer but Yes abandons the save.
			if (file.exists()) {
				int confirm = JOptionPane.showConfirmDialog(this,
						"File exists. Overwrite?", "Confirm Overwrite",
						JOptionPane.YES_NO_OPTION);
				if (confirm != JOptionPane.YES_OPTION) return;
			}

			BufferedImage snapshot = cardViewer.getSnapshotImage(true, false);
			// A null snapshot or a failed write only skips or prints the error; the user sees no
			// message.
			if (snapshot != null) {
				try {
					ImageUtils.saveImage(snapshot, file);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static final Icon SNAPSHOT_ICON = IconLoader
			.loadIcon("silk/camera.png");

	private JLabel cardNameLabel = new JLabel();
	private JLabel cardInfoLabel;
	private JButton stateEditorButton;
	private JButton snapshotButton;
	private final CardViewerListener cardViewerListener;
	private final StateEditorPanel stateEditorPanel;
	private final TargetableDialog<CardViewer> stateEditorDialog;
	private JFileChooser fileChooser;
	private CardViewer cardViewer;
}
