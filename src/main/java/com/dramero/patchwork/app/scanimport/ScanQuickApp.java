package com.dramero.patchwork.app.scanimport;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.app.ApplicationProperties;
import com.dramero.patchwork.render.RenderResourceIO;
import com.dramero.patchwork.sketch.SketchAsset;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An application which allows single instances of scans to be quickly processed.
 */
public class ScanQuickApp {

  /**
   * Starts up the scan processor.
   * @param args the command-line arguments; the first is the name of the file to process
   */
  public static void main(String[] args) {

    ApplicationProperties.load();

    // Only the first argument is read; with no arguments this throws before any file is touched.
    String filename = args[0];
    RenderResourceIO resourceIO = RenderResourceIO.getInstance();

    try {
      // The name is resolved against the raw scan directory, so it should be a bare file name
      // rather than a full path.
      File inputFile = new File(resourceIO.getRawScanDir(), filename);
      BufferedImage inputImage = ImageIO.read(inputFile);
      SketchAsset asset = new SketchAsset("dummy", inputImage, 1.0F, 1.0F);

      // An IOException from reading or writing is printed and the run still ends with "Done.", so
      // that message alone does not mean the output was written.
      BufferedImage processedImage = asset.makeSplotchImage(Color.BLACK, true);
      resourceIO.writeOutputImage(processedImage, resourceIO.getProcessedScanDir(), FileUtils.getFilenameWithoutExtension(filename));
    } catch (IOException e) {
      e.printStackTrace();
    }

    System.out.println("Done.");
  }
}
