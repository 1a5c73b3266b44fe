package com.dramero.patchwork.app.scenecomposer;

import java.io.File;

/**
 * Combo box of the names of the COLLADA (.dae) files in a directory.
 */
public class ColladaFileComboBox extends FileNameComboBox
{
	public ColladaFileComboBox ()
	{
		// The match is case-insensitive, so "X.DAE" is listed too.
		super ("dae");
	}

	/**
	 * Lists the .dae files in dir; a null or unreadable directory gives an empty combo.
	 */
	public void setColladaParentDir (File dir)
	{
		setParentDir (dir);
	}
}
