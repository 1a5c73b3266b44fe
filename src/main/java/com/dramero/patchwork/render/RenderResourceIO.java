package com.dramero.patchwork.render;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.collada.COLLADA;
import com.dramero.patchwork.render.control.RenderImageProperty;
import com.dramero.patchwork.util.ResourceIO;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Single shared instance that resolves every input, output and temp directory against the base
 * directory from the application properties.
 */
public class RenderResourceIO extends ResourceIO {
	private RenderResourceIO() {}
		
	/**
	 * Retrieves the default instance for this class.
	 * @return	The default instance.
	 */
	public static RenderResourceIO getInstance() {
		// DEFAULT_INSTANCE is declared after the instance fields, but since those fields are
		// per-instance they are initialized inside the constructor, so the directories are set by
		// the time this returns.
		return DEFAULT_INSTANCE;
	}
	
	/** Retrieves an input image.
	 * 
	 * @param name The name of the file to retrieve (without path information).
	 * @return A BufferedImage containing the requested image.
	 * @throws IOException
	 */
	public BufferedImage getInputImage(String name) throws IOException {
		// The name is resolved against the image input directory; ImageIO.read returns null rather
		// than throwing when no registered reader recognises the file.
		File file = new File(imageInputDir, name);
		return ImageIO.read(file);
	}

	/** Retrieves an input COLLADA file.
	 * 
	 * @param filename The name of the file to retrieve (without path information).
	 * @return A COLLADA object containing the requested model.
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public COLLADA getCOLLADA(String filename) throws IOException, SAXException, ParserConfigurationException {
		File inputFile = new File(colladaInputDir, filename);
		return COLLADA.fromFile(inputFile);
	}

	/** Retrieves an input XML file.
	 * 
	 * @param filename The name of the file to retrieve (without path information).
	 * @return A W3C XML document.
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public Document getXMLDocument(String filename) throws IOException, ParserConfigurationException, SAXException {
		// Delegates to XMLUtils with the flag set to true; the name is taken relative to the XML
		// input directory.
		return XMLUtils.getXMLDocument(new File(xmlInputDir, filename), true);
	}
	
	/** Retrieves all W3C XML documents in the default input directory.
	 * 
	 * @return A list of W3C XML documents.
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public List<Document> getXMLDocuments() throws IOException, ParserConfigurationException, SAXException {
		return getXMLDocuments(xmlInputDir);
	}

	/** Writes an output image to disk.
	 * 
	 * @param image The image to write.
	 * @param directory The output directory.
	 * @param filename The name of the file to write (without path information).
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void writeOutputImage(BufferedImage image, File directory, String filename) throws FileNotFoundException, IOException {
		// The extension is added if missing, and the extension of the final name then picks the
		// ImageIO writer format, so "frame" is written as "frame.png" in PNG format.
		filename = FileUtils.ensureExtension(filename, OUTPUT_IMAGE_EXTENSION);
		File outputFile = new File(directory, filename);
		// The stream is closed only when write returns normally; an exception from ImageIO.write
		// leaves it open.
		FileImageOutputStream fileOut = new FileImageOutputStream(outputFile);
		ImageIO.write(image, FileUtils.getFileExtension(filename), fileOut);
		fileOut.close();
	}
	
	/** Retrieves an output image.
	 * 
	 * @param directory The directory containing the image.
	 * @param name The name of the file to retrieve (without path information).
	 * @return A BufferedImage containing the requested image, or null if no
	 * 	such image exists.
	 * @throws IOException
	 */
	public BufferedImage getOutputImage(File directory, String name) throws IOException {
		// Uses the same extension rule as writeOutputImage, so a name written there reads back
		// here with or without its extension.
		String filename = FileUtils.ensureExtension(name, OUTPUT_IMAGE_EXTENSION);
		File file = new File(directory, filename);
		
		// A missing file yields null instead of an exception, which callers such as
		// getSubstituteImage rely on.
		if (!file.exists())
			return null;
		
		return ImageIO.read(file);
	}
	
	/** Retrieves a substitute image.
	 * 
	 * @param name The name of the file to retrieve (without path information).
	 * @return A BufferedImage containing the requested image, or null if no
	 * 	such image exists.
	 * @throws IOException
	 */
	public BufferedImage getSubstituteImage(String name) throws IOException {
		return getOutputImage(getSubstituteDir(), name);
	}
	
	/** Writes a temporary image to disk.
	 * 
	 * @param image The image to write.
	 * @param filename	The name of the file to write (without path information).
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void writeTemporaryImage(BufferedImage image, String filename) throws FileNotFoundException, IOException {
		// Temporary images go to the temp directory and pick their format from the extension, as
		// output images do.
		filename = FileUtils.ensureExtension(filename, TEMP_IMAGE_EXTENSION);
		File outputFile = new File(imageTempDir, filename);
		FileImageOutputStream fileOut = new FileImageOutputStream(outputFile);
		ImageIO.write(image, FileUtils.getFileExtension(filename), fileOut);
		fileOut.close();
	}
	
	/** Writes out a set of layer properties to disk.
	 * 
	 * @param properties The properties to write out.
	 * @param outputDir The output directory.
	 * @param filename The name of the file to write (without path information).
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void writeOutputImageProperties(Properties properties, File outputDir, String filename) throws FileNotFoundException, IOException {
		// Properties are stored with no header comment; the writer is left open if store throws.
		File outputFile = new File(outputDir, FileUtils.ensureExtension(filename, PROPERTIES_EXTENSION));
		BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
		properties.store(writer, null);
		writer.close();
	}
	
	/** Retrieves layer properties from disk.
	 * 
	 * @param directory The directory in which to search for the given layer.
	 * @param imageName The name of the layer (without extension or path information).
	 * @return	A map containing values for the layer's properties, or null if no
	 * 	matching entry exists.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public Map<RenderImageProperty, String> getImageProperties(File directory, String imageName) throws FileNotFoundException, IOException {
		// A null layer name means there are no properties, not an error.
		if (imageName == null)
			return null;

		// addExtension is used here while writeOutputImageProperties uses ensureExtension, so
		// callers pass the bare layer name.
		File inputFile = new File(directory, FileUtils.addExtension(imageName, PROPERTIES_EXTENSION));
		if (!inputFile.exists())
			return null;
		
		BufferedReader reader = new BufferedReader(new FileReader(inputFile));
		Properties properties = new Properties();
		properties.load(reader);
		reader.close();
		// The raw string properties are converted into a map keyed by RenderImageProperty.
		Map<RenderImageProperty, String> result = RenderImageProperty.fromProperties(properties);
		return result;
	}
	
	public File getLayerOutputDir() {
		return layerOutputDir;
	}

	public File getImageInputDir() {
		return imageInputDir;
	}

	public File getColladaInputDir() {
		return colladaInputDir;
	}

	public File getXmlInputDir() {
		return xmlInputDir;
	}

	public File getImageOutputDir() {
		return imageOutputDir;
	}

	public File getImageTempDir() {
		return imageTempDir;
	}
	
	public File getRawScanDir() {
		// Built anew on each call from the current property values, unlike the directories held in
		// fields.
		return new File(RenderAppProperties.BASE_DIR.getValue(), RenderAppProperties.RAW_SCAN_DIR.getValue());
	}
	
	public File getProcessedScanDir() {
		return new File(RenderAppProperties.BASE_DIR.getValue(), RenderAppProperties.PROCESSED_SCAN_DIR.getValue());
	}
	
	public File getSubstituteDir() {
		return new File(RenderAppProperties.BASE_DIR.getValue(), RenderAppProperties.SUBSTITUTE_DIR.getValue());
	}
	
	public File getAnimInputDir() {
		return new File(RenderAppProperties.BASE_DIR.getValue(), RenderAppProperties.ANIM_INPUT_DIR.getValue());
	}
		
	/* File extension for the output image files. */
	public static final String OUTPUT_IMAGE_EXTENSION = "png";
	
	/* File extension for the temporary image files. */
	public static final String TEMP_IMAGE_EXTENSION = "png";
	
	/* File extension for the properties files. */
	public static final String PROPERTIES_EXTENSION = "properties";
		
	/* Directories for various types of input/output files. */
	private final File imageInputDir = new File(RenderAppProperties.BASE_DIR.getValue(), RenderAppProperties.IMAGE_INPUT_DIR.getValue());
	/**
	 * These directories are fixed when the single instance is built, so later property changes do
	 * not affect them.
	 */
	private final File colladaInputDir = new File(RenderAppProperties.BASE_DIR.getValue(), RenderAppProperties.COLLADA_INPUT_DIR.getValue());
	private final File xmlInputDir = new File(RenderAppProperties.BASE_DIR.getValue(), RenderAppProperties.XML_INPUT_DIR.getValue());
	private final File imageOutputDir = new File(RenderAppProperties.BASE_DIR.getValue(), RenderAppProperties.IMAGE_OUTPUT_DIR.getValue());
	private final File layerOutputDir = new File(RenderAppProperties.BASE_DIR.getValue(), RenderAppProperties.LAYER_OUTPUT_DIR.getValue());
	private final File imageTempDir = new File(RenderAppProperties.BASE_DIR.getValue(), RenderAppProperties.IMAGE_TEMP_DIR.getValue());
	
	private static final RenderResourceIO DEFAULT_INSTANCE = new RenderResourceIO();
}
