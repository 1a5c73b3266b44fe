package com.dramero.patchwork.sketch;

import com.dramero.patchwork.render.RenderResourceIO;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Library of pre-processed sketch images.
 *
 */
public class SketchAssetLibrary {

  /**
   * Creates a library from files.
   *
   * @param filenames source files
   * @param sourceScale source scaling factor to apply
   * @param alpha alpha multiplier
   *
   * @throws IOException When file reading fails
   */
  public SketchAssetLibrary(final String[] filenames, final float sourceScale, final float alpha) throws IOException {
    this._sourceScale = sourceScale;
    // Keyed by file name, so repeated names load once.
    final Map<String, BufferedImage> sourceData = new HashMap<>();
    for (final String fileName : filenames) {
      sourceData.put(fileName, RenderResourceIO.getInstance().getInputImage(fileName));
    }
    loadLibrary(sourceData, alpha);
  }

  /**
   * Creates a library from images.
   *
   * @param sourceData source images
   * @param sourceScale source scaling factor to apply
   * @param alpha alpha multiplier
   */
  public SketchAssetLibrary(final Map<String, BufferedImage> sourceData, final float sourceScale, final float alpha) {
    this._sourceScale = sourceScale;
    loadLibrary(sourceData, alpha);
  }

  /**
   * Return a sketch image suitable for drawing, chosen at random from the available
   * processed images, using natural grey and alpha.
   *
   * @return Image, shared buffer; do not modify!
   */
  public BufferedImage randomImage() {return randomImage(null);}

  /**
   * Return a sketch image suitable for drawing, chosen at random from the available
   * processed images and using specified color and alpha.
   *
   * @param strokeColor brush color; null to use natural grey
   * 
   * @return Image, shared buffer; do not modify!
   */
  public BufferedImage randomImage(final Color strokeColor) {return randomAsset().makeSplotchImage(strokeColor); }

  /**
   * Returns a random asset from the library.  Draw either with or without using asset-local
   * color information.  Do not modify the returned asset; it is shared.
   */
  public SketchAsset randomAsset() {
    // Only the first 100 indexes can be reached, so entries past index 99 are never chosen; an
    // empty library throws ArithmeticException.
    final int index = (int)(Math.random() * 100) % _assets.size();
    return _assets.get(index);
  }
  
  public Map<String, SketchAsset> getAssetsById() {return Collections.unmodifiableMap(_assetsById);}

  /**
   * Get table of all available images by name, rendered with natural colors.
   * Do not modify; images are shared.
   */
  public Map<String, BufferedImage> getImagesById() {return getImagesById(null, true);}

  /**
   * Get table of all available images by name, rendered with given parameters.
   * Do not modify; images are shared.
   * 
   * @param strokeColor brush color; null to use the asset's default color
   * @param normalize true to normalize intensity when rendering
   */
  public Map<String, BufferedImage> getImagesById(final Color strokeColor, final boolean normalize) {
    final Map<String, BufferedImage> imagesById = new HashMap<>();
    for (final Map.Entry<String, SketchAsset> entry : _assetsById.entrySet()) {
      // Each asset shares one buffer, so a later call overwrites images returned earlier.
      imagesById.put(entry.getKey(), entry.getValue().makeSplotchImage(strokeColor, normalize));
    }
    return imagesById;
  }
  
  public SketchAsset getAssetById(final String id) {return _assetsById.get(id);}

  /*
   * Private methods
   */
  /**
   * Load library from supplied source data.
   *
   * @param sourceData map from identifier to source image
   * @param alpha alpha multiplier
   */
  private void loadLibrary(final Map<String, BufferedImage> sourceData, final float alpha) {
    this._assets = new ArrayList<>();
    this._assetsById = new LinkedHashMap<>();
    // _assets follows the source map's iteration order, which for a HashMap is unspecified.
    for (final Map.Entry<String, BufferedImage> entry : sourceData.entrySet()) {
      final SketchAsset asset = new SketchAsset(entry.getKey(), entry.getValue(), _sourceScale, alpha);
      _assets.add(asset);
      // A duplicate identifier replaces the map entry but leaves both in _assets.
      _assetsById.put(asset.getIdentifier(), asset);
    }
  }


  /*
   * Members
   */
  private ArrayList<SketchAsset> _assets;
  private Map<String, SketchAsset> _assetsById;
  private final float _sourceScale;
}
