package com.dramero.patchwork.render;

import java.io.File;
import java.util.Properties;

/**
 * Each directory or file setting is read from a system property named with this package as a
 * prefix, e.g. "com.dramero.patchwork.render.file.baseDir".
 */
public enum RenderAppProperties {
    BASE_DIR("file.baseDir", "."),
    // Image input directory:
    IMAGE_INPUT_DIR("file.image.inputDir", "."),

    // Animation input directory:
    ANIM_INPUT_DIR("file.anim.inputDir", "."),

    // Directories containing object images generated in Blender:
    BLENDER_INPUT_DIR("file.image.blenderInputDir", "."),

    // Image output directory:
    IMAGE_OUTPUT_DIR("file.image.outputDir", "."),

    // Intermediate layer output directory:
    LAYER_OUTPUT_DIR("file.image.layerOutputDir", "."),

    // Temporary image directory:
    IMAGE_TEMP_DIR("file.image.tempDir", "."),

    // Collada files input directory:
    COLLADA_INPUT_DIR("file.collada.inputDir", "."),

    // Scan image directories:
    RAW_SCAN_DIR("file.scan.rawDir", "."), // Raw scans

    PROCESSED_SCAN_DIR("file.scan.processedDir", "."), // Processed scans

    SUBSTITUTE_DIR("file.image.substituteDir", "."), // Directory for images used to substitute in images

    XML_INPUT_DIR("file.xml.inputDir", "."), // Directory for input XML files

    XML_INPUT_FILE("file.xml.inputFile", null); // Input XML file

    /**
     * Read on each call, so a property set at runtime is seen straight away.
     */
    public String getValue() {
        Properties properties = System.getProperties();
        if (properties.containsKey(propertyName)) return properties.getProperty(propertyName);
        else return defaultValue;
    }

    /**
     * XML_INPUT_FILE has a null default, so calling this for it with the property unset throws
     * from the File constructor.
     */
    public File getFile() {
        return new File(getValue());
    }

    RenderAppProperties(String localPropertyName, String defaultValue) {
        assert localPropertyName != null;
        propertyName = getClass().getPackage().getName() + "." + localPropertyName;
        this.defaultValue = defaultValue;
    }

    private final String propertyName;
    private final String defaultValue;
}
