package com.dramero.patchwork.app.icon;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons by "name", which simply specifies the folder name followed by the icon filename.
 * 
 */

public class IconLoader {

	/**
	 * Attempts to load an icon with the given filename, relative to the icon directory. Returns a
	 * {@link BrokenIcon} if the icon could not be found.
	 * 
	 * @param iconName filename of the icon to load relative to the icon directory
	 * @return the icon, or a {@link BrokenIcon} if not found
	 */
	public static Icon loadIcon(String iconName) {
		URL iconURL = getURL(IconLoader.class, iconName);
		// Returning a placeholder rather than null lets callers hand the result straight to Swing
		// components.
		if (iconURL == null) {
			return new BrokenIcon();
		}
		return new ImageIcon(iconURL);
	}

	/**
	 * Returns the URL of the provided filename if it exists according to the provided {@link Class} context.
	 * 
	 * @param clazz Class instance to search in
	 * @param key filename relative to the package of the provided class to look for
	 * @return URL of the provided filename if it exists, or <code>null</code> otherwise
	 */
	private static URL getURL(Class<?> clazz, String key) {
		String path = null;
		URL result = null;
		// The class name "a.b.IconLoader" becomes "a/b", so the key resolves next to this class in
		// the package folder, e.g. "silk/image.png" becomes
		// "com/dramero/patchwork/app/icon/silk/image.png".
		String packagePath = clazz.getName().replace('.', '/');
		int index = packagePath.lastIndexOf('/');
		packagePath = packagePath.substring(0, index);
		path = packagePath + "/" + key;
		ClassLoader loader = clazz.getClassLoader();
		// A class loaded by the bootstrap loader reports a null loader, so the system loader is
		// asked instead.
		if (loader != null) {
			result = loader.getResource(path);
		} else {
			result = ClassLoader.getSystemResource(path);
		}
		return result;
	}

	// cannot be instantiated!
	private IconLoader() {
	}

}
