package com.dramero.patchwork.render.control;

import com.dramero.patchwork.util.StringUtils;

/**
 * Identifies a single unique output image within the domain of all image outputs. It is made up by
 * combining the scene ID and the image output local ID.
 */
public class ImageOutputID implements Comparable<ImageOutputID> {

	private final InputSceneID sceneID;

	private final String imageLocalID;

	public static boolean isWellFormedID(String stringForm) {
		// Only checks for non-empty text; a string without a dot still passes and then trips the
		// constructor's assertion.
		return StringUtils.isNonEmpty(stringForm);
	}

	public ImageOutputID(InputSceneID sceneID, String imageLocalID) {
		super();
		this.sceneID = sceneID;
		this.imageLocalID = imageLocalID;
	}

	/**
	 * Construct by the full image output ID
	 * 
	 * @param stringForm full image output ID
	 */
	public ImageOutputID(String stringForm) {

		// find the point of splitting the image ID and local scene ID
		int index = stringForm.lastIndexOf(".");
		assert index != -1 : "malformed image output id: " + stringForm;
		this.sceneID = new InputSceneID(stringForm.substring(0, index));
		// With assertions off and no dot, index is -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		this.imageLocalID = stringForm.substring(index + 1);
	}

	/**
	 * @return the sceneID
	 */
	public InputSceneID getSceneID() {
		return this.sceneID;
	}

	/**
	 * @return the imageLocalID
	 */
	public String getImageLocalID() {
		return this.imageLocalID;
	}

	public String getStringForm() {
		// This is the inverse of the string constructor while the local ID holds no dot.
		return this.sceneID.getStringForm() + '.' + this.imageLocalID;
	}

	@Override
	public String toString() {
		return this.getStringForm();
	}

	/**
	 * Compare by string form
	 */
	@Override
	public int compareTo(ImageOutputID o) {
		// Ordering by string form is consistent with equals only while equal string forms imply
		// equal parts.
		return this.getStringForm().compareTo(o.getStringForm());

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.imageLocalID == null) ? 0 : this.imageLocalID.hashCode());
		result = prime * result + ((this.sceneID == null) ? 0 : this.sceneID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		ImageOutputID other = (ImageOutputID) obj;
		if (this.imageLocalID == null) {
			if (other.imageLocalID != null) {
				return false;
			}
		}
		else if (!this.imageLocalID.equals(other.imageLocalID)) {
			return false;
		}
		if (this.sceneID == null) {
			if (other.sceneID != null) {
				return false;
			}
		}
		else if (!this.sceneID.equals(other.sceneID)) {
			return false;
		}
		return true;
	}

}
