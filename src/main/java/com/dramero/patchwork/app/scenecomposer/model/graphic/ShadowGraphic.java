/*
 * Draws a shadow of one layer graphic (the casting graphic) onto another (the receiving graphic).
 * The casting graphic's current frame is drawn into the destination image, shifted by
 * shadowOffset. Its pixels are then recoloured black at shadowAlpha, and the result is masked by
 * the receiving graphic's current frame. The nested Transcoder turns the two references, the
 * offset and the alpha into string attributes and rebuilds them from those strings. Each setter
 * stores its value and then calls fireModified. Animation and duration come from whichever
 * referenced graphics resolve.
 */
package com.dramero.patchwork.app.scenecomposer.model.graphic;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.app.scenecomposer.viewer.GridCoords;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.StringUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.Icon;

public class ShadowGraphic extends LocationLayerGraphic {
   public static final Icon ICON = IconLoader.loadIcon("silk/shading.png"); //$NON-NLS-1$

   /**
    * Offset and alpha are optional when decoding, so a stored graphic without them keeps the
    * origin offset and the 0.5 alpha set at construction.
    */
   public static class Transcoder extends LocationLayerGraphic.Transcoder<ShadowGraphic> {
      private static final String ELEMENT_NAME = "ShadowGraphic"; //$NON-NLS-1$
      private static final String ATTR_CASTING_GRAPHIC = "castingGraphic"; //$NON-NLS-1$
      private static final String ATTR_RECEIVING_GRAPHIC = "receivingGraphic"; //$NON-NLS-1$
      private static final String ATTR_SHADOW_OFFSET = "shadowOffset"; //$NON-NLS-1$
      private static final String ATTR_SHADOW_ALPHA = "shadowAlpha"; //$NON-NLS-1$

      public Transcoder() {
         super(ELEMENT_NAME, ShadowGraphic.class);
      }

      @Override
      protected void getAttributes(ShadowGraphic object, Map<String, String> destination) {
         super.getAttributes(object, destination);
         destination.put(ATTR_CASTING_GRAPHIC, object.castingGraphic.encode());
         destination.put(ATTR_RECEIVING_GRAPHIC, object.receivingGraphic.encode());
         destination.put(ATTR_SHADOW_OFFSET, StringUtils.encodePoint(object.shadowOffset));
         destination.put(ATTR_SHADOW_ALPHA, Float.toString(object.shadowAlpha));
      }

      @Override
      protected ShadowGraphic decodeGraphic(String id, Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
         ShadowGraphic result = new ShadowGraphic(id);

         // Both references are read without a containsKey check, unlike the offset and alpha
         // below, and each is created with result as its owner.
         result.castingGraphic = new Reference<LocationLayerGraphic>(result, attributes.get(ATTR_CASTING_GRAPHIC));
         result.receivingGraphic = new Reference<LocationLayerGraphic>(result, attributes.get(ATTR_RECEIVING_GRAPHIC));

         if(attributes.containsKey(ATTR_SHADOW_OFFSET))
            result.shadowOffset = StringUtils.decodePoint(attributes.get(ATTR_SHADOW_OFFSET));

         if(attributes.containsKey(ATTR_SHADOW_ALPHA))
            result.shadowAlpha = Float.valueOf(attributes.get(ATTR_SHADOW_ALPHA));

         return result;
      }
   }

   /**
    * A new graphic starts with empty references and a (0,0) offset, so it draws nothing until a
    * casting graphic is set.
    */
   public ShadowGraphic(String id) {
      super(id);
      this.castingGraphic = new Reference<LocationLayerGraphic>();
      this.receivingGraphic = new Reference<LocationLayerGraphic>();
      this.shadowOffset = new Point();
   }

   public LocationLayerGraphic getCastingGraphic() {
      return this.castingGraphic.resolve();
   }

   public void setCastingGraphic(LocationLayerGraphic castingGraphic) {
      // The setter replaces the whole reference with a new one owned by this graphic instead of
      // changing the existing one.
      this.castingGraphic = new Reference<LocationLayerGraphic>(this, castingGraphic);
      fireModified();
   }

   public LocationLayerGraphic getReceivingGraphic() {
      return this.receivingGraphic.resolve();
   }

   public void setReceivingGraphic(LocationLayerGraphic receivingGraphic) {
      this.receivingGraphic = new Reference<LocationLayerGraphic>(this, receivingGraphic);
      fireModified();
   }

   public Point getShadowOffset() {
      // Returns the stored Point itself, so changing it directly skips fireModified;
      // setShadowOffset copies into it instead.
      return this.shadowOffset;
   }

   public void setShadowOffset(Point shadowOffset) {
      // setLocation copies the coordinates, so later changes to the caller's Point do not affect
      // this graphic.
      this.shadowOffset.setLocation(shadowOffset);
      fireModified();
   }

   public float getShadowAlpha() {
      return this.shadowAlpha;
   }

   public void setShadowAlpha(float shadowAlpha) {
      this.shadowAlpha = shadowAlpha;
      fireModified();
   }

   public void refresh() {
      // A change of the casting graphic does not reach this graphic's cached shadow; this drops it.
      fireModified();
   }

   @Override
   public boolean isAnimated() {
      LocationLayerGraphic casting = getCastingGraphic();
      if(casting != null && casting.isAnimated())
         return true;

      LocationLayerGraphic receiving = getReceivingGraphic();
      if(receiving != null && receiving.isAnimated())
         return true;

      return false;
   }

   @Override
   public boolean isEmpty() {
      LocationLayerGraphic casting = getCastingGraphic();
      if(casting != null && !casting.isEmpty()) {
         return false;
      } else {
         return true;
      }
   }

   @Override
   public int getDurationInMillis() {
      int result = 0;

      LocationLayerGraphic casting = getCastingGraphic();
      if(casting != null)
         result = casting.getDurationInMillis();

      LocationLayerGraphic receiving = getReceivingGraphic();
      if(receiving != null)
         result = Math.max(receiving.getDurationInMillis(), result);

      return result;
   }

   @Override
   protected BufferedImage getImageImpl(float elapsedFraction, boolean doScale) {
      // Get the image of the casting graphic
      LocationLayerGraphic casting = getCastingGraphic();
      if(casting == null)
         return null;

      BufferedImage castingImage = casting.getImage(elapsedFraction);
      if(castingImage == null)
         return null;

      // Both bounds are needed because the casting image is placed relative to this graphic's
      // output origin. Example: casting x 64, output x 32, shadow offset x 4, current offset x 0
      // gives a draw position of 4 + 32 + 0 = 36.
      Rectangle4d outputBounds = getOutputBounds();
      Rectangle4d castingBounds = casting.getOutputBounds();

      // Determine how to transform the casting graphic
      AffineTransform castingTransform = new AffineTransform();

      // Apply the shadow offset
      castingTransform.translate(shadowOffset.x, shadowOffset.y);

      // Apply the difference in output bounds between the casting graphic and this shadow graphic
      castingTransform.translate(castingBounds.getX() - outputBounds.getX(),
            castingBounds.getY() - outputBounds.getY());

      // Apply the casting graphic current offset
      Point castingSourceOffset = casting.getCurrentOffset(GridCoords.ORIGIN, elapsedFraction);
      castingTransform.translate(castingSourceOffset.x, castingSourceOffset.y);

      // Draw the casting graphic into a target image, and make it black to form the shadow
      BufferedImage result = getDestinationImage();
      Graphics2D g2 = result.createGraphics();

      // Clear makes every pixel transparent, so nothing from an earlier frame is left under the
      // new shadow.
      g2.setComposite(AlphaComposite.Clear);
      g2.fillRect(0, 0, result.getWidth(), result.getHeight());

      g2.setComposite(AlphaComposite.SrcOver);
      g2.drawImage(castingImage, castingTransform, null);

      g2.setColor(Color.BLACK);
      // SRC_IN keeps the alpha already drawn, scaled by shadowAlpha, and replaces the colour with
      // black. An opaque pixel becomes black at 0.5 alpha by default; transparent pixels stay
      // transparent.
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, shadowAlpha));
      g2.fillRect(0, 0, result.getWidth(), result.getHeight());

      // Masking has to follow the tint and come before dispose, because it draws with the same
      // Graphics2D.
      clipToReceiving(g2, elapsedFraction);

      g2.dispose();

      return result;
   }

   @Override
   public Icon getIcon() {
      return ICON;
   }

   ////////////////////////////////////////////////////////////////////////////////
   private Reference<LocationLayerGraphic> castingGraphic;
   private Reference<LocationLayerGraphic> receivingGraphic;
   private Point shadowOffset;
   /**
    * Must lie between 0 and 1, because AlphaComposite.getInstance rejects other values when the
    * image is rendered.
    */
   private float shadowAlpha = 0.5f;

   /**
    * DstIn scales each shadow pixel by the receiving image's alpha, so the shadow stays only where
    * the receiving graphic is opaque. The receiving image is placed like the casting one but
    * without shadowOffset. If the receiving graphic or its image is missing, the shadow is left
    * unmasked.
    */
   private void clipToReceiving(Graphics2D g2, float elapsedFraction) {
      LocationLayerGraphic receiving = getReceivingGraphic();
      if(receiving == null)
         return;

      BufferedImage receivingImage = receiving.getImage(elapsedFraction);
      if(receivingImage == null) {
         return;
      }

      Rectangle4d outputBounds = getOutputBounds();
      Rectangle4d receivingBounds = receiving.getOutputBounds();

      AffineTransform receivingTransform = new AffineTransform();

      receivingTransform.translate(receivingBounds.getX() - outputBounds.getX(),
            receivingBounds.getY() - outputBounds.getY());

      Point receivingSourceOffset = receiving.getCurrentOffset(GridCoords.ORIGIN, elapsedFraction);
      receivingTransform.translate(receivingSourceOffset.x,
            receivingSourceOffset.y);

      g2.setComposite(AlphaComposite.DstIn);
      g2.drawImage(receivingImage, receivingTransform, null);
   }
}
