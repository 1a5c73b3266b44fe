/*
 * Renders one fill image three ways, each in black over white, and shows all three for comparison:
 * with normalized weights, with raw weights, and with raw weights plus a second, horizontally
 * mirrored fill drawn on top.
 */
package com.dramero.patchwork.sketch;

import com.dramero.patchwork.util.AppUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class SketchAssetTestApp {
  public static void main(final String[] args) {
    try {
      final SketchAsset fill1 = new SketchAsset("fills/fill_soft_s.jpg", 1.00f, 1.00f, false, false);
      // Passing true for invertX mirrors this fill left to right.
      final SketchAsset fill2 = new SketchAsset("fills/fill_med1_500.jpg", 1.00f, 1.00f, true, false);
      BufferedImage buffer1 = new BufferedImage(fill1.getWidth(), fill1.getHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = buffer1.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, fill1.getWidth(), fill1.getHeight());
      // The later calls reuse fill1's single splotch buffer, so the normalized image must be drawn
      // into buffer1 before that buffer is overwritten.
      g.drawImage(fill1.makeSplotchImage(Color.BLACK, true), 0, 0, null);
      g.dispose();
      
      final BufferedImage buffer2 = new BufferedImage(fill1.getWidth(), fill1.getHeight(), BufferedImage.TYPE_INT_ARGB);
      g = buffer2.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, fill1.getWidth(), fill1.getHeight());
      g.drawImage(fill1.makeSplotchImage(Color.BLACK, false), 0, 0, null);
      g.dispose();
      
      final BufferedImage buffer3 = new BufferedImage(fill1.getWidth(), fill1.getHeight(), BufferedImage.TYPE_INT_ARGB);
      g = buffer3.createGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, fill1.getWidth(), fill1.getHeight());
      g.drawImage(fill1.makeSplotchImage(Color.BLACK, false), 0, 0, null);
      // buffer3 takes fill1's size, so fill2 is clipped, or leaves part uncovered, if its size
      // differs.
      g.drawImage(fill2.makeSplotchImage(Color.BLACK, false), 0, 0, null);
      g.dispose();
      
      AppUtils.showImage(buffer1);
      AppUtils.showImage(buffer2);
      AppUtils.showImage(buffer3);
    } catch (Throwable t) {t.printStackTrace();}
  }
}
