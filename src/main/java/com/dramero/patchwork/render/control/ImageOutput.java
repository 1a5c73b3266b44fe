package com.dramero.patchwork.render.control;

import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.render.scenegraph.Camera;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Data class for info defining one image output
 */
public class ImageOutput {

	public static String ELEMENT_NAME = "image";
	public static String ID_ATTR_NAME = "id";
	public static String CAMERA_ID_ATTR_NAME = "camera_id";
	public static String FRAME_PATTERN_ATTR_NAME = "frame_pattern";
	public static String REF_MESH_ID_ATTR_NAME = "reference_mesh_id";
	public static String FILE_ATTR_NAME = "file";
	public static String BLOWUP_OF_ATTR_NAME = "blowup_of";

	/**
	 * DOM node decoder for ImageOutput
	 */
	public static DocumentNodeDecoder<ImageOutput> DECODER = new DocumentNodeDecoder<ImageOutput>() {

		@Override
		public ImageOutput decode(Node node) {
			assert node != null : "Null node";
			if (!node.getLocalName().equals(ELEMENT_NAME)) {
				return null;
			} // note that we must do this before looking for children, since object may not exist

			Map<String, String> attributes = XMLUtils.getAttributes(node);
			ImageOutputProperties properties = CollectionUtils.first(XMLUtils.decodeChildren(node, ImageOutputProperties.DECODER));

			return new ImageOutput(attributes.get(ID_ATTR_NAME),
					attributes.get(CAMERA_ID_ATTR_NAME),
					attributes.get(FRAME_PATTERN_ATTR_NAME),
					attributes.get(REF_MESH_ID_ATTR_NAME),
					attributes.get(BLOWUP_OF_ATTR_NAME),
			        properties);

		}
	};

	/**
	 * Image ID of this image
	 */
	private final String id;

	/**
	 * Optional ID of the camera that defines the portion of the scene to be rendered.
	 */
	private final String cameraID;

	/**
	 * Optional pattern of the bounding box object whose bounds define the size of the rendered
	 * portion of the scene.
	 */
	private final String frameMeshPattern;

	/**
	 * Optional ID of the reference object for calculating where the frame's viewpoint is in
	 * different images.
	 */
	private final String referenceMeshID;

	/**
	 * Optional explicit output filename
	 */
	private final String filename;

	/**
	 * Special properties of this image
	 */
	private ImageOutputProperties properties;

	/**
	 * ID of an image to blowup, if this is meant to be a blowup image
	 */
	private final String blowupOfImageID;

	/**
	 * The scene this image is meant for
	 */
	private InputScene scene;

	/**
	 * @return the id
	 */
	public String getID() {
		// May be null when the XML gave no id attribute, in which case the default camera and
		// frame pattern lookups throw.
		return this.id;
	}

	/**
	 * @return the camera ID, or a default derived from the image ID
	 */
	public String getCameraID() {
		if (this.cameraID == null) {
			return this.getDefaultCameraID();
		}
		else {
			return this.cameraID;
		}
	}

	/**
	 * @return the frame mesh pattern, or a default derived from the image ID
	 */
	public String getFrameMeshPattern() {
		if (this.frameMeshPattern == null) {
			return this.getDefaultFrameMeshPattern();
		}
		else {
			return this.frameMeshPattern;
		}
	}

	/**
	 * @return the referenceMeshID
	 */
	@Deprecated
	public String getReferenceMeshId() {
		return this.referenceMeshID;
	}

	/**
	 * @return the filename
	 */
	public String getFilename() {
		return this.filename;
	}

	/**
	 * @return the properties
	 */
	public ImageOutputProperties getProperties() {
		if (this.properties == null) {
			// A fresh default object is returned on each call without being stored, so changes
			// made to it are lost and hasExplicitProperties stays false.
			return new ImageOutputProperties();
		}
		else {
			return this.properties;
		}
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(ImageOutputProperties properties) {
		// Properties may be supplied only when none came from the XML.
		assert !this.hasExplicitProperties() : "Properties explicitly specified";
		this.properties = properties;
	}

	/**
	 * @return true if properties were explicitly set.
	 */
	public boolean hasExplicitProperties() {
		return this.properties != null;
	}

	/**
	 * Gets the base viewport, used as the coordinate system for other constructions. It may not
	 * match the aspect ratio of any other shape. It has the origin at the lower left, +x
	 * rightwards, and +y upwards.
	 * 
	 * @return the viewport this properties applies to in world space
	 */
	public Rectangle4d getBaseViewport() {
		// Before setScene is called, or with no frame mesh, the fixed Blender viewport is used.
		if (this.scene == null) {
			return RenderControl.BLENDER_VIEWPORT;
		}
		// The camera is looked up before the frame mesh is known; the result is used only when a
		// frame mesh exists.
		Camera camera = this.scene.getSceneGraph().getCamera(this.getCameraID());
		PolyMesh3D frameMesh = this.scene.getFrameMesh(this);
		return (frameMesh == null) ? RenderControl.BLENDER_VIEWPORT : camera.getProjectedBounds(frameMesh);
	}

	/**
	 * Gets the bounds of the image in pixel coordinates, starting at (0,0) and sized by the pixel
	 * size of the image. It has the origin at the lower left, +x rightwards, and +y upwards.
	 */
	public Rectangle4d getBaseImageRect() {
		return new Rectangle4d(this.getProperties().getSizeInPixels());
	}

	/**
	 * Gets the viewport occupied by props that are not faded to be transparent. It may not match
	 * aspect ratio. It has the origin at the lower left, +x rightwards, and +y upwards.
	 * 
	 * @return viewport of solid props
	 */
	public Rectangle4d getSolidViewport() {
		Rectangle4d viewport = this.getBaseViewport();
		Rectangle4d solidRegionProportional = this.getProperties().getSolidRegion();
		if (solidRegionProportional == null) {
			return viewport;
		}
		// The solid region is given as fractions of the base viewport and is scaled into world
		// space here.
		return viewport.fromProportional(solidRegionProportional);

	}

	/**
	 * Gets the bounds of the image that covers the solid props, excluding faded areas, in pixels.
	 * It has the origin at the lower left, +x rightwards, and +y upwards.
	 */
	public Rectangle4d getSolidImageRect() {
		Rectangle4d viewport = this.getBaseViewport();
		// Solid viewport is turned back into fractions of the base viewport so the same fractions
		// can be laid onto the pixel rectangle.
		Rectangle4d solidProportional = viewport.toProportional(this.getSolidViewport());
		return this.getBaseImageRect().fromProportional(solidProportional);
	}

	/**
	 * Calculates the viewport of the image that covers the solid props and any faded props. It may
	 * not match the aspect ratio of other shapes.
	 */
	public Rectangle4d getTotalViewport() {
		Rectangle4d viewport = this.getBaseViewport();
		Rectangle4d solidViewport = this.getSolidViewport();
		Rectangle4d fadeMarginProportional = this.getProperties().getFadeMargin();
		if (fadeMarginProportional == null) {
			return solidViewport;
		}
		else {
			// The fade margin is also a fraction of the base viewport, not of the solid viewport.
			Rectangle4d fadeViewport = viewport.fromProportional(fadeMarginProportional);

			// The total covers both regions, so a fade margin within the solid region adds
			// nothing.
			return new Rectangle4d(solidViewport).combine(fadeViewport);
		}
	}

	/**
	 * Calculates the bounds of the image that covers the solid props and any faded props. It may
	 * not match the aspect ratio of any other shape. It has the origin at the lower left, +x
	 * rightwards, and +y upwards.
	 */
	public Rectangle4d getTotalImageRect() {
		Rectangle4d viewport = this.getBaseViewport();
		// Same world-to-pixel mapping as getSolidImageRect, applied to the total viewport.
		Rectangle4d totalProportional = viewport.toProportional(this.getTotalViewport());
		return this.getBaseImageRect().fromProportional(totalProportional);
	}

	/**
	 * Gets the image this blows up, if this is a blowup image.
	 * 
	 * @return image to blowup, or null if not a blowup image.
	 */
	public String getBlowupOfImageID() {
		return this.blowupOfImageID;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [id=" + this.id + "]";
	}

	ImageOutput(String id, String cameraID, String frameMeshID) {
		this(id, cameraID, frameMeshID, null, null, null);
	}

	ImageOutput(String id, String cameraID, String frameMeshID, String referenceMeshID, String blowupOfImageID, ImageOutputProperties properties) {
		super();
		this.id = id;
		this.cameraID = cameraID;
		this.frameMeshPattern = frameMeshID;
		this.referenceMeshID = referenceMeshID;
		// No constructor sets a filename, and the decoder ignores the file attribute, so this is
		// always null.
		this.filename = null;
		this.properties = properties;
		this.blowupOfImageID = blowupOfImageID;
	}

	void setScene(InputScene scene) {
		this.scene = scene;

	}

	private String getDefaultCameraID() {

		// The default camera takes the text before the first underscore; for id "3_2" it is
		// "CAM3", and for "3" it is also "CAM3".
		String[] idParts = this.id.split("_");
		return "CAM" + idParts[0];
	}

	private String getDefaultFrameMeshPattern() {

		String[] idParts = this.id.split("_");
		// Only an id with exactly one underscore picks a numbered frame: "3_2" gives ".*FRAME2.*".
		// Any other id matches any frame mesh.
		if (idParts.length == 2) {
			return ".*FRAME" + idParts[1] + ".*";
		}
		else {
			return ".*FRAME.*";
		}

	}
}
