/*
 * Emits one ActionScript class for a parsed COLLADA tree. getRoot rebuilds the scene graph as
 * nested SceneGraphBranch objects, getAnimators builds keyframe animators, and getMesh dispatches
 * by geometry id to the numbered getMeshN, getVerticesN and getNormalsN functions. Two naming
 * rules tie the parts together: each transform becomes a branch named nodeId_sid, which
 * getAnimators later finds by that same name, and geometries are numbered in list order both in
 * the getMesh selector and in the per-geometry functions. Polygon numbering in getMeshN and the
 * order of normals in getNormalsN also follow the same iteration, giving one normal per polygon.
 */
package com.dramero.patchwork;

import com.dramero.patchwork.collada.Animation;
import com.dramero.patchwork.collada.COLLADA;
import com.dramero.patchwork.collada.Channel;
import com.dramero.patchwork.collada.GeometricTransformElement;
import com.dramero.patchwork.collada.Geometry;
import com.dramero.patchwork.collada.Mesh;
import com.dramero.patchwork.collada.Node;
import com.dramero.patchwork.collada.Polygons;
import com.dramero.patchwork.collada.Rotate;
import com.dramero.patchwork.collada.Scale;
import com.dramero.patchwork.collada.Translate;
import com.dramero.patchwork.collada.VisualScene;
import com.dramero.patchwork.util.MathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class GeomResourceWriter
{
	public void write(File file, COLLADA root, String packageName) throws IOException
	{
		// Class name is the file name without its extension, e.g. "robot.as" gives "robot".
		String className = file.getName().substring(0, file.getName().lastIndexOf('.'));
		if(!file.exists()) file.createNewFile();
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		PrintWriter printWriter = null;
		try
		{
			printWriter = new PrintWriter(fileOutputStream);
			// The emitted class header is the dotted package-plus-class name, e.g. "class
			// pkg.robot {".
			writeClass(printWriter, packageName + "." + className, root.getGeometries(), root.getAnimations(), root.getVisualScenes());
		}
		finally
		{
			// Closing the PrintWriter flushes and closes the underlying file stream; PrintWriter
			// itself reports write errors only through checkError, not by throwing.
			if(printWriter != null) printWriter.close();
		}
	}
	
	private void writeClass(PrintWriter printWriter, String name, List<Geometry> geometries, List<Animation> animations, List<VisualScene> scenes)
	{
		printWriter.println("import com.dramero.simple3d.*;");
		printWriter.println("import com.dramero.animation.*;");

		printWriter.println("class " + name + " {");
		
		writeGetRootMethod(printWriter, scenes);
		writeGetAnimatorMethod(printWriter, animations);
		
		writeMeshSelectorMethod(printWriter, geometries);
		
		// Numbering starts at zero and follows the same list order as writeMeshSelectorMethod, so
		// getMesh's Nth branch calls the getMeshN written here.
		int index = 0;
		for(Geometry geom : geometries)
		{
			writeMeshFactoryMethod(printWriter, geom, index);
			writeVerticesMethod(printWriter, geom, index);
			writeNormalsMethod(printWriter, geom, index);
			index++;
		}
	
		printWriter.println("}");
	}
	
	private void writeGetRootMethod(PrintWriter printWriter, List<VisualScene> scenes)
	{
		printWriter.println("public static function getRoot():SceneGraphBranch {");
		for(VisualScene scene : scenes)
		{
			// Each scene declares a variable named "root", so the emitted return yields the branch
			// of the last scene written.
			String rootName = "root";
			printWriter.println("var " + rootName + ":SceneGraphBranch = new SceneGraphBranch(\"" + scene.getName() + "\")");
			List<Node> roots = scene.getRootNodes();
			int rootIndex = 0;
			for(Node root : roots) writeNode(printWriter, root, rootName, 0, rootIndex++);
		}
		printWriter.println("return root;");
		printWriter.println("}");
	}
	
	private void writeNode(PrintWriter printWriter, Node node, String parentName, int generation, int index)
	{
		// A node whose subtree holds no geometry is skipped together with all its children.
		if(!node.subtreeContainsGeometry()) return;
		
		String nodeName = node.getId();
		String baseNodeVarName = "node_" + nodeName;
		printWriter.println();
		printWriter.println("var " + baseNodeVarName + ":SceneGraphBranch = new SceneGraphBranch(\"" + nodeName + "\")");
		printWriter.println(parentName + ".addChild(" + baseNodeVarName + ");");
		
		String nodeVarName = baseNodeVarName;
		
		// Transforms nest in a fixed order: translate, rotateZ, rotateY, rotateX, scale. Each
		// present element adds one branch under the previous one. For node "arm" with only
		// translate and rotateY: node_arm, then node_arm_translate, then node_arm_rotateY, and
		// children and meshes attach to that innermost branch.
		nodeVarName = writeTransformSubNode(printWriter, node, nodeVarName, node.getTranslate());
		nodeVarName = writeTransformSubNode(printWriter, node, nodeVarName, node.getRotate("rotateZ"));
		nodeVarName = writeTransformSubNode(printWriter, node, nodeVarName, node.getRotate("rotateY"));
		nodeVarName = writeTransformSubNode(printWriter, node, nodeVarName, node.getRotate("rotateX"));
		nodeVarName = writeTransformSubNode(printWriter, node, nodeVarName, node.getScale());
		
		List<Node> children = node.getChildNodes();
		int childIndex = 0;
		for(Node child : children) writeNode(printWriter, child, nodeVarName, generation + 1, childIndex++);

		List<String> geomIds = node.getGeometryIds();
		for(String id : geomIds) printWriter.println(nodeVarName + ".addChild(getMesh(\"" + id + "\", null));");
	}
	
	private String writeTransformSubNode(PrintWriter printWriter, Node baseNode, String parentNodeName, GeometricTransformElement element)
	{
		// Returning the parent name unchanged lets the chain continue from the last branch
		// actually written.
		if(element == null || element.isNoOp()) return parentNodeName;
		
		List<Float> values = element.getValues();
		
		// This nodeId_sid name is the same one getAnimators passes to getTransformable.
		String nodeName = getTransformSubNodeName(baseNode.getId(), element.getSid());
		String newNodeVarName = "node_" + nodeName;
		
		printWriter.println();
		printWriter.println("var " + newNodeVarName + ":SceneGraphBranch = new SceneGraphBranch(\"" + nodeName + "\")");
		printWriter.println(parentNodeName + ".addChild(" + newNodeVarName + ");");
		
		String xfName = newNodeVarName + "XF";
		
		printWriter.println("var " + xfName + ":Transform3D = new Transform3D();");
		printWriter.println(newNodeVarName + ".setTransform(" + xfName + ");");
		
		if(element instanceof Translate)
		{
			printWriter.println(xfName + ".setTranslation(" + values.get(0) + "," + values.get(1) + "," + values.get(2) + ");");
		}
		else if(element instanceof Scale)
		{
			printWriter.println(xfName + ".setScale(" + values.get(0) + "," + values.get(1) + "," + values.get(2) + ");");
		}
		else if(element instanceof Rotate)
		{
			// Values are the axis x, y, z followed by an angle in degrees, which is converted to
			// radians, e.g. 90 becomes about 1.5708.
			printWriter.println(xfName + ".setRotation(new Vector3D(" + values.get(0) + "," + values.get(1) + "," + values.get(2) + ")," + MathUtils.degreesToRadians(values.get(3).floatValue()) + ");");
		}

		return newNodeVarName;
	}
	
	/**
	 * The emitted function compares the name against each geometry id in order; the first match
	 * wins and an unknown name returns null.
	 */
	private void writeMeshSelectorMethod(PrintWriter printWriter, List<Geometry> geometries)
	{
		printWriter.println("public static function getMesh(meshName:String, appearance:Appearance):PolyMesh3D {");
		int index = 0;
		for(Geometry geom : geometries)
		{
			printWriter.println("if (meshName == \"" + geom.getId() + "\") {");
			printWriter.println("return getMesh" + (index++) + "(appearance);");
			printWriter.println("}");
		}
		printWriter.println("return null;");
		printWriter.println("}");
	}
	
	private void writeMeshFactoryMethod(PrintWriter printWriter, Geometry geometry, int index)
	{
		String meshName = geometry.getName();
	
		printWriter.println("public static function getMesh" + index + "(appearance:Appearance):PolyMesh3D {");
		printWriter.println("var mesh:PolyMesh3D = new PolyMesh3D(\"" + meshName + "\", appearance);");
		printWriter.println("mesh.setVertices(getVertices" + index + "());");
		printWriter.println("mesh.setNormals(getNormals" + index + "());");
		Mesh mesh = geometry.getMesh();
		writePolygons(printWriter, mesh);
		printWriter.println("return mesh;");
		printWriter.println("}");
	}
	
	private void writeVerticesMethod(PrintWriter printWriter, Geometry geometry, int index)
	{
		printWriter.println("public static function getVertices" + index + "():Array {");
		
		Mesh mesh = geometry.getMesh();
		
		List<Float> vertexValues = mesh.getVertexValues();
		
		StringBuffer verticesArrayString = new StringBuffer();
		// Reads the flat list three at a time as x, y, z; a length that is not a multiple of three
		// makes get throw.
		for(int i = 0; i < vertexValues.size(); i += 3)
		{
			if(verticesArrayString.length() > 0) verticesArrayString.append(",");
			verticesArrayString.append("new Vertex3D(" + vertexValues.get(i) + "," + vertexValues.get(i + 1) + "," + vertexValues.get(i + 2) + ")");
		}
		printWriter.println("return new Array(" + verticesArrayString + ");");
		printWriter.println("}");
	}
	
	private void writeNormalsMethod(PrintWriter printWriter, Geometry geometry, int index)
	{
		printWriter.println("public static function getNormals" + index + "():Array {");
		
		Mesh mesh = geometry.getMesh();
		
		List<Polygons> polygonsList = mesh.getPolygons();
		StringBuffer normalsArrayString = new StringBuffer();

		for(Polygons polygons : polygonsList)
		{
			String normalSourceId = polygons.getInputForSemantic("NORMAL").getSourceId();
			List<Float> normalValues = mesh.getSourceArray(normalSourceId);
			
			List<List<Integer>> indexLists = polygons.getIndexLists();
			// Each vertex of a polygon takes stride consecutive indices, one per input offset, so
			// offset cycles from 0 to stride - 1.
			int indexStride = polygons.getMaxInputOffset() + 1;
			int normalOffset = polygons.getInputForSemantic("NORMAL").getOffset();
			
			// one normal per polygon: the last normal index found in its index list
			int normalIndex = -1;
			for(List<Integer> indexList : indexLists)
			{
				int offset = 0;
				for(Integer i : indexList)
				{
					if(offset == normalOffset) normalIndex = i;
					offset = (offset + 1) % indexStride;
				}
				
				if(normalsArrayString.length() > 0) normalsArrayString.append(",");

				// Each normal takes three floats in the source array, so normal index n reads
				// positions 3n to 3n+2.
				normalsArrayString.append("new Vector3D("
					+ normalValues.get(3 * normalIndex) + ","
					+ normalValues.get(3 * normalIndex + 1) + ","
					+ normalValues.get(3 * normalIndex + 2) + ")");
			}
		}
			
		printWriter.println("return new Array(" + normalsArrayString + ");");
		printWriter.println("}");
	}
	
	
	private void writePolygons(PrintWriter printWriter, Mesh mesh)
	{
		List<Polygons> polygonsList = mesh.getPolygons();
		// The polygon number runs across all Polygons elements of the mesh, matching the order in
		// which getNormalsN emits one normal per polygon.
		int polygonIndex = 0;
		
		for(Polygons polygons : polygonsList)
		{
			List<List<Integer>> indexLists = polygons.getIndexLists();
			
			int indexStride = polygons.getMaxInputOffset() + 1;
			// Only indices at the VERTEX offset are kept, e.g. [4,0,5,0,6,0] with offset 0 emits
			// mesh.addPolygon(new Array(4,5,6),0).
			int vertexOffset = polygons.getInputForSemantic("VERTEX").getOffset();
			
			for(List<Integer> indexList : indexLists)
			{
				int offset = 0;
				StringBuffer indexListString = new StringBuffer();
				for(Integer index : indexList)
				{
					if(offset == vertexOffset)
					{
						if(indexListString.length() > 0) indexListString.append(",");
						indexListString.append(index);
					}
					offset = (offset + 1) % indexStride;
				}
				printWriter.println("mesh.addPolygon(new Array(" + indexListString + ")," + (polygonIndex++) + ");");
			}
		}
	}
	
	private void writeGetAnimatorMethod(PrintWriter printWriter, List<Animation> animations)
	{
		printWriter.println("public static function getAnimators(root:SceneGraphBranch):Animator {");
		
		printWriter.println("var animationTarget:SceneGraphBranch = null;");
		printWriter.println("var rootAnimator:CompositeAnimator = new CompositeAnimator();");
		
		// -1 marks that no key time has been seen yet.
		float minInputValue = -1;
		float maxInputValue = -1;
		
		for(Animation animation : animations)
		{
			List<Channel> channels = animation.getChannels();
			for(Channel channel : channels)
			{
				String nodeId = channel.getTargetNodeId();
				String samplerId = channel.getSamplerId();
				String transformSid = channel.getTargetTransformSid();
				
				String targetNodeName = getTransformSubNodeName(nodeId, transformSid);

				printWriter.println();
				// The branch name is built with getTransformSubNodeName, the same rule
				// writeTransformSubNode uses.
				printWriter.println("animationTarget = SceneGraphBranch(root.getTransformable(\"" + targetNodeName + "\"));");
				
				String animatorName = "anim_" + targetNodeName;
				
				// Rotation outputs are converted from degrees to radians to match the radians
				// written by setRotation in getRoot.
				boolean convertDegreesToRadians = false;
				
				if("translate".equals(transformSid))
				{
					printWriter.println("var " + animatorName + ":TranslationAnimator = new TranslationAnimator(" + "animationTarget.getTransform());");
				}
				else if("rotateX".equals(transformSid))
				{
					printWriter.println("var " + animatorName + ":RotationAnimator = new RotationAnimator(" + "animationTarget.getTransform(),new Vector3D(1,0,0));");
					convertDegreesToRadians = true;
				}
				else if("rotateY".equals(transformSid))
				{
					printWriter.println("var " + animatorName + ":RotationAnimator = new RotationAnimator(" + "animationTarget.getTransform(),new Vector3D(0,1,0));");
					convertDegreesToRadians = true;
				}
				else if("rotateZ".equals(transformSid))
				{
					printWriter.println("var " + animatorName + ":RotationAnimator = new RotationAnimator(" + "animationTarget.getTransform(),new Vector3D(0,0,1));");
					convertDegreesToRadians = true;
				}
				else if("scale".equals(transformSid))
				{
					printWriter.println("var " + animatorName + ":ScaleAnimator = new ScaleAnimator(" + "animationTarget.getTransform(),new Vector3D(0,0,1));");
				}
				
				List<Float> inputs = animation.getInputValues(samplerId);
				List<Float> outputs = animation.getOutputValues(samplerId);
				
				// Output i is paired with input i, so the output list must be at least as long as
				// the input list or get throws.
				for(int i = 0; i < inputs.size(); i++)
				{
					float inputValue = inputs.get(i).floatValue();
					if(maxInputValue == -1 || inputValue > maxInputValue) maxInputValue = inputValue;
					if(minInputValue == -1 || inputValue < minInputValue) minInputValue = inputValue;
					float outputValue = convertDegreesToRadians ? (float)MathUtils.degreesToRadians(outputs.get(i).floatValue()) : outputs.get(i).floatValue();
					printWriter.println(animatorName + ".addKeyFrame(" + inputValue + ", " + outputValue + ")");
				}
				
				printWriter.println("rootAnimator.addComponentAnimator(" + animatorName + ");");
			}
		}
		
		// Duration spans the earliest to the latest key time across all channels, e.g. keys from 0
		// to 2.5 give 2500 ms; with no keys, both stay -1 and the duration is 0.
		int durationInMillis = (int)((maxInputValue - minInputValue) * 1000f);

		printWriter.println();
		printWriter.println("rootAnimator.setDurationInMillis(" + durationInMillis + ");");
		printWriter.println("return rootAnimator;");
		printWriter.println("}");
	}
	
	private String getTransformSubNodeName(String nodeId, String transformSid)
	{
		// E.g. node "arm" and sid "rotateY" give "arm_rotateY".
		return nodeId + "_" + transformSid;
	}
}
