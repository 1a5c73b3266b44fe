/*
 * Builds an animation from an externally loaded sprite sheet, decoded from an import_anim XML
 * element. The constructor reads the import name, an optional frame range and pixel nudge with
 * defaults, and a duration scale. The sprite sheet is loaded lazily on first use and wrapped in a
 * cached RenderImage, and both getImages and toAS3String reach the sheet through these lazy
 * getters. toAS3String fills the template registered for this class with the grid size, nudged
 * frame offsets, frame range and scaled duration.
 */
package com.dramero.patchwork.animation;

import com.dramero.patchwork.app.scenecomposer.as3.AS3ConversionUtils;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.generate.Card;
import com.dramero.patchwork.render.HoleMap;
import com.dramero.patchwork.render.control.RenderImage;
import com.dramero.patchwork.render.control.RenderImageProperty;
import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.Point;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Animation loaded from outside the application.
 * 
 */
public class ImportedAnimation extends AS3Animation {
	public static String ELEMENT_NAME = "import_anim";
	public static String IMPORT_NAME_ATTR_NAME = "import_name";
	public static String FRAME_RANGE_ATTR_NAME = "frame_range";
	public static String NUDGE_ATTR_NAME = "nudge";
	public static String DURATION_SCALE_ATTR_NAME = "duration_scale";

	/**
	 * decode document nodes which are import nodes. return an imported
	 * animation built from the node's attributes
	 */
	public static DocumentNodeDecoder<ImportedAnimation> DECODER = //
			new DocumentNodeDecoder<ImportedAnimation>() {
				@Override
				public ImportedAnimation decode(Node node) {
					assert (node != null) : "Null node"; //$NON-NLS-1$
					// Any other element name yields null instead of an exception.
					if (!node.getLocalName().equals(ELEMENT_NAME))
						return null;
					Map<String, String> properties = XMLUtils.getAttributes(node);
					return new ImportedAnimation(properties);
				}
			};

	// fields
	private final String importName;
	private final Point nudge;
	private final float durationScale;
	private final Range<Integer> frameRange;
	private final String export_id;
	private SpriteSheetAnimation animSheet;
	private RenderImage renderImage;

	// constants
	private final static String ID_PREFIX = "IAS_";

	/**
	 * constructs new imported animation from decoded attributes
	 */
	public ImportedAnimation(Map<String, String> properties) {
		super(properties);
		importName = properties.get(IMPORT_NAME_ATTR_NAME);
		Range<Integer> frameRange = Range.decodeIntegerRange(properties.get(FRAME_RANGE_ATTR_NAME));
		// Without a decodable frame_range both ends are -1, and those values go straight into
		// START_FRAME and END_FRAME.
		if (frameRange == null)
			frameRange = new Range<Integer>(-1, -1);
		this.frameRange = frameRange;
		Point nudge = StringUtils.decodePoint(properties.get(NUDGE_ATTR_NAME));
		if (nudge == null)
			nudge = new Point(0, 0);
		this.nudge = nudge;
		durationScale = Float.valueOf(properties.get(DURATION_SCALE_ATTR_NAME));
		// For example, the import name walk gives the id IAS_walk, which names the cached
		// RenderImage.
		export_id = ID_PREFIX + importName;
	}

	/**
	 * in this context, simply returns the single render image which represents
	 * the imported source
	 */
	@Override
	public Set<RenderImage> getImages(boolean renderableOnly) {
		// renderableOnly is ignored; the result is always the one sheet image, which triggers
		// loading the sheet if it is not loaded yet.
		return Collections.singleton(getRenderImage());
	}

	/**
	 * generates the ActionScript for this animation as a string
	 */
	@Override
	public String toAS3String(TemplateLibrary templates) throws ParseException {
		// get template
		StringTemplate template = //
		templates.getTemplate(getClass());
		// Checked only when assertions are enabled; otherwise a missing template fails at the
		// first setParameter call.
		assert (template != null) : "Missing template: " + getClass(); //$NON-NLS-1$

		// get animation sheet for data
		SpriteSheetAnimation animSheet = getAnimSheet();

		// calculate grid size
		Point gridSize = new Point(animSheet.getColumnCount(), //
				animSheet.getRowCount());

		// calculate frames and create list
		List<String> offsetPoints = new ArrayList<String>();//
		// Each sheet frame offset is shifted by the nudge, so offset (10, 20) with nudge (2, -1)
		// becomes (12, 19).
		for (Point frameOffset : animSheet.getFrameOffsets()) {
			Point nudgedOffset = new Point( //
					frameOffset.x + nudge.x, frameOffset.y + nudge.y);
			offsetPoints.add(AS3ConversionUtils.createPointDeclaration(nudgedOffset));
		}

		// fill in template
		template.setParameterValueQuoted("ID", getID());
		template.setParameterValueQuoted("IMPORT_NAME", //
				getRenderImage().getImageFilename());
		template.setParameterValue("GRID_SIZE", AS3ConversionUtils.createPointDeclaration(gridSize));
		template.setParameterValue("FRAME_OFFSETS", StringUtils.toDelimitedList(offsetPoints, ","));
		template.setParameterValue("START_FRAME", frameRange.getMin().intValue());
		template.setParameterValue("END_FRAME", frameRange.getMax().intValue());
		// The cast truncates, so a scale of 1.5 on a 333 ms sheet gives 499.5, written as 499.
		template.setParameterValue("DURATION_IN_MILLIS", //
				(long) (durationScale * animSheet.getDurationInMillis()));
		return template.getProcessedText();
	}

	/**
	 * create and cache render image from import name
	 */
	private RenderImage getRenderImage() {
		// Built once from the sheet image, with an empty hole map and no properties, then reused
		// by getImages and toAS3String.
		if (renderImage == null)
			renderImage = new RenderImage(export_id, //
					null, // dir
					getAnimSheet().getSheetImage(), // canvas
					new HoleMap(), // holeMap
					new EnumMap<RenderImageProperty, String>(//
							RenderImageProperty.class) //
			);
		return renderImage;
	}

	/**
	 * return animation sheet containing the data. loads sheet if necessary
	 */
	private SpriteSheetAnimation getAnimSheet() {
		if (animSheet == null) {
			try {
				// On IOException only a warning is logged and animSheet stays null, so the next
				// call tries to load the sheet again.
				animSheet = SpriteSheetAnimation.get(importName, Card.CARD_DIMENSION);
			} catch (IOException e) {
				Logger.getLogger(getClass()).warn("Failed to load snimation sheet: " + importName);
			}
			assert (animSheet != null) : "Failed to load snimation sheet: " + importName;
		}
		return animSheet;
	}
}
