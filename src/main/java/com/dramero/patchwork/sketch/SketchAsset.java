package com.dramero.patchwork.sketch;

import com.dramero.patchwork.render.RenderResourceIO;
import com.dramero.patchwork.util.ColorUtils;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Wraps source file data for a single sketch image and exposes standardized drawing methods.
 *
 */
public class SketchAsset {


  // TODO: This should become an interface, since we can decouple the sprite implementation
  // from the drawing interface.

  /**
   * Constructs from source file and parameters.
   *
   * @param fileName source image file name
   * @param scale pixel scale factor
   * @param alpha alpha multiplier factor
   *
   * @throws IOException When file reading fails
   */
  public SketchAsset(final String fileName, final float scale, final float alpha) throws IOException {
    this(fileName, scale, alpha, false, false);
  }
  
  public SketchAsset(final String fileName, final float scale, final float alpha, final boolean invertX, final boolean invertY) throws IOException {
    this(fileName, RenderResourceIO.getInstance().getInputImage(fileName), scale, alpha, invertX, invertY);
  }

  /**
   * Constructs from source image buffer and parameters.
   *
   * @param sourceImage source image, with alpha
   * @param scale pixel scale factor
   * @param alpha alpha multiplier factor
   */
  public SketchAsset(final String identifier, final BufferedImage sourceImage, final float scale, final float alpha) {
    this(identifier, sourceImage, scale, alpha, false, false);
  }
  
  public SketchAsset(final String identifier, final BufferedImage sourceImage, final float scale, final float alpha, final boolean invertX, final boolean invertY) {
    // Scaling happens first, so the width, height and weights all use the scaled size.
    final BufferedImage scaledBuffer = ImageUtils.scale(sourceImage, scale, scale);

    // TODO: Improve the input scaling
    int minIntensity = 0xFF;
    // The first pass finds the intensity range used to stretch the normalized weights to 0..1.
    int maxIntensity = 0x00;
    for (int y = 0; y < scaledBuffer.getHeight(); y++) {
      for (int x = 0; x < scaledBuffer.getWidth(); x++) {
        final Color pixelColor = new Color(scaledBuffer.getRGB(x, y));
        // The range pass uses a plain RGB mean, but the weight pass uses ColorUtils.getIntensity;
        // normalization assumes both give the same value.
        final int averageIntensity = (pixelColor.getRed() + pixelColor.getGreen() + pixelColor.getBlue()) / 3;
        if (averageIntensity < minIntensity) minIntensity = averageIntensity;
        if (averageIntensity > maxIntensity) maxIntensity = averageIntensity;
      }
    }
    this._identifier = identifier;
    this._width = scaledBuffer.getWidth();
    this._height = scaledBuffer.getHeight();
    _normalizedWeightData = new float[_width * _height];
    _rawWeightData = new float[_width * _height];
    for (int y = 0; y < _height; y++) {
      for (int x = 0; x < _width; x++) {
        final int i = y * _width + x;
        // Mirroring is applied only when reading, so the stored arrays are already flipped.
        final int xSrc = (invertX) ? _width - 1 - x : x;
        final int ySrc = (invertY) ? _height - 1 - y : y;
        final Color pixelColor = new Color(scaledBuffer.getRGB(xSrc, ySrc));
        final int averageIntensity = ColorUtils.getIntensity(pixelColor);
        final float rawFraction = (float)averageIntensity / 0xFF;
        // A uniform image makes max equal min, so every pixel then takes fraction 0 (full weight).
        final float normalizedFraction = (maxIntensity > minIntensity)
            ? (float)(averageIntensity - minIntensity) / (maxIntensity - minIntensity) : 0f;
        // Dark pixels get high weight: intensity 0x40 with raw scale gives 1 - 64/255 ≈ 0.75,
        // times alpha.
        _normalizedWeightData[i] = (1 - normalizedFraction) * alpha;
        _rawWeightData[i] = (1 - rawFraction) * alpha;
      }
    }
    // The darkest intensity found is the default tint for normalized drawing.
    _naturalGrey = ColorUtils.newColor(minIntensity, minIntensity, minIntensity, 0xff);
  }

  public String getIdentifier() {return _identifier;}
  public int getWidth() {return _width;}
  public int getHeight() {return _height;}
  /**
   * Row-major indexing; no bounds check beyond the array's own.
   */
  public float getNormalizedWeight(final int x, final int y) {return _normalizedWeightData[y * _width + x];}
  public float getWeight(final int x, final int y) {return _rawWeightData[y * _width + x];}
  public Color getNaturalGrey() {return _naturalGrey;}

  /**
   * Draws sketch image using natural greyscale and alpha.
   *
   * @return Rendered image; shared buffer, do not modify!
   */
  public BufferedImage makeSplotchImage() {return makeSplotchImage(null, true);}

  /**
   * Draws sketch image using natural alpha, colored with specified color.
   *
   * @param splotchColor base color including alpha; null to use natural grey
   *
   * @return Rendered image; shared buffer, do not modify!
   */
  public BufferedImage makeSplotchImage(final Color splotchColor) {return makeSplotchImage(splotchColor, true);}

  /**
   * Draws sketch image using natural greyscale and specified normalization state.
   *
   * @param normalize true to use normalized greyscale values, false for unmodified
   * 
   * @return Rendered image; shared buffer, do not modify!
   */
  public BufferedImage makeSplotchImage(final boolean normalize) {return makeSplotchImage(null, normalize);}

  /**
   * Draws sketch image using specified color and normalization state.
   *
   * @param splotchColor input color including intended default alpha; null to use natural grey
   *        when normalizing, black otherwise
   * @param normalize true to use normalized greyscale values, false for unmodified
   *
   * @return Rendered image; shared buffer, do not modify!
   */
  public BufferedImage makeSplotchImage(Color splotchColor, final boolean normalize) {
    // A null color means natural grey only when normalizing, black otherwise.
    if (splotchColor == null) splotchColor = (normalize) ? _naturalGrey : Color.BLACK;
    // One buffer is reused, so each call overwrites the image returned by earlier calls.
    if (_splotchImage == null) {
      _splotchImage = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_ARGB);
    }
    for (int y = 0; y < _splotchImage.getHeight(); y++) {
      for (int x = 0; x < _splotchImage.getWidth(); x++) {
        final float intensityFraction = normalize ? getNormalizedWeight(x, y) : getWeight(x, y);
        // The weight scales only the color's alpha; RGB stays fixed, so the splotch color is
        // uniform.
        final int alpha = (int)(intensityFraction * splotchColor.getAlpha());
        final int adjustedColor = ColorUtils.toIntARGB(alpha, splotchColor.getRed(), splotchColor.getGreen(), splotchColor.getBlue());
        _splotchImage.setRGB(x, y, adjustedColor);
      }
    }
    return _splotchImage;
  }

  private final String _identifier;
  private final int _width;
  private final int _height;
  private final float[] _rawWeightData;
  private final float[] _normalizedWeightData;
  private final Color _naturalGrey;

  private BufferedImage _splotchImage = null;
}
