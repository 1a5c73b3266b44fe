package com.dramero.patchwork.app;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Load properties from one or more well-known files at Patchwork application
 * startup.
 */
public class ApplicationProperties {

	/**
	 * Name of the file read from the run directory when the class is first used.
	 */
	private static final String SYSTEM_PROPERTIES_FILENAME = "system.properties";
	/**
	 * Filenames already read, so a second request for the same file is ignored.
	 */
	private static final Set<String> LOADED = new HashSet<String>();
	private static boolean loaded = false;

	/**
	 * Ensure properties get loaded
	 */
	static {
		load();
	}

	/**
	 * Force the loading of application properties
	 */
	public static void load() {
		// Set before reading, so a failed or repeated call never reads the file twice.
		if (loaded) {
			return;
		}
		loaded = true;

		try {
			loadProperties(SYSTEM_PROPERTIES_FILENAME, true);
		} catch (IOException e) {
			Logger.getLogger(ApplicationProperties.class).error(e);
			// A file that exists but cannot be read stops the process; a missing file only logs a
			// warning.
			System.exit(-1);
		}
	}

	/**
	 * Parse program arguments
	 */
	public static void parseArgs(String[] args) {
		assert args != null;

		// True when the previous argument was "-p", so this argument is read as name=value.
		boolean readProperty = false;
		for (int i = 0; i < args.length; ++i) {
			String arg = args[i];
			if (readProperty) {
				// Splits on the first '=', so "-p a=b=c" sets property "a" to "b=c"; an argument
				// with no '=' or an empty name is skipped.
				int split = arg.indexOf("=");
				if (split != -1) {
					String property = arg.substring(0, split);
					String value = arg.substring(split + 1);

					if (property.length() > 0) {
						System.setProperty(property, value);
					}
				}
				readProperty = false;
			} else {
				readProperty = arg.equals("-p");
			}
		}
	}

	/**
	 * Cannot create
	 */
	private ApplicationProperties() {
	}

	/**
	 * Load a property file if it has not already been loaded
	 */
	private static void loadProperties(String filename, boolean warnIfNotPresent) throws IOException {
		if (LOADED.contains(filename)) {
			return;
		}

		Logger logger = Logger.getLogger(ApplicationProperties.class);
		File file = new File(getRunDir(), filename);
		if (logger.isDebugEnabled()) {
			logger.debug("Looking for properties file: " + file.getAbsolutePath());
		}

		if (!file.exists()) {
			if (warnIfNotPresent) {
				logger.warn("File '" + file.getAbsolutePath() + "' does not exist");
			}
			return;
		}

		FileInputStream fin = new FileInputStream(file);
		try {
			Properties properties = new Properties();
			properties.load(new BufferedInputStream(fin));

			// Copy these properties into the System properties object,
			// overwriting any existing values.
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				// Later files and entries overwrite system properties already set, including any
				// given by parseArgs before this call.
				System.setProperty((String) entry.getKey(), (String) entry.getValue());
			}
		} finally {
			fin.close();
			// Marked as loaded even when reading fails, so the same file is never retried.
			LOADED.add(filename);
		}
	}

	/**
	 * The app's run directory, which is the current working directory.
	 */
	private static File getRunDir() {
		return new File(".");
	}
}
