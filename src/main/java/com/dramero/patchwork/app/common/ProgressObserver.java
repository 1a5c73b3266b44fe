/*
 * Callback a long task uses to report progress and poll for cancellation.
 */
package com.dramero.patchwork.app.common;

public interface ProgressObserver {
	public void setProgress(int completed, int total, String message);
	
	public boolean hasBeenCancelled();
}
