/*
 * Pairs meshes by name pattern and by position. Logical meshes are chosen by one regex and render
 * meshes by another, and each render mesh is linked to the logical mesh whose bounding box corners
 * lie closest within a maximum distance. The result is a table from logical ID to render ID.
 * initSubstitutionTable must run before substitute and getMatchedIDs give useful results. The
 * table is rebuilt in place, so any map returned earlier sees the new contents.
 */
package com.dramero.patchwork.render.control;

import com.dramero.patchwork.render.BoundingBox3D;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.util.NegatableRegex;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.w3c.dom.Node;

public class MeshSubstitution
{
	/* Serialization Constants */
	public static String ELEMENT_NAME = "substitution";
	public static String RENDER_PATTERN_ATTR_NAME = "render_pattern";
	public static String LOGICAL_PATTERN_ATTR_NAME = "logical_pattern";
	public static String HIDE_UNMATCHED_ATTR_NAME = "hide_unmatched";
	
	/*
	 * === Static Values ===
	 */
	public static DocumentNodeDecoder<MeshSubstitution> DECODER = new DocumentNodeDecoder<MeshSubstitution>()
	{
		@Override
		public MeshSubstitution decode(Node node)
		{
			assert node != null : "Null node";
			
			if(!node.getLocalName().equals(ELEMENT_NAME))
				return null;
			
			Map<String,String> attributes = XMLUtils.getAttributes(node);
			String renderPattern = attributes.get(RENDER_PATTERN_ATTR_NAME);
			String logicalPattern = attributes.get(LOGICAL_PATTERN_ATTR_NAME);
			// A missing attribute leaves hideUnmatched false.
			boolean hideUnmatched = Boolean.valueOf(attributes.get(HIDE_UNMATCHED_ATTR_NAME));
			
			return new MeshSubstitution(renderPattern, logicalPattern, hideUnmatched);
		}
	};
	
	private final NegatableRegex renderPattern;
	private final NegatableRegex logicalPattern;
	private final boolean hideUnmatched;
	private final Map<String,String> substitutionTable;
	
	public MeshSubstitution(String renderPattern, String logicalPattern, boolean hideUnmatched)
	{
		this.renderPattern = new NegatableRegex(renderPattern, false);
		this.logicalPattern = new NegatableRegex(logicalPattern, false);
		this.hideUnmatched = hideUnmatched;
		// Owned by this instance and handed out directly by both table getters, not copied.
		this.substitutionTable = new HashMap<>();
	}
	
	public Map<String,String> initSubstitutionTable(Collection<PolyMesh3D> meshes, double maxMatchDistance)
	{
		// Cleared first so that pairs from an earlier call cannot survive.
		substitutionTable.clear();
		
		// A mesh that matches both patterns shows up in both lists.
		Collection<PolyMesh3D> logicalMeshes = getMatchingMeshes(meshes, logicalPattern);
		Collection<PolyMesh3D> renderMeshes = getMatchingMeshes(meshes, renderPattern);
		
		for(PolyMesh3D renderMesh : renderMeshes)
		{
			BoundingBox3D renderBounds = renderMesh.getBoundingBox();
			double closestMatchDistance = Double.POSITIVE_INFINITY;
			PolyMesh3D closestMatchMesh = null;
			
			for(PolyMesh3D logicalMesh : logicalMeshes)
			{
				BoundingBox3D inputBounds = logicalMesh.getBoundingBox();
				double matchDistance = getMatchDistance(renderBounds, inputBounds);
				
				// Strict comparisons mean a distance equal to the maximum is rejected, and on a
				// tie the earlier logical mesh is kept.
				if(matchDistance < maxMatchDistance && matchDistance < closestMatchDistance)
				{
					closestMatchDistance = matchDistance;
					closestMatchMesh = logicalMesh;
				}
			}
			
			// The table is keyed by logical ID, so when two render meshes pick the same logical
			// mesh the later one overwrites the earlier. A render mesh with no candidate in range
			// is left out.
			if(closestMatchMesh != null)
				substitutionTable.put(closestMatchMesh.getIdentifier(), renderMesh.getIdentifier());
		}
		
		return substitutionTable;
	}
	
	public Map<String,String> getSubstitutionTable()
	{
		return substitutionTable;
	}
	
	public Set<String> getMatchedIDs()
	{
		Set<String> result = new HashSet<>();
		result.addAll(substitutionTable.keySet());
		// Collects both logical and render IDs.
		result.addAll(substitutionTable.values());
		
		return result;
	}
	
	public String substitute(String meshID)
	{
		if(substitutionTable.containsKey(meshID))
			return substitutionTable.get(meshID);
			
		// IDs without a mapping pass through unchanged.
		return meshID;
	}
	
	public Set<String> substitute(Set<String> meshIDs)
	{
		// The result can be smaller than the input when two IDs resolve to the same ID.
		Set<String> result = new HashSet<>();
		
		for(String id : meshIDs)
			result.add(substitute(id));
			
		return result;
	}
	
	public boolean isHideUnmatched()
	{
		return hideUnmatched;
	}
	
	private Collection<PolyMesh3D> getMatchingMeshes(Collection<PolyMesh3D> meshes, NegatableRegex pattern)
	{
		// Keeps the input order.
		Collection<PolyMesh3D> result = new ArrayList<>(meshes.size());
		
		for(PolyMesh3D mesh : meshes)
			if(pattern.matches(mesh.getIdentifier()))
				result.add(mesh);
		
		return result;
	}
	
	private double getMatchDistance(BoundingBox3D renderBounds, BoundingBox3D inputBounds)
	{
		Point3d renderPoint = new Point3d();
		Point3d inputPoint = new Point3d();
		
		renderBounds.getLower(renderPoint);
		inputBounds.getLower(inputPoint);
		double lowerDist = renderPoint.distance(inputPoint);
		
		renderBounds.getUpper(renderPoint);
		inputBounds.getUpper(inputPoint);
		double upperDist = renderPoint.distance(inputPoint);
		
		// Returns the larger of the two corner distances. For example, lower corners (0,0,0) and
		// (3,4,0) are 5 apart and upper corners (1,1,1) and (1,1,2) are 1 apart, giving 5.
		return Math.max(lowerDist, upperDist);
	}
}
