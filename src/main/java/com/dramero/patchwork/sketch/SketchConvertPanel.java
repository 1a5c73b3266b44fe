/*
 * Offers a Convert button that lets the user pick an image file. The file is turned into a black
 * splotch image with normalized weights, at scale and alpha 1. The result is written to the
 * processed-scan directory under the input's base name and displayed in a scrollable image panel.
 * doConvert relies on the chooser and image panel that createMainPanel builds.
 */
package com.dramero.patchwork.sketch;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.app.common.FooterButtonPanel;
import com.dramero.patchwork.app.scanimport.ImagePanel;
import com.dramero.patchwork.render.RenderResourceIO;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.EnumSet;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SketchConvertPanel extends FooterButtonPanel {

  /*
   * Protected methods
   */
  @Override
  protected Component createMainPanel() {
    fileChooser = new JFileChooser();
    fileChooser.setCurrentDirectory(RenderResourceIO.getInstance().getImageInputDir());

    imagePanel = new ImagePanel();

    final JPanel panel = new JPanel(new BorderLayout(0, 10));
    final JScrollPane scrollPane = new JScrollPane(imagePanel);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    panel.add(scrollPane, BorderLayout.CENTER);
    return panel;
  }

  @Override
  protected Iterable<?> getButtons() {
    // onButtonPress casts its key to MyButton, so only keys from this set may reach it.
    return EnumSet.of(MyButton.Convert);
  }

  @Override
  protected void onButtonPress(final Object key) {
    switch ((MyButton)key) {
      case Convert: doConvert();
        break;
    }
  }

  @Override
  protected void updateControlEnabling() {
  }

  /*
   * Private methods
   */
  private void doConvert() {
    // Nothing happens unless the user approves a file.
    final int result = fileChooser.showOpenDialog(this);
    if (result == JFileChooser.APPROVE_OPTION) {
      try {
        final File inputFile = fileChooser.getSelectedFile();
        final BufferedImage inputImage = ImageIO.read(inputFile);
        // The identifier goes unused here; the output name comes from the input file instead.
        final SketchAsset asset = new SketchAsset("dummy", inputImage, 1.0f, 1.0f);
        final BufferedImage processedImage = asset.makeSplotchImage(Color.BLACK, true);
        final RenderResourceIO resourceIO = RenderResourceIO.getInstance();
        // The written name drops the input's extension, so scan.jpg is written under the name
        // scan.
        resourceIO.writeOutputImage(processedImage, resourceIO.getProcessedScanDir(), FileUtils.getFilenameWithoutExtension(inputFile.getName()));
        imagePanel.setImage(processedImage);
      } catch (IOException e) {
        // On a read or write failure the image panel keeps showing its previous image.
        e.printStackTrace();
      }
      updateControlEnabling();
    }
  }

  /*
   * Members
   */
  private JFileChooser fileChooser;
  private ImagePanel imagePanel;

  private static enum MyButton {
    Convert;
  }
}
