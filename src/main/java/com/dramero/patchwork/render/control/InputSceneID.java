package com.dramero.patchwork.render.control;

import com.dramero.patchwork.FileUtils;

/**
 * Instances of this class are immutable identifiers for input scene data.
 */
public class InputSceneID implements Comparable<InputSceneID>
{
private final String stringForm;

/**
 * Forms the string ID for the scene defined in the file with the given name, with the given internal ID.
 * 
 * @param filename
 * 	name of scene file
 * @param sceneLocalID
 * 	internal scene ID string, or null for default
 */
public InputSceneID(String filename, String sceneLocalID)
{
	String idBase = FileUtils.getFilenameWithoutExtension(filename);
	// A null local ID gives just the base filename, for example "city.xml" with "night" gives
	// "city_night".
	this.stringForm = sceneLocalID == null ? idBase : idBase + "_" + sceneLocalID;
}

/**
 * Creates a new scene ID object from the given string ID.
 * 
 * @param stringForm
 * 	scene ID in string form
 */
public InputSceneID(String stringForm)
{
	this.stringForm = stringForm;
}

/**
 * Returns the name of this namespace's scene file.
 * 
 * @return
 * 	namespace scene filename
 */
public String getFilename()
{
	// Splitting on the first '_' means a filename containing '_' does not round-trip: only the
	// part before it is used.
	String[] idParts = stringForm.split("_");
	// The extension is always reset to "xml", whatever the original file used.
	return FileUtils.addExtension(idParts[0], "xml");
}

/**
 * Returns the scene's internal ID string, which is unique within its scene file.
 * 
 * @return
 * 	scene internal ID
 */
public String getSceneLocalID()
{
	String[] idParts = stringForm.split("_", 2); 
	if(idParts.length < 2) return null;
	return idParts[1];
}

/**
 * Returns the scene's string ID as passed to this ID constructor.
 * 
 * @return
 * 	string-form ID
 */
public String getStringForm()
{
	return stringForm;
}

@Override
public int compareTo(InputSceneID o)
{
	return stringForm.compareTo(o.stringForm);
}

@Override
public int hashCode()
{
	final int prime = 31;
	int result = 1;
	result = prime * result
			+ ((stringForm == null) ? 0 : stringForm.hashCode());
	return result;
}

@Override
public boolean equals(Object obj)
{
	if (this == obj)
		return true;
	if (obj == null)
		return false;
	if (getClass() != obj.getClass())
		return false;
	InputSceneID other = (InputSceneID) obj;
	if (stringForm == null)
	{
		if (other.stringForm != null)
			return false;
	}
	else if (!stringForm.equals(other.stringForm))
		return false;
	return true;
}

@Override
public String toString()
{
	return getStringForm();
}
}
