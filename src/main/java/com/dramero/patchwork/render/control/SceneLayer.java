/*
 * Builds a layer from an XML "layer" element. The decoder reads the id and reference mesh id
 * attributes and decodes the child nodes into match patterns. The patterns are stored as given and
 * only turned into a filter of mesh names when one is requested, with the substitution table
 * supplied on each request.
 */
package com.dramero.patchwork.render.control;

import com.dramero.patchwork.util.Filter;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A SceneLayer defines the base mesh for an output layer. It also 
 * includes a match filter definition to construct a reference mesh 
 * from the complete mesh set in the scene.
 *
 */
public class SceneLayer {

	public static String ELEMENT_NAME = "layer";
	public static String ID_ATTR_NAME = "id";
	public static String REF_MESH_ID_ATTR_NAME = "reference_mesh_id";
	public static DocumentNodeDecoder<SceneLayer> DECODER = new DocumentNodeDecoder<SceneLayer>() {
		@Override
		public SceneLayer decode(Node node) {
			assert node != null: "Null node";
			// Elements with any other local name give null rather than a layer.
			if(!node.getLocalName().equals(ELEMENT_NAME)) return null;
			Map<String,String> attributes = XMLUtils.getAttributes(node);
			List<MatchPattern> matchPatterns = XMLUtils.decodeChildren(node, MatchPattern.DECODER);
			return new SceneLayer(attributes.get(ID_ATTR_NAME), attributes.get(REF_MESH_ID_ATTR_NAME), matchPatterns);
		}
	};

	private final String id;
	private final String referenceMeshID;
	private final List<MatchPattern> matchPatterns;

	public SceneLayer(String id, String referenceMeshID, List<MatchPattern> matchPatterns) {
		this.id = id;
		this.referenceMeshID = referenceMeshID;
		this.matchPatterns = matchPatterns;
	}
	
	public String getID() {
		return id;
	}
	
	public String getReferenceMeshId() {
		// Without a reference_mesh_id attribute, the ID is derived from the layer id; for example,
		// id "floor" gives "REFfloor".
		if(referenceMeshID == null) {
			return "REF" + id;
		} else {
			return referenceMeshID;	
		}
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
	
	/**
	 * The stored patterns are passed on each call, so different substitution tables can be applied
	 * to the same layer.
	 */
	public Filter<String> getMeshFilter(Map<String,String> substitutionTable) {
		return MatchPattern.createMeshFilter(matchPatterns, substitutionTable);
	}
}
