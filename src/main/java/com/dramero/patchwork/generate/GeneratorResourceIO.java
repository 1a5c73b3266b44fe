/*
 * Reads and writes the generator's files: card XML from the XML input directory, images from the
 * image input directory and to the image input or output directory, and ActionScript to the AS3
 * output directory. Each directory is BASE_DIR joined with its own property. The single instance
 * is created eagerly when the class initialises, and the directories are fixed then, so the
 * properties must be set before the class is first used.
 */
package com.dramero.patchwork.generate;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.util.ResourceIO;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class GeneratorResourceIO extends ResourceIO {
	
	//-------------------------------------------------------------------------
	//	Properties
	//-------------------------------------------------------------------------
	public static final String AS3_EXTENSION = "as";
	public static final String PROPERTIES_EXTENSION = "properties";
	public static final String IMAGE_EXTENSION = "png";
	
	
	//-------------------------------------------------------------------------
	//	Directory roots
	//-------------------------------------------------------------------------
	private final File imageInputDir =
		new File(GeneratorAppProperties.BASE_DIR.getValue(),
				GeneratorAppProperties.IMAGE_INPUT_DIR.getValue());
	
	/**
	 * XML_INPUT_DIR defaults to ".", so when unset the base directory itself is used.
	 */
	private final File xmlInputDir =
			new File(GeneratorAppProperties.BASE_DIR.getValue(),
					GeneratorAppProperties.XML_INPUT_DIR.getValue());
	
	/**
	 * Used only by writeOutputImage; input images are both read and written in imageInputDir.
	 */
	private final File imageOutputDir =
		new File(GeneratorAppProperties.BASE_DIR.getValue(),
				GeneratorAppProperties.IMAGE_OUTPUT_DIR.getValue());
	
	private final File as3OutputDir =
		new File(GeneratorAppProperties.BASE_DIR.getValue(),
				GeneratorAppProperties.AS3_OUTPUT_DIR.getValue());
	
	
	//-------------------------------------------------------------------------
	//	XML
	//-------------------------------------------------------------------------
	public Document getXMLDocument(String filename) throws IOException, ParserConfigurationException, SAXException {
	
		// Reading and parsing are left to XMLUtils, and its exceptions propagate to the caller.
		return XMLUtils.getXMLDocument(new File(xmlInputDir, filename), true);
	}
	
	public List<Document> getXMLDocuments() throws IOException, ParserConfigurationException, SAXException {
		// Every card scan in GameConfig goes through this inherited ResourceIO read of the whole
		// XML input directory.
		return getXMLDocuments(xmlInputDir);
	}
	
	//-------------------------------------------------------------------------
	//	AS3
	//-------------------------------------------------------------------------
	public void writeAS3File(String content, String filename) throws IOException {
		// Ensure the correct extension
		filename = FileUtils.ensureExtension(filename, AS3_EXTENSION);
	
		// The file goes in the AS3 output directory under the given name with the as extension
		// applied, so each card's file is named by its card ID.
		File outputFile = new File(as3OutputDir, filename);
		
		FileUtils.writeString(content, outputFile);
	}
	
	//-------------------------------------------------------------------------
	//	Image
	//-------------------------------------------------------------------------
	public BufferedImage getBufferedImage(String name) throws IOException {
		String filename = FileUtils.ensureExtension(name, IMAGE_EXTENSION);
		File file = new File(imageInputDir, filename);
		
		// ImageIO.read returns null rather than throwing when no registered reader recognises the
		// file, so a null image is a possible result.
		return ImageIO.read(file);
	}
	
	public void writeInputImage(BufferedImage image, String filename) throws FileNotFoundException, IOException {
		filename = FileUtils.ensureExtension(filename, IMAGE_EXTENSION);
		File outputFile = new File(imageInputDir, filename);
		// The image format is taken from the forced extension, so it is always png. The output
		// stream is closed once the write completes.
		try (FileImageOutputStream out = new FileImageOutputStream(outputFile)) {
			ImageIO.write(image, FileUtils.getFileExtension(filename), out);
		}
	}
	
	
	public void writeOutputImage(BufferedImage image, String filename) throws FileNotFoundException, IOException {
		// Same as writeInputImage except that the file goes to the image output directory.
		filename = FileUtils.ensureExtension(filename, IMAGE_EXTENSION);
		File outputFile = new File(imageOutputDir, filename);
		try (FileImageOutputStream out = new FileImageOutputStream(outputFile)) {
			ImageIO.write(image, FileUtils.getFileExtension(filename), out);
		}
	}
	//-------------------------------------------------------------------------
	//	Singleton 
	//-------------------------------------------------------------------------
	public static GeneratorResourceIO getInstance() {
		// Returns the instance built at class initialisation; the private constructor keeps it the
		// only one.
		return INSTANCE;
	}
	
	
	private GeneratorResourceIO() {}
	private static final GeneratorResourceIO INSTANCE = new GeneratorResourceIO();
}
