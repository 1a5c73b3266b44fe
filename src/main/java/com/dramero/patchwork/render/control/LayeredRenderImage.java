/*
 * Bundles named layer images and writes them into one zip archive in the render image output
 * directory, with one archive entry per layer.
 */
package com.dramero.patchwork.render.control;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.render.RenderResourceIO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LayeredRenderImage
{
	public static final String FILE_EXTENSION = "zip";
	
	private final String name;
	private RenderImage masterImage;
	private final Map<String, RenderImage> layerImages;
	
	public LayeredRenderImage(String name, Map<String, RenderImage> layerImages)
	{
		this.name = name;
		this.layerImages = layerImages;
	}
	
	public RenderImage getMasterImage()
	{
		return masterImage;
	}
	
	public RenderImage getLayerImage(String layerID)
	{
		// Follows the Map contract, so a layer ID that is not present gives null.
		return layerImages.get(layerID);
	}
	
	public void store() throws IOException
	{
		String filename = FileUtils.addExtension(name, FILE_EXTENSION);
		// The archive name is the image name with the zip extension added, and it is created in
		// the directory reported by the shared RenderResourceIO instance.
		OutputStream ostream = new FileOutputStream(new File(RenderResourceIO.getInstance().getImageOutputDir(), filename));
		
		ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(ostream));
		
		// Each layer becomes an entry named by its layer ID plus the zip extension, written in the
		// map's iteration order.
		for(Map.Entry<String,RenderImage> entry : layerImages.entrySet())
		{
			String subFilename = FileUtils.addExtension(entry.getKey(), FILE_EXTENSION);
			zipOut.putNextEntry(new ZipEntry(subFilename));
			RenderImage renderImage = entry.getValue();
			// The layer writes its own bytes into the entry that is currently open, so closeEntry
			// must run before the next putNextEntry.
			renderImage.store(zipOut);
			zipOut.closeEntry();
		}
		
		// Closing finishes the archive's trailing directory and also closes the buffered and file
		// streams underneath.
		zipOut.close();
	}
}
