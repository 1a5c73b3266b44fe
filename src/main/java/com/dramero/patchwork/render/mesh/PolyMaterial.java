/*
 * Holds a material's identifier with its ambient, diffuse and specular colors, all fixed at
 * construction.
 */
package com.dramero.patchwork.render.mesh;

import java.awt.Color;

public class PolyMaterial {

	/**
	 * Arguments come in ambient, diffuse, specular order; the fields are assigned in a different
	 * order with the same result.
	 */
	public PolyMaterial(String id, Color ambientColor, Color diffuseColor, Color specularColor) {
		this.id = id;
		this.diffuseColor = diffuseColor;
		this.ambientColor = ambientColor;
		this.specularColor = specularColor;
	}

	public String getID() {
		return id;
	}

	public Color getAmbientColor() {
		return ambientColor;
	}

	public Color getDiffuseColor() {
		return diffuseColor;
	}

	public Color getSpecularColor() {
		return specularColor;
	}

	private final String id;
	private final Color ambientColor;
	private final Color diffuseColor;
	private final Color specularColor;
}
