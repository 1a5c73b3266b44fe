package com.dramero.patchwork.render.control;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Uniquely identifies an image layer output element. It is made up of the image output ID and the
 * layer output local ID.
 */
public class ImageOutputLayerID implements Comparable<ImageOutputLayerID> {

	public static final String SUFFIX_DELIMITER = "_L";
	public static final String FRAME_DELIMITER = "_F";

	public static boolean isWellFormedID(String stringForm) {
		// Both checks find the same last "_L", so this is true for any string containing "_L",
		// even with an empty layer or image part.
		return (ImageOutputLayerID.getLayerSuffix(stringForm) != null) && (ImageOutputLayerID.getImageOutputID(stringForm) != null);
	}

	/**
	 * Gets the portion of the image layer ID string after the image output ID, which should be a
	 * suffix containing the layer and frame.
	 * 
	 * @param stringForm full image output layer id
	 * @return suffix if present, null if missing from string
	 */
	public static String getLayerSuffix(String stringForm) {

		if ((stringForm == null) || stringForm.isEmpty()) {
			return null;
		}

		// The last "_L" is used, so an image output ID may itself contain "_L" but a layer ID may
		// not.
		int splitIndex = stringForm.lastIndexOf(ImageOutputLayerID.SUFFIX_DELIMITER);
		if (splitIndex == -1) {
			return null;
		}
		else {
			return stringForm.substring(splitIndex + SUFFIX_DELIMITER.length());
		}
	}

	/**
	 * Gets the layer ID part of the image layer ID string after the image output ID.
	 * 
	 * @param stringForm full image output layer id
	 * @return layer ID, without the frame
	 */
	public static String getLayerID(String stringForm) {

		String suffix = ImageOutputLayerID.getLayerSuffix(stringForm);
		// split takes a regular expression; "_F" has no special characters, so it splits
		// literally. A null suffix here throws.
		String[] suffixParts = suffix.split(ImageOutputLayerID.FRAME_DELIMITER);
		return suffixParts[0];
	}

	/**
	 * Gets the frame part of the image layer ID string after the image output ID.
	 * 
	 * @param stringForm full image output layer id
	 * @return frame number, or -1 if frame missing from id
	 */
	public static long getFrameTime(String stringForm) {

		String suffix = ImageOutputLayerID.getLayerSuffix(stringForm);
		String[] suffixParts = suffix.split(ImageOutputLayerID.FRAME_DELIMITER);
		// A suffix without "_F" gives one part and so the -1 no-frame marker; "A_F00012" gives 12.
		if (suffixParts.length < 2) {
			return -1;
		}
		else {
			// A non-numeric frame part throws NumberFormatException.
			return Long.valueOf(suffixParts[1]);
		}
	}

	/**
	 * Gets the portion of the image output layer ID string before the layer ID, which should be the
	 * image output ID.
	 * 
	 * @param stringForm full image output layer id
	 * @return prefix if present, null if missing from string
	 */
	public static String getImageOutputID(String stringForm) {

		if ((stringForm == null) || stringForm.isEmpty()) {
			return null;
		}

		int splitIndex = stringForm.lastIndexOf(ImageOutputLayerID.SUFFIX_DELIMITER);
		if (splitIndex == -1) {
			return null;
		}
		else {
			return stringForm.substring(0, splitIndex);
		}
	}

	private final ImageOutputID imageOutputID;

	private final String layerID;

	private final long frameTime;

	/**
	 * Construct from string parts, without frame
	 * 
	 * @param imageOutputID image output id
	 * @param layerID layer id (without frame)
	 */
	public ImageOutputLayerID(ImageOutputID imageOutputID, String layerID) {
		this(imageOutputID, layerID, -1);
	}

	/**
	 * Construct from string parts, with frame
	 * 
	 * @param imageOutputID image output id
	 * @param layerID layer id (without frame)
	 * @param frameTime frame number, or -1 for none
	 */
	public ImageOutputLayerID(ImageOutputID imageOutputID, String layerID, long frameTime) {
		super();
		this.imageOutputID = imageOutputID;
		this.layerID = layerID;
		this.frameTime = frameTime;
	}

	/**
	 * Construct by the full image output layer ID
	 * 
	 * @param stringForm full image output layer ID
	 */
	public ImageOutputLayerID(String stringForm) {
		// The prefix before the last "_L" must contain a dot for the image output ID to parse.
		this.imageOutputID = new ImageOutputID(ImageOutputLayerID.getImageOutputID(stringForm));
		this.layerID = ImageOutputLayerID.getLayerID(stringForm);
		this.frameTime = ImageOutputLayerID.getFrameTime(stringForm);
	}

	/**
	 * @return the imageOutputID
	 */
	public ImageOutputID getImageOutputID() {
		return this.imageOutputID;
	}

	/**
	 * @return the layerID
	 */
	public String getLayerID() {
		return this.layerID;
	}

	public String getStringForm() {

		// -1, or any negative time, leaves the "_F" part out entirely.
		String noFrame = this.imageOutputID.getStringForm() + ImageOutputLayerID.SUFFIX_DELIMITER + this.layerID;
		long frameTime = this.getFrameTime();
		if (frameTime < 0) {
			return noFrame;
		}
		else {
			// we want the frame number to be 0 padded
			NumberFormat formatter = new DecimalFormat("00000");
			return noFrame + ImageOutputLayerID.FRAME_DELIMITER + formatter.format(frameTime);
		}
	}

	public InputSceneID getSceneID() {
		return this.imageOutputID.getSceneID();
	}

	public String getImageLocalID() {
		return this.imageOutputID.getImageLocalID();
	}

	/**
	 * @return the frameTime
	 */
	public long getFrameTime() {
		return this.frameTime;
	}

	@Override
	public int compareTo(ImageOutputLayerID o) {
		return this.getStringForm().compareTo(o.getStringForm());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Standard folding of the long into an int, matching Long.hashCode.
		result = (prime * result) + (int) (this.frameTime ^ (this.frameTime >>> 32));
		result = (prime * result) + ((this.imageOutputID == null) ? 0 : this.imageOutputID.hashCode());
		result = (prime * result) + ((this.layerID == null) ? 0 : this.layerID.hashCode());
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
		ImageOutputLayerID other = (ImageOutputLayerID) obj;
		if (this.frameTime != other.frameTime) {
			return false;
		}
		if (this.imageOutputID == null) {
			if (other.imageOutputID != null) {
				return false;
			}
		}
		else if (!this.imageOutputID.equals(other.imageOutputID)) {
			return false;
		}
		if (this.layerID == null) {
			if (other.layerID != null) {
				return false;
			}
		}
		else if (!this.layerID.equals(other.layerID)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return this.getStringForm();
	}

}
