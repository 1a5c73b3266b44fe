package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;

import java.io.File;
import java.util.Properties;

/**
 * Defines all of Patchwork Composer's configuration properties,
 * which can be read from the system properties list.<p>
 *
 * All configurable values for Composer should be declared in this enum.
 */

public enum PatchworkComposerProperties
{
    /** Whether anything printed to STDERR should be also written to the log file. */
    ROUTE_STDERR_TO_LOG ("routeStdErrToLog", "true"),

    /** The size of a card when imported into Composer. */
    CARD_SIZE("cardSize", "300"),

    /** Name of the main project file which will be loaded when
     *  Composer starts up. */
    PROJECT_FILE("file.project", "PW1.project.xml"),

    /** Directory path housing Composer project files. */
    PROJECT_DIR("file.projectDir", "."),
    
    /** Directory path housing game art files. */
    ART_DIR("file.artDir", "."),

    /** Directory path housing save games. */
    SAVEGAME_DIR("file.saveGameDir", "."),

    /** Directory path to which ActionScript files should be exported. */
    AS3_OUTPUT_DIR("file.as3OutputDir", "."),

    /** Directory path for images exported from the Flash project. */
    AS3_IMAGE_OUTPUT_DIR("file.as3ImageOutputDir", "."),

    /** Filename of the ActionScript 3 template to be used for a project export. */
    AS3_TEMPLATE_FILE("file.as3TemplateFile", ".");

    public String getValue()
    {
        final Properties props = System.getProperties();

        // A system property set to any value, even empty, overrides the default.
        return props.containsKey(propertyName) ?
               props.getProperty(propertyName) :
               defaultValue;
    }

    public int getInt()
    {
        // A value that is not an integer throws NumberFormatException.
        return Integer.valueOf(getValue());
    }

    public boolean getBoolean()
    {
        // Any value other than "true", in any letter case, reads as false.
        return Boolean.valueOf(getValue());
    }

    public File getFile()
    {
        return FileUtils.canonicalOrAbsolute(new File(getValue()));
    }

    public static File getIODirectory(IOFileType fileType)
    {
        // The enum constant name is lower-cased into the key, e.g. type FOO reads
        // "<package>.file.foo", and resolves relative to ART_DIR or falls back to ART_DIR itself.
        final String propName = toFullPropertyName("file." + fileType.name().toLowerCase());
        final Properties props = System.getProperties();

        final File result = props.containsKey(propName) ?
                            new File(ART_DIR.getFile(), props.getProperty(propName)) :
                            ART_DIR.getFile();

        return FileUtils.canonicalOrAbsolute(result);
    }

    private PatchworkComposerProperties(String localPropertyName, String defaultValue)
    {        
        assert localPropertyName != null;

        propertyName = toFullPropertyName(localPropertyName);
        this.defaultValue = defaultValue;
    }

    private static String toFullPropertyName(String localPropertyName)
    {
        // Keys are put behind this package name, e.g. "cardSize" becomes
        // "com.dramero.patchwork.app.scenecomposer.cardSize".
        return PatchworkComposerProperties.class.getPackage().getName() + "." + localPropertyName;
    }

    private final String propertyName, defaultValue;
}
