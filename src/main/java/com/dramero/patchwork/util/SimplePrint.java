package com.dramero.patchwork.util;

import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import org.apache.log4j.Logger;

/**
 * Prints through the system print dialog.
 */
public class SimplePrint {

	private static final Logger LOGGER = Logger.getLogger(SimplePrint.class);
	private static final SimplePrint INSTANCE = new SimplePrint();

	public static SimplePrint getInstance() {
		return INSTANCE;
	}

	private SimplePrint() {}

	/**
	 * Shows the print dialog for the pages and prints them unless the user cancels. Runs on the
	 * calling thread; a printing failure is logged, not thrown.
	 */
	public void printWithDialog(final Pageable pages) {
		final PrinterJob job = PrinterJob.getPrinterJob();
		job.setPageable(pages);
		// printDialog returns false when the user cancels, and nothing is printed then.
		if (job.printDialog()) {
			try {
				job.print();
			}
			catch (PrinterException ex) {
				LOGGER.error("Printing failed", ex);
			}
		}
	}
}
