/*
 * Shows a print dialog for the chosen images and, if accepted, runs the print job on the shared
 * worker thread, laying out IMAGES_PER_PAGE images per page.
 */
package com.dramero.patchwork.app.pipeline;

import com.dramero.patchwork.render.control.RenderControl;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class PrintControl {
	private final ExecutorService appThread;
	
	public PrintControl(ExecutorService appThread, RenderControl renderControl) {
		this.appThread= appThread;
	}

	public void printLayerImages(List<Object> imageIDs) {
		final PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(new LayerImagePrintable(imageIDs, IMAGES_PER_PAGE));
		// The dialog blocks the calling thread, and a cancel returns without printing.
		boolean ok = job.printDialog();
		if (ok) {
			// Printing waits behind any render or generation already queued on the worker.
			appThread.submit(new Runnable() {
				@Override
				public void run() {
					try {
						job.print();
					}
					catch (PrinterException ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}
	
	public static final int IMAGES_PER_PAGE = 3;
}
