package com.dramero.patchwork.render.control;

/**
 * Can be used to display the progress of a render control job.
 *
 */
public interface RenderProgressObserver {
	public abstract void imageRenderStarted(ImageOutputLayerID layerID);
	public abstract void imageRenderComplete(ImageOutputLayerID layerID);
	/**
	 * The overloads differ only by parameter type, so a call with a literal null argument is
	 * ambiguous and will not compile.
	 */
	public abstract void imageRenderStarted(ImageOutputID outputID);
	public abstract void imageRenderComplete(ImageOutputID layerID);
	/**
	 * objectIndex and objectCount let an observer show progress such as "3 of 10".
	 */
	public abstract void objectRenderStarted(String renderedObjectName, int objectIndex, int objectCount);
	public abstract void objectRenderComplete(String renderedObjectName, int objectIndex, int objectCount);
}
