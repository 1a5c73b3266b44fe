/*
 * Converts COLLADA input into ActionScript source: main takes an input file or directory, an
 * output directory and a package name, and load parses each input with a SAX handler into a
 * COLLADA tree that GeomResourceWriter turns into one .as file in the output directory.
 */
package com.dramero.patchwork;

import com.dramero.patchwork.collada.ColladaSAXHandler;
import com.dramero.patchwork.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Collada2ActionScript
{
	public static void main(String[] args)
	{
		try
		{
			if(args.length != 3) AppUtils.die("bad args");
			
			File inputPath = new File(args[0]);
			File outputPath = new File(args[1]);
			String packageName = args[2];
			
			if(!outputPath.isDirectory()) AppUtils.die("invalid output dir");
			
			File[] inputFiles = null;
			// A directory is expanded with the DAE filter; any other path is treated as a single
			// input file.
			if(inputPath.isDirectory()) inputFiles = inputPath.listFiles(FileUtils.DAE_FILTER);
			else inputFiles = new File[]{inputPath};
			
			Collada2ActionScript c2a = new Collada2ActionScript();
			// One converter serves every input; because the Throwable is caught outside the loop,
			// the first failing file stops the remaining ones.
			for(int i = 0; i < inputFiles.length; i++) c2a.load(inputFiles[i], outputPath, packageName);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	public void load(File inputFile, File outputDir, String packageName) throws SAXException, IOException, ParserConfigurationException
	{
		FileInputStream fileInputStream = new FileInputStream(inputFile);
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		// This Xerces feature keeps the non-validating parser from fetching an external DTD that
		// the document names.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();
		
		ColladaSAXHandler colladaSAXHandler = new ColladaSAXHandler();
		saxParser.parse(new InputSource(fileInputStream), colladaSAXHandler);
		
		GeomResourceWriter actionScriptWriter = new GeomResourceWriter();
		String inputFilename = inputFile.getName();
		// Swaps the text after the last dot, e.g. "robot.dae" becomes "robot.as"; a name without a
		// dot makes substring throw.
		String outputFilename = inputFilename.substring(0, inputFilename.lastIndexOf('.')) + ".as";
		System.out.println(inputFilename + " -> " + outputFilename);
		actionScriptWriter.write(new File(outputDir, outputFilename), colladaSAXHandler.getRoot(), packageName);
	}
}
