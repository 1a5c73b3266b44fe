package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box of the names of the files with one extension in a directory; the selected item is a
 * bare file name.
 */
public class FileNameComboBox extends JComboBox
{
	/**
	 * @param extension the file extension to list, without the dot, e.g. "wav"
	 */
	public FileNameComboBox (final String extension)
	{
		this.extension = extension;
	}

	/**
	 * A null directory, or one listFiles cannot read, leaves the combo empty rather than
	 * failing.
	 */
	public void setParentDir (File dir)
	{
		// A null directory clears the list rather than failing.
		if (dir == null)
			setModel (new DefaultComboBoxModel ());
		else
		{
			File[] files = dir.listFiles (new FileFilter()
			{
				@Override
				public boolean accept (File pathname)
				{
					// Only plain files with the extension are listed; directories are
					// skipped even if their names match.
					if (pathname.isDirectory ())
						return false;
					return FileUtils.hasFileExtension (pathname.getName (), extension);
				}
			});
			// listFiles returns null when the directory can't be read
			if (files == null)
			{
				setModel (new DefaultComboBoxModel ());
				return;
			}
			// Names stay in listFiles order and are not sorted, unlike FileUtils.getAllFilenames.
			List<String> names = new ArrayList<String> (files.length);
			for (File file : files)
				names.add (file.getName ());
			// A new model replaces the old selection: the first name becomes selected, or nothing
			// when the list is empty.
			setModel (new DefaultComboBoxModel (names.toArray ()));
		}
	}

	/**
	 * Held without the dot, e.g. "dae".
	 */
	private final String extension;
}
