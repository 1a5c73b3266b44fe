/*
 * Represents the root of a parsed COLLADA document and loads one from a file or stream with a
 * namespace-aware SAX parser, which builds the element tree through ColladaSAXHandler. The list
 * getters gather items from every matching library child of the root, in document order. The map
 * getters index those lists by id attribute. Each getter builds a new collection on every call, so
 * callers may keep or alter the returned list or map without changing the tree's structure.
 */
package com.dramero.patchwork.collada;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class COLLADA extends ColladaElement
{
	public static final String FILE_EXTENSION = "dae";
	public static final String ELEMENT_NAME = "COLLADA";

	public static COLLADA fromFile(File inputFile) throws
			SAXException, IOException, ParserConfigurationException
	{
		// Try-with-resources closes the file stream whether parsing succeeds or throws.
		try (FileInputStream fileInputStream = new FileInputStream(inputFile))
		{
			return fromInputStream(fileInputStream);
		}
	}
	
	public static COLLADA fromInputStream(InputStream inputStream) throws
			SAXException, IOException, ParserConfigurationException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// Validation is off, since validating would require loading a declared external DTD.
		factory.setValidating(false);
		// Do not resolve external entities or load an external DTD
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// A feature name that the installed parser does not recognise makes setFeature throw, and
		// the exception leaves this method as a declared exception.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		SAXParser saxParser = factory.newSAXParser();
		// A new handler for each parse starts with an empty element stack and no root.
		ColladaSAXHandler colladaSAXHandler = new ColladaSAXHandler();

		InputSource is = new InputSource(inputStream);
		// Declares the byte stream's encoding to the parser as UTF-8.
		is.setEncoding("utf-8");
		saxParser.parse(is, colladaSAXHandler);
		
		// Null when no COLLADA element was closed, for example when the document's root element
		// has another name.
		return colladaSAXHandler.getRoot();
	}
	
	public final List<VisualScene> getVisualScenes()
	{
		List<VisualScene> visualScenes = new ArrayList<VisualScene>();
		// Only direct children of the root are searched. Several library_visual_scenes elements
		// are merged in the order they appear in the document.
		List<LibraryVisualScenes> libraries = getChildElementsByType(LibraryVisualScenes.class);
		
		for (LibraryVisualScenes libraryVisualScenes: libraries)
		{
			visualScenes.addAll(libraryVisualScenes.getVisualScenes());
		}
		
		return visualScenes;
	}
	
	public final List<Geometry> getGeometries()
	{
		List<Geometry> geometries = new ArrayList<Geometry>();
		List<LibraryGeometries> libraries = getChildElementsByType(LibraryGeometries.class);
		
		for (LibraryGeometries libraryGeometries: libraries)
		{
			geometries.addAll(libraryGeometries.getGeometries());
		}
		
		return geometries;
	}
	
	/**
	 * Ids go into a HashMap, so a repeated id keeps the last geometry listed, and a geometry
	 * without an id is stored under the null key.
	 */
	public final Map<String, Geometry> getGeometiesByID()
	{
		Map<String, Geometry> result = new HashMap<String, Geometry>();
		List<Geometry> geometries = getGeometries();
		
		for (Geometry geometry: geometries)
		{
			result.put(geometry.getId(), geometry);
		}
		
		return result;
	}
	
	/**
	 * Each mesh is keyed by its parent geometry's id, not by any id of its own.
	 */
	public final Map<String, Mesh> getMeshesByID()
	{
		Map<String, Mesh> result = new HashMap<String, Mesh>();
		List<Geometry> geometries = getGeometries();
		
		for (Geometry geometry: geometries)
		{
			result.put(geometry.getId(), geometry.getMesh());
		}
		
		return result;
	}
	
	public final List<Camera> getCameras()
	{
		List<Camera> cameras = new ArrayList<Camera>();
		List<LibraryCameras> libraries = getChildElementsByType(LibraryCameras.class);
		
		for (LibraryCameras libraryCameras: libraries)
		{
			cameras.addAll(libraryCameras.getCameras());
		}
		
		return cameras;
	}
	
	public final Map<String, Camera> getCamerasByID()
	{
		Map<String, Camera> result = new HashMap<String, Camera>();
		List<Camera> cameras = getCameras();
		
		for (Camera camera: cameras)
		{
			result.put(camera.getId(), camera);
		}
		
		return result;
	}
	
	public final List<Light> getLights()
	{
		List<Light> lights = new ArrayList<Light>();
		List<LibraryLights> libraries = getChildElementsByType(LibraryLights.class);
		
		for (LibraryLights libraryLights: libraries)
		{
			lights.addAll(libraryLights.getLights());
		}
		
		return lights;
	}
	
	public final Map<String, Light> getLightsByID()
	{
		Map<String, Light> result = new HashMap<String, Light>();
		List<Light> lights = getLights();
		
		for (Light light: lights)
		{
			result.put(light.getId(), light);
		}
		
		return result;
	}
	
	public final List<Animation> getAnimations()
	{
		List<Animation> animations = new ArrayList<Animation>();
		// As with every list getter here, an empty list comes back when the root has no library of
		// this kind.
		List<LibraryAnimations> libraries = getChildElementsByType(LibraryAnimations.class);
		
		for (LibraryAnimations libraryAnimations: libraries)
		{
			animations.addAll(libraryAnimations.getAnimations());
		}
		
		return animations;
	}
	
	public final List<Effect> getEffects()
	{
		List<Effect> effects = new ArrayList<Effect>();
		List<LibraryEffects> libraries = getChildElementsByType(LibraryEffects.class);
		
		for (LibraryEffects libraryEffects: libraries)
		{
			effects.addAll(libraryEffects.getEffects());
		}
		
		return effects;
	}
	
	public final Map<String, Effect> getEffectsByID()
	{
		Map<String, Effect> result = new HashMap<String, Effect>();
		List<Effect> effects = getEffects();
		
		for (Effect effect: effects)
		{
			result.put(effect.getId(), effect);
		}
		
		return result;
	}
	
	public final List<Material> getMaterials()
	{
		List<Material> materials = new ArrayList<Material>();
		List<LibraryMaterials> libraries = getChildElementsByType(LibraryMaterials.class);
		
		for (LibraryMaterials libraryMaterials: libraries)
		{
			materials.addAll(libraryMaterials.getMaterials());
		}
		
		return materials;
	}
	
	/**
	 * Keys are each material's id attribute, with the same last-duplicate-wins and null-key
	 * behaviour as the other maps.
	 */
	public final Map<String, Material> getMaterialsByID()
	{
		Map<String, Material> result = new HashMap<String, Material>();
		List<Material> materials = getMaterials();
		
		for (Material material: materials)
		{
			result.put(material.getId(), material);
		}
		
		return result;
	}

	/**
	 * Package-private constructor, reached reflectively by ColladaSAXHandler when it meets a
	 * COLLADA element.
	 */
	COLLADA()
	{
		super(ELEMENT_NAME);
	}
}
