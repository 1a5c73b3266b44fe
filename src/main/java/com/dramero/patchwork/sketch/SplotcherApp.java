/*
 * Command-line batch tool. The first argument is a directory of JPEGs or a single image file, and
 * the second is the output directory. Each image is trimmed, has its black exterior filled, is
 * filled by the default SketchFiller and is saved with "_S" added to its name.
 */
package com.dramero.patchwork.sketch;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Sketch filling application
 */
public class SplotcherApp
{
    public static void main(String[] args) throws IOException
    {
        File inputPath = new File(args[0]);
        File outputPath = new File(args[1]);

        // Check input path
        File[] inputFiles = null;
        if (inputPath.isDirectory())
        {
            // A directory yields only the files accepted by FileUtils.JPG_FILTER, while a plain
            // file path is processed on its own.
            inputFiles = inputPath.listFiles(FileUtils.JPG_FILTER);
        }
        else
        {
            inputFiles = new File[] { inputPath };
        }

        Splotcher.getDefaultInstance();
        SketchFiller sketchFiller = SketchFiller.getDefaultInstance();

        for (File file : inputFiles)
        {
            long startTime = System.currentTimeMillis();
            System.out.print("Processing file \"" + file.getName() + "\"...");

            // Read the input image
            BufferedImage image = ImageIO.read(file);
            image = ImageUtils.trimColor(image, Color.BLACK, 25);
            // Each step reassigns image, so the exterior fill works on the already trimmed image.
            image = ImageUtils.fillExterior(image, Color.BLACK, 25, 0);

            image = sketchFiller.createFillImage(image);

            // The elapsed milliseconds finish the line that print started, and they cover reading
            // and filling but not saving.
            System.out.println("done (" + (System.currentTimeMillis() - startTime) + ")");

            // Save the image
            String outputFilename = FileUtils.appendBeforeExtension(file.getName(), "_S");
            ImageUtils.saveRGBImage(image, (new File(outputPath, outputFilename)).getPath());
        }
    }

}
