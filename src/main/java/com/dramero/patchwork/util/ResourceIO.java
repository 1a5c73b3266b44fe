package com.dramero.patchwork.util;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Base of the applications' file access classes (render.RenderResourceIO,
 * generate.GeneratorResourceIO).
 */
public abstract class ResourceIO {

	protected ResourceIO() {}

	/**
	 * Parses every *.xml file in the directory (extension in any case, subdirectories not searched)
	 * as XMLUtils.getXMLDocument(file, true) does, in file name order. A missing or unreadable
	 * directory gives an empty list; the first file that fails to parse ends the call with its
	 * exception.
	 */
	protected List<Document> getXMLDocuments(final File dir) throws IOException, ParserConfigurationException, SAXException {
		final List<Document> result = new ArrayList<Document>();
		// Each name is resolved against dir.
		for (final String name : FileUtils.getAllFilenames(dir, "xml")) {
			result.add(XMLUtils.getXMLDocument(new File(dir, name), true));
		}
		return result;
	}
}
