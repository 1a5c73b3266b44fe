/*
 * Turns a parsed COLLADA document into a SceneGraph of SceneGraphNode objects. Each visual scene's
 * nodes are walked depth first. Every node gets meshes, cameras and point lights looked up by ID
 * in the document, a static AnimatableTransform from its translate, rotate and scale elements, and
 * then the animation channels whose target is the node's name. Per-axis translate and scale
 * channels are merged into one vector animator per transform, while each rotation axis gets its
 * own AngleAnimator. Where more than one scene or top-level node results, they are wrapped under a
 * synthetic "<ROOT>" node.
 */
package com.dramero.patchwork.render.scenegraph;

import com.dramero.patchwork.collada.Animation;
import com.dramero.patchwork.collada.COLLADA;
import com.dramero.patchwork.collada.Channel;
import com.dramero.patchwork.collada.Effect;
import com.dramero.patchwork.collada.Input;
import com.dramero.patchwork.collada.Light;
import com.dramero.patchwork.collada.Material;
import com.dramero.patchwork.collada.Mesh;
import com.dramero.patchwork.collada.Node;
import com.dramero.patchwork.collada.Polygons;
import com.dramero.patchwork.collada.Rotate;
import com.dramero.patchwork.collada.Scale;
import com.dramero.patchwork.collada.Translate;
import com.dramero.patchwork.collada.VisualScene;
import com.dramero.patchwork.render.mesh.PolyMaterial;
import com.dramero.patchwork.render.mesh.PolyMesh3D;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.MathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class COLLADALoader {
	/**
	 * Parse failures are printed and reported as a null result rather than thrown; a null file
	 * also gives null.
	 */
	public SceneGraph load(File inputFile) {
		if (inputFile == null) return null;
		
		COLLADA inputRoot = null;
		try {
			inputRoot = COLLADA.fromFile(inputFile);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		if (inputRoot != null) {
			return load(inputRoot);
		} else {
			return null;
		}
	}
	
	/**
	 * Handles failures in the same way as the File overload.
	 */
	public SceneGraph load(InputStream inputStream) {
		if (inputStream == null) return null;
		
		COLLADA inputRoot = null;
		try {
			inputRoot = COLLADA.fromInputStream(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		if (inputRoot != null) {
			return load(inputRoot);
		} else {
			return null;
		}
	}

	/**
	 * Scenes without root nodes are skipped. A single remaining scene becomes the graph's root
	 * directly, several are wrapped under "<ROOT>", and none gives a SceneGraph with a null root.
	 */
	public SceneGraph load(COLLADA colladaRoot) {
		List<SceneGraphNode> roots = new ArrayList<>();
		for (VisualScene scene: colladaRoot.getVisualScenes()) {
			SceneGraphNode sceneRoot = load(scene, colladaRoot);
			if (sceneRoot != null) {
				roots.add(sceneRoot);
			}
		}
		
		SceneGraphNode root = null;
		if (roots.size() == 1) {
			root = roots.get(0);
		} else if (roots.size() > 1) {
			root = new SceneGraphNode("<ROOT>", roots);
		}
		
		return new SceneGraph(root);
	}
	
	/**
	 * Returns null when the scene has no root nodes, which the caller filters out; top-level nodes
	 * start with a null parent path.
	 */
	public SceneGraphNode load(VisualScene scene, COLLADA colladaRoot) {
		List<SceneGraphNode> roots = new ArrayList<>();
		for (Node root: scene.getRootNodes()) {
			roots.add(load(root, colladaRoot, null));
		}
		
		SceneGraphNode result = null;
		if (roots.size() == 1) {
			result = roots.get(0);
		} else if (roots.size() > 1) {
			result = new SceneGraphNode("<ROOT>", roots);
		}
		
		return result;
	}
	
	/**
	 * Names along the path are joined with ";", so node "Box" under "Scene" gets "Scene;Box", and
	 * that path names the node's meshes, cameras and lights. Children are built first. Animations
	 * are attached only after the node exists, because loadAnimations writes into its transform.
	 */
	public SceneGraphNode load(Node root, COLLADA colladaRoot, String parentPathString) {
		String nodePathString = parentPathString == null ? root.getName() : parentPathString + ";" + root.getName(); 
		List<PolyMesh3D> meshes = new ArrayList<>();
		for (String id: root.getGeometryIds()) {
			meshes.add(load(colladaRoot.getMeshesByID().get(id), colladaRoot, nodePathString));
		}
		
		List<Camera> cameras = new ArrayList<>();
		for (String id : root.getCameraIds()) {
			cameras.add(load(colladaRoot.getCamerasByID().get(id), nodePathString));
		}
		
		List<PointLight> lights = new ArrayList<>();
		for (String id : root.getLightIds()) {
			lights.add(load(colladaRoot.getLightsByID().get(id), nodePathString));
		}
		
		List<SceneGraphNode> children = new ArrayList<>();
		for (Node child : root.getChildNodes()) {
			SceneGraphNode childNode = load(child, colladaRoot, nodePathString);
			children.add(childNode);
		}
		
		SceneGraphNode result = new SceneGraphNode(root.getName(), getTransform(root), meshes, cameras, lights, children);
		
		loadAnimations(result, colladaRoot);
		
		return result;
	}
	
	/**
	 * Only the node path is used; nothing from the COLLADA camera is copied.
	 */
	private Camera load(com.dramero.patchwork.collada.Camera colladaCamera, String nodeID) {
		return new Camera(nodeID);
	}
	
	private PointLight load(Light colladaLight, String nodeID) {
		return new PointLight(nodeID, colladaLight.getColor());
	}
	
	/**
	 * Vertex values are a flat list read in triples, so vertex i occupies entries 3i to 3i+2.
	 */
	private PolyMesh3D load(Mesh mesh, COLLADA colladaRoot, String pathString) {
		List<Float> vertexValues = mesh.getVertexValues();
		List<Point3d> vertices = new ArrayList<>(vertexValues.size());

		for (int i = 0; i < vertexValues.size(); i+= 3) {
			Point3d vertex = new Point3d(
					vertexValues.get(i),
					vertexValues.get(i + 1),
					vertexValues.get(i + 2));
			vertices.add(vertex);
		}
		
		// Colors come only from the first polygon set's COLOR input and stay null without one, in
		// which case no polygon gets color indices. Color values are read in groups of four, and
		// the fourth value of each group is dropped.
		List<Color3f> colors = null;
		Polygons polys = CollectionUtils.first(mesh.getPolygons());
		if (polys != null) {
			Input colorInput = polys.getInputForSemantic("COLOR");
			if (colorInput != null) {
				colors = new ArrayList<>();
				String colorSourceId = polys.getInputForSemantic("COLOR").getSourceId();
				List<Float> colorValues = mesh.getSourceArray(colorSourceId);
				
				for (int i = 0; i < colorValues.size(); i+= 4) {
					Color3f color = new Color3f(
							colorValues.get(i),
							colorValues.get(i + 1),
							colorValues.get(i + 2));
					colors.add(color);
				}
			}
		}
		
		// Only polygon sets with a resolvable material get a slot, and the slot equals the
		// material's position in the list. For example, if the first set has no material and the
		// second has one, the second maps to 0.
		List<PolyMaterial> materials = new ArrayList<>();
		Map<Polygons, Integer> materialIndexMap = new HashMap<>();
		for (Polygons polygons : mesh.getPolygons()) {
			PolyMaterial material = getPolyMaterial(polygons, colladaRoot);
			if (material != null) {
				materialIndexMap.put(polygons, materials.size());
				materials.add(material);
			}
		}
		
		PolyMesh3D result = new PolyMesh3D(pathString, vertices, colors, null, materials);
		
		// Each index list of a polygon set becomes one polygon, split into its VERTEX and COLOR
		// indices; sets without a material pass -1.
		for (Polygons polygons : mesh.getPolygons()) {
			List<List<Integer>> indexLists = polygons.getIndexLists();
			for (List<Integer> indexList : indexLists) {
				List<Integer> polyIndexList = polygons.getIndexListForSemantic("VERTEX", indexList);
				List<Integer> colorIndexList = (colors == null) ? null : polygons.getIndexListForSemantic("COLOR", indexList);
				Integer materialIndexI = materialIndexMap.get(polygons);
				int materialIndex = (materialIndexI == null) ? -1 : materialIndexI;
				result.addPolygonIndexed(polyIndexList, colorIndexList, null, null, materialIndex);
			}
		}
		
		return result;
	}
	
	/**
	 * Follows polygons to material to effect by ID and returns null as soon as any link is
	 * missing.
	 */
	private PolyMaterial getPolyMaterial(Polygons polygons, COLLADA colladaRoot) {
		String materialID = polygons.getMaterialID();
		if (materialID == null) return null;
		
		Material material = colladaRoot.getMaterialsByID().get(materialID);
		if (material == null) return null;
		
		Effect effect = colladaRoot.getEffectsByID().get(material.getEffectId());
		if (effect == null) return null;
		
		return new PolyMaterial(materialID,
				effect.getAmbientColor(),
				effect.getDiffuseColor(),
				effect.getSpecularColor());
	}
	
	/**
	 * Each rotate element holds an axis followed by an angle in degrees, and the angle is
	 * converted to radians for AxisAngle4d.
	 */
	private AnimatableTransform getTransform(Node node) {
		AnimatableTransform result = new AnimatableTransform();
		
		// TODO: This doesn't actually apply all possible transforms since
		//       node can have any number of transforms. Only "translate",
		//       "rotateZ", "rotateY", "rotateX" and "scale" are applied.
		
		Translate translate = node.getTranslate();
		if (translate != null) {
			List<Float> values = node.getTranslate().getValues();
			result.setTranslation(
					new Vector3d(
							values.get(0),
							values.get(1),
							values.get(2)));
		}
		
		Rotate rotate;
		
		rotate = node.getRotate("rotateZ");
		if (rotate != null) {
			List<Float> values = rotate.getValues();
			result.setZRotation(
					new AxisAngle4d(
							values.get(0),
							values.get(1),
							values.get(2),
							MathUtils.degreesToRadians(values.get(3))));
		}
		
		rotate = node.getRotate("rotateY");
		if (rotate != null) {
			List<Float> values = rotate.getValues();
			result.setYRotation(
					new AxisAngle4d(
							values.get(0),
							values.get(1),
							values.get(2),
							MathUtils.degreesToRadians(values.get(3))));
		}
		
		rotate = node.getRotate("rotateX");
		if (rotate != null) {
			List<Float> values = rotate.getValues();
			result.setXRotation(
					new AxisAngle4d(
							values.get(0),
							values.get(1),
							values.get(2),
							MathUtils.degreesToRadians(values.get(3))));
		}
		
		Scale scale = node.getScale();
		if (scale != null) {
			List<Float> values = scale.getValues();
			result.setScale(
					new Vector3d(
							values.get(0),
							values.get(1),
							values.get(2)));
		}
		
		return result;
	}
	
	/**
	 * Channels are matched by the node's name, not its path. The range of -180 to 180 degrees is
	 * what AngleAnimator wraps interpolated angles into.
	 */
	private void loadAnimations(SceneGraphNode node, COLLADA colladaRoot) {
		AnimatableTransform animatableTransform = node.getAnimatableTransform();
		
		if (animatableTransform == null) return;
		
		double angleMin = -180;
		double angleMax = 180;
		
		// These frames accumulate across all matching channels, so per-axis translate and scale
		// channels merge, whereas each rotation channel replaces any earlier one for the same
		// axis.
		Map<Double, Vector3d> translationFrames = null;
		Map<Double, Vector3d> scaleFrames = null;
		
		for (Animation animation : colladaRoot.getAnimations()) {
			for (Channel channel : animation.getChannels()) {
				if (node.getName().equals(channel.getTargetNodeId())) {
					String samplerId = channel.getSamplerId();
					String transformSid = channel.getTargetTransformSid();
					String component = channel.getTargetTransformComponent();
					
					// Inputs are key times and outputs are values; rotation outputs are degrees,
					// converted when a frame is applied.
					List<Float> inputs = animation.getInputValues(samplerId);
					List<Float> outputs = animation.getOutputValues(samplerId);
					
					if ("translate".equals(transformSid)) {
						// Per-axis channels for the same transform are combined into one animator,
						// since setAnimator puts into a map and keeps only the last.
						translationFrames = combineAxis(translationFrames, toVectorMap(inputs, outputs, component, animatableTransform.getTranslation()), component);
						Vector3dAnimator animator = new Vector3dAnimator(translationFrames, false);
						animatableTransform.setAnimator(AnimatableTransform.Channel.TRANSLATION, animator);
					} else if ("rotateX".equals(transformSid)) {
						DoubleAnimator animator = new AngleAnimator(toScalarMap(inputs, outputs), false, angleMin, angleMax);
						animatableTransform.setAnimator(AnimatableTransform.Channel.X_ROTATION, animator);
					} else if ("rotateY".equals(transformSid)) {
						DoubleAnimator animator = new AngleAnimator(toScalarMap(inputs, outputs), false, angleMin, angleMax);
						animatableTransform.setAnimator(AnimatableTransform.Channel.Y_ROTATION, animator);
					} else if ("rotateZ".equals(transformSid)) {
						DoubleAnimator animator = new AngleAnimator(toScalarMap(inputs, outputs), false, angleMin, angleMax);
						animatableTransform.setAnimator(AnimatableTransform.Channel.Z_ROTATION, animator);
					} else if ("scale".equals(transformSid)) {
						scaleFrames = combineAxis(scaleFrames, toVectorMap(inputs, outputs, component, animatableTransform.getScale()), component);
						Vector3dAnimator animator = new Vector3dAnimator(scaleFrames, false);
						animatableTransform.setAnimator(AnimatableTransform.Channel.SCALE, animator);
					}
				}
			}
		}
	}
	
	/**
	 * Each float pair becomes a double key/value pair; a repeated time keeps its last output.
	 */
	private Map<Double, Double> toScalarMap(List<Float> inputs, List<Float> outputs) {
		assert inputs.size() == outputs.size();
		
		Map<Double, Double> result = new HashMap<>();
		
		for (int i = 0; i < inputs.size(); i++) {
			result.put((double)inputs.get(i), (double)outputs.get(i));
		}
		
		return result;
	}
	
	/**
	 * A channel naming one component (X, Y or Z, e.g. "Box/translate.X") has one output per input
	 * time for that axis; the other two axes keep the node's own value.
	 */
	private Map<Double, Vector3d> toVectorMap(List<Float> inputs, List<Float> outputs, String component, Vector3d nodeValue) {
		// For example, with node value (1, 2, 3), component "Y" and output 5 at time 0, key 0 maps
		// to (1, 5, 3). Any other component string, including null, falls back to whole-vector
		// outputs.
		int axis = Arrays.asList("X", "Y", "Z").indexOf(component);
		if (axis == -1) return toVectorMap(inputs, outputs);
		
		Map<Double, Vector3d> result = new HashMap<>();
		
		for (int i = 0; i < inputs.size(); i++) {
			double[] value = new double[3];
			nodeValue.get(value);
			value[axis] = outputs.get(i);
			result.put((double)inputs.get(i), new Vector3d(value));
		}
		
		return result;
	}
	
	/**
	 * A whole-vector channel, or the first channel seen, replaces the accumulated frames outright.
	 */
	private Map<Double, Vector3d> combineAxis(Map<Double, Vector3d> previous, Map<Double, Vector3d> next, String component) {
		int axis = Arrays.asList("X", "Y", "Z").indexOf(component);
		if (previous == null || axis == -1) return next;
		
		// Both are sampled at every key of either, so axes keyed at different times still blend.
		Vector3dAnimator previousAnimator = new Vector3dAnimator(previous, false);
		Vector3dAnimator nextAnimator = new Vector3dAnimator(next, false);
		// Keys are the union of both maps. Each value starts from the previous animator at that
		// time and takes only the component axis from the next one, so a key at 5 that is present
		// only in the Y channel gets its X and Z from the previous frames evaluated at 5.
		Map<Double, Vector3d> result = new HashMap<>(previous);
		result.putAll(next);
		// Replacing values through entry.setValue is allowed while iterating a HashMap, unlike
		// adding new keys.
		for (Map.Entry<Double, Vector3d> entry : result.entrySet()) {
			double[] value = new double[3];
			previousAnimator.getValueAt(entry.getKey()).get(value);
			double[] nextValue = new double[3];
			nextAnimator.getValueAt(entry.getKey()).get(nextValue);
			value[axis] = nextValue[axis];
			entry.setValue(new Vector3d(value));
		}
		
		return result;
	}
	
	/**
	 * Whole-vector channels pack three outputs per input time, so input i reads outputs 3i to
	 * 3i+2; for example, i = 2 reads outputs 6, 7 and 8.
	 */
	private Map<Double, Vector3d> toVectorMap(List<Float> inputs, List<Float> outputs) {
		assert outputs.size() == 3*inputs.size();
		
		Map<Double, Vector3d> result = new HashMap<>();
		
		for (int i = 0, j = 0; i < inputs.size(); i++, j += 3) {
			Vector3d value = new Vector3d(
					outputs.get(j), 
					outputs.get(j + 1),
					outputs.get(j + 2));
			result.put((double)inputs.get(i), value);
		}
		
		return result;
	}
}
