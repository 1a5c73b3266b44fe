/*
 * Each setting is read from a JVM system property named with the package prefix and falls back to
 * its default when unset.
 */
package com.dramero.patchwork.generate;

import java.util.Properties;

public enum GeneratorAppProperties {
	BASE_DIR ("file.baseDir", "."),
	IMAGE_INPUT_DIR ("file.image.inputDir", "."),
	IMAGE_OUTPUT_DIR ("file.image.outputDir", "."),
	AS3_TEMPLATE_FILE ("file.as3Template.file", "../as3 templates/as3templates.xml"),
	AS3_OUTPUT_DIR ("file.as3.outputDir", "."),
	XML_INPUT_DIR ("file.xml.inputDir", "."),
	CONFIG_INPUT_FILE ("file.config.file", null),
	XML_INPUT_FILE ("file.xml.inputFile", null);
	;

	private final String propertyName;
	private final String defaultValue;
	
	/**
	 * System properties are read on every call, so a value set later is seen on the next call;
	 * CONFIG_INPUT_FILE and XML_INPUT_FILE come back null when unset.
	 */
	public String getValue() {
		Properties properties = System.getProperties();
		
		if (properties.containsKey(propertyName)) {
			return properties.getProperty(propertyName);
		}
		
		return defaultValue;
	}

	GeneratorAppProperties(String localPropertyName, String defaultValue) {
		assert localPropertyName != null;
		
		
		// E.g. "file.baseDir" becomes "com.dramero.patchwork.generate.file.baseDir".
		this.propertyName = getClass().getPackage().getName() + "." + localPropertyName;
		this.defaultValue = defaultValue;
	}
}
