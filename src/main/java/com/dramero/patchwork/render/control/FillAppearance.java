package com.dramero.patchwork.render.control;

import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Object representing a type of appearance to be used for the fill of objects in an image. Includes
 * how much of the object is affected, what exactly the fill looks like, and where the fill
 * appearance is rendered.
 */
public class FillAppearance {
	public static String ELEMENT_NAME = "fill_app";
	public static String RENDERED_ATTR_NAME = "rendered";
	public static String ERASE_ATTR_NAME = "erase";

	/**
	 * A default FillApp used when none are provided by the user in the XML input. If this FillApp
	 * is selected because a frame has no specified FillApps, the effect will be to fill in every
	 * fill pixel in the final image according Blender's rendered image, with a 'sketch'
	 * post-processing operation applied.
	 */
	public static FillAppearance DEFAULT_INSTANCE = new FillAppearance(Collections.singletonList(MatchPattern.MATCH_ANY), null, Collections.singletonList(new AppearanceFilter(KnownImageFilter.SKETCH)), true, false);

	public static DocumentNodeDecoder<FillAppearance> DECODER = new DocumentNodeDecoder<FillAppearance>() {

		@Override
		public FillAppearance decode(Node node) {
			assert node != null : "Null node";
			// The local name is null for nodes parsed without namespace awareness, so such a
			// parser makes this throw rather than return null.
			if (!node.getLocalName().equals(ELEMENT_NAME)) {
				return null;
			} // note that we must do this before looking for children, since object may not exist

			Map<String, String> attributes = XMLUtils.getAttributes(node);
			List<MatchPattern> matchPatterns = XMLUtils.decodeChildren(node, MatchPattern.DECODER);
			List<AppearanceFilter> filters = XMLUtils.decodeChildren(node, AppearanceFilter.DECODER);
			// Only the first image_fill child is used; any further ones are decoded and dropped.
			ImageFill imageFill = CollectionUtils.first(XMLUtils.decodeChildren(node, ImageFill.DECODER));
			// Boolean.valueOf yields false for a missing or non-"true" attribute, so both flags
			// default to off.
			return new FillAppearance(matchPatterns, imageFill, filters, Boolean.valueOf(attributes.get(RENDERED_ATTR_NAME)), Boolean.valueOf(attributes.get(ERASE_ATTR_NAME)));
		}
	};

	/**
	 * List of the mesh patterns used on meshes to be affected by this fill appearance
	 */
	private final List<MatchPattern> matchPatterns;

	/**
	 * List of filters to apply to this fill appearance
	 */
	private final List<AppearanceFilter> filters;

	/**
	 * Image to paste into the fill appearance before applying filters, if desired
	 */
	private final ImageFill imageFill;

	/**
	 * Boolean indicating whether or not the affected fill area is rendered accurately
	 */
	private final boolean rendered;

	/**
	 * Is this fill for erasing other strokes instead of adding its own?
	 */
	private final boolean erase;

	public boolean isRendered() {
		return rendered;
	}

	/**
	 * @return the erase
	 */
	public boolean isErase() {
		return erase;
	}

	public boolean isBillboard() {
		// Any image fill makes this a billboard, even if its image later fails to load.
		return imageFill != null;
	}

	/**
	 * The image fill runs first and may replace the input's contents, so the filters always act on
	 * the pasted image rather than the original. With no image fill and no filters the input is
	 * returned as is.
	 */
	public BufferedImage applyFilters(BufferedImage input, Point inputOffset) {
		BufferedImage result = input;
		if (imageFill != null) {
			result = imageFill.apply(result, inputOffset);
		}

		// Each filter gets the previous filter's output, so list order is application order.
		for (AppearanceFilter filter : filters) {
			result = filter.apply(result);
		}
		return result;
	}

	/**
	 * The substitution table is handed through to the match patterns on each call; nothing is
	 * cached here.
	 */
	public Filter<String> getMeshFilter(Map<String, String> substitutionTable) {
		return MatchPattern.createMeshFilter(matchPatterns, substitutionTable);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + matchPatterns;
	}

	/**
	 * The lists are stored without copying, so later changes by the caller show through.
	 */
	private FillAppearance(List<MatchPattern> matchPatterns, ImageFill imageFill, List<AppearanceFilter> filters, boolean rendered, boolean erase) {
		super();
		this.matchPatterns = matchPatterns;
		this.rendered = rendered;
		this.erase = erase;
		this.filters = filters;
		this.imageFill = imageFill;
	}

}
