/*
 * Command-line entry point: loads the properties, applies the arguments, then generates every card
 * with no observer and prints any failure.
 */
package com.dramero.patchwork.generate;

import com.dramero.patchwork.app.ApplicationProperties;

public class GeneratorApp {

	public static void main(String[] args) {
		
		ApplicationProperties.load();
		ApplicationProperties.parseArgs(args);
		
		try {
			new GeneratorControl().generateAll(null);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		
		new GeneratorApp();
	}

}
