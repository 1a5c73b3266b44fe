/*
 * Fills this graphic's output area with a repeating grid of tiles whose position moves from
 * startOffset to endOffset as elapsedFraction advances. The tile for each grid cell is chosen from
 * the graphics list by how far the cell lies from the main diagonal. getImageImpl turns the
 * fraction into a pixel offset and sizes currentImage to the output bounds. It then uses
 * toTileGridCoords and toTilePixelCoords to find the tiles covering the image corners and draws
 * each of those tiles. currentImage is kept between calls and returned each time. The Transcoder
 * stores the graphic list, offsets, tile size and duration as string attributes.
 */
package com.dramero.patchwork.app.scenecomposer.model.graphic;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ReferenceList;
import com.dramero.patchwork.app.scenecomposer.viewer.GridCoords;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.StringUtils;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class SlideGraphic extends LocationLayerGraphic {
   public static final Icon ICON = IconLoader.loadIcon("silk/images.png"); //$NON-NLS-1$

   /**
    * Tile size is written only when it has been set, so decoding falls back to UNIT_DIM through
    * getTileSize; the duration is always written.
    */
   public static class Transcoder extends LocationLayerGraphic.Transcoder<SlideGraphic> {
      private static final String ELEMENT_NAME = "SlideGraphic"; //$NON-NLS-1$
      private static final String ATTR_GRAPHICS = "graphics"; //$NON-NLS-1$
      private static final String ATTR_TILE_SIZE = "tileSize"; //$NON-NLS-1$
      private static final String ATTR_START_OFFSET = "startOffset"; //$NON-NLS-1$
      private static final String ATTR_END_OFFSET = "endOffset"; //$NON-NLS-1$
      private static final String ATTR_DURATION = "durationInMillis"; //$NON-NLS-1$

      public Transcoder() {
         super(ELEMENT_NAME, SlideGraphic.class);
      }

      @Override
      protected void getAttributes(SlideGraphic object, Map<String, String> destination) {
         super.getAttributes(object, destination);
         destination.put(ATTR_GRAPHICS, object.graphics.encode());

         if(object.startOffset != null)
            destination.put(ATTR_START_OFFSET, StringUtils.encodePoint(object.startOffset));
         if(object.endOffset != null)
            destination.put(ATTR_END_OFFSET, StringUtils.encodePoint(object.endOffset));
         if(object.tileSize != null)
            destination.put(ATTR_TILE_SIZE, object.tileSize.encode());

         destination.put(ATTR_DURATION, Integer.toString(object.durationInMillis));
      }

      @Override
      protected SlideGraphic decodeGraphic(String id, Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
         SlideGraphic result = new SlideGraphic(id);
         result.graphics = new ReferenceList<LocationLayerGraphic>(result, attributes.get(ATTR_GRAPHICS));

         if(attributes.containsKey(ATTR_START_OFFSET))
            result.startOffset.setLocation(StringUtils.decodePoint(attributes.get(ATTR_START_OFFSET)));

         if(attributes.containsKey(ATTR_END_OFFSET))
            result.endOffset.setLocation(StringUtils.decodePoint(attributes.get(ATTR_END_OFFSET)));


         if(attributes.containsKey(ATTR_DURATION))
            result.durationInMillis = Integer.parseInt(attributes.get(ATTR_DURATION));

         if(attributes.containsKey(ATTR_TILE_SIZE))
            result.tileSize = new GridCoords(attributes.get(ATTR_TILE_SIZE));

         return result;
      }
   }

   public SlideGraphic(String id) {
      super(id);
      this.graphics = new ReferenceList<LocationLayerGraphic>();
      this.startOffset = new Point();
      this.endOffset = new Point();
   }

   public List<LocationLayerGraphic> getGraphics() {
      return this.graphics.resolve();
   }

   public void addGraphic(LocationLayerGraphic graphic) {
      this.graphics.resolve().add(graphic);
      fireModified();
   }

   public void removeGraphic(LocationLayerGraphic graphic) {
      this.graphics.resolve().remove(graphic);
      fireModified();
   }

   public Point getStartOffset() {
      return this.startOffset;
   }

   public void setStartOffset(Point startOffset) {
      this.startOffset.setLocation(startOffset);
      fireModified();
   }

   public Point getEndOffset() {
      return this.endOffset;
   }

   public void setEndOffset(Point endOffset) {
      this.endOffset.setLocation(endOffset);
      fireModified();
   }

   public float getDurationSeconds() {
      // Example: 1500 ms returns 1.5 seconds.
      return this.durationInMillis / 1000f;
   }

   /**
    * Any fraction below a millisecond is truncated, so 1.2345 seconds becomes 1234 ms.
    */
   public void setDurationSeconds(float seconds) {
      this.durationInMillis = (int)(1000f * seconds);
      fireModified();
   }

   public GridCoords getTileSize() {
      // A null tile size means one card by one card, so setTileSize(null) restores the default.
      if(this.tileSize == null) {
         return GridCoords.UNIT_DIM;
      } else {
         return this.tileSize;
      }
   }

   public void setTileSize(GridCoords tileSize) {
      this.tileSize = tileSize;
      fireModified();
   }

   @Override
   public boolean isAnimated() {
      // Depends only on the duration, not on the offsets or the child graphics; a zero or negative
      // duration counts as static.
      return (this.durationInMillis > 0);
   }

   @Override
   public boolean isEmpty() {
      List<LocationLayerGraphic> graphics = getGraphics();
      if(graphics.isEmpty()) {
         return true;
      }

      return false;
   }

   @Override
   public BufferedImage getImageImpl(float elapsedFraction, boolean doScale) {
      List<LocationLayerGraphic> graphics = getGraphics();
      if(graphics.isEmpty())
         return null;

      // Get the slide offset and location in terms of tiles
      Point slideOffset = getSlideOffset(elapsedFraction);

      // Must run before the width and height are read, because it replaces currentImage when the
      // output bounds change.
      updateRenderBounds();
      int w = this.currentImage.getWidth();
      int h = this.currentImage.getHeight();

      // The top-left pixel (0,0) and bottom-right pixel (w-1,h-1) give the range of tile rows and
      // columns that can show in the image.
      GridCoords topLeftGridCoords = toTileGridCoords(0, 0, slideOffset);
      Point topLeftPixelCoords = toTilePixelCoords(0, 0, slideOffset);

      GridCoords bottomRightGridCoords = toTileGridCoords(w - 1, h - 1, slideOffset);

      Graphics2D g = this.currentImage.createGraphics();
      // currentImage is reused across frames, so it is cleared before the tiles are drawn again.
      g.setComposite(AlphaComposite.Clear);
      g.fillRect(0, 0, this.currentImage.getWidth(), this.currentImage.getHeight());

      g.setComposite(AlphaComposite.SrcOver);

      // Copy in the tile graphic for every tile from the top left tile to the bottom right tile
      GridCoords tileSize = getTileSize();
      // Tile size is counted in cards and turned into pixels here. Example: 2 columns at a
      // CARD_SIZE of 32 gives a 64-pixel tile width.
      int tileWidth = tileSize.getCol() * PatchworkProject.CARD_SIZE;
      int tileHeight = tileSize.getRow() * PatchworkProject.CARD_SIZE;
      for(int row = topLeftGridCoords.getRow(); row <= bottomRightGridCoords.getRow(); row++) {
         for(int col = topLeftGridCoords.getCol(); col <= bottomRightGridCoords.getCol(); col++) {
            BufferedImage tileImage = getTileImage(new GridCoords(row, col), elapsedFraction);
            if(tileImage != null) {
               AffineTransform transform = new AffineTransform();
               // The top-left tile is drawn so that its pixel topLeftPixelCoords lands on the image
               // origin; the other tiles follow at whole tile steps.
               transform.setToTranslation((col - topLeftGridCoords.getCol()) * tileWidth - topLeftPixelCoords.x,
                     (row - topLeftGridCoords.getRow()) * tileHeight - topLeftPixelCoords.y);
               g.drawImage(tileImage, transform, null);
            }
         }
      }

      g.dispose();
      // The same image object is returned on every call, so a caller holding it sees it
      // overwritten by the next frame.
      return this.currentImage;
   }

   @Override
   public int getDurationInMillis() {
      return this.durationInMillis;
   }

   @Override
   public Icon getIcon() {
      return ICON;
   }

   ////////////////////////////////////////////////////////////////////////////////
   private ReferenceList<LocationLayerGraphic> graphics;
   /**
    * Both offsets are counted in cards; getSlideOffset multiplies them by CARD_SIZE to get pixels.
    */
   private final Point startOffset;
   private final Point endOffset;

   private int durationInMillis = 1000;
   private GridCoords tileSize;

   /**
    * Kept between calls and replaced only when the output size changes.
    */
   private BufferedImage currentImage;

   /**
    * Floor division, so pixels left of or above the origin fall into negative tiles. Example with
    * tileWidth 64: sourceX -10 gives -10/64 = 0 with a nonzero remainder, so col -1; sourceX -64
    * gives -1 exactly, with no adjustment.
    */
   private GridCoords toTileGridCoords(int x, int y, Point slideOffset) {
      int sourceX = x - slideOffset.x;
      int sourceY = y - slideOffset.y;

      GridCoords tileSize = getTileSize();
      int tileWidth = tileSize.getCol() * PatchworkProject.CARD_SIZE;
      int tileHeight = tileSize.getRow() * PatchworkProject.CARD_SIZE;

      // Determine which tile this pixel falls in
      int col = sourceX / tileWidth;
      if(sourceX < 0 && sourceX % tileWidth != 0)
         col--;

      int row = sourceY / tileHeight;
      if(sourceY < 0 && sourceY % tileHeight != 0)
         row--;

      return new GridCoords(row, col);
   }

   /**
    * Matches toTileGridCoords by keeping the remainder in 0 to tile size minus 1. Example with
    * tileWidth 64: sourceX -10 gives -10 % 64 = -10, raised to 54, which is pixel 54 of tile -1.
    */
   private Point toTilePixelCoords(int x, int y, Point slideOffset) {
      int sourceX = x - slideOffset.x;
      int sourceY = y - slideOffset.y;

      GridCoords tileSize = getTileSize();
      int tileWidth = tileSize.getCol() * PatchworkProject.CARD_SIZE;
      int tileHeight = tileSize.getRow() * PatchworkProject.CARD_SIZE;

      // Determine the offset within the tile this pixel falls in
      int resultX = sourceX % tileWidth;
      if(resultX < 0) {
         resultX += tileWidth;
      }

      int resultY = sourceY % tileHeight;
      if(resultY < 0) {
         resultY += tileHeight;
      }

      return new Point(resultX, resultY);
   }

   private BufferedImage getTileImage(GridCoords tileCoords, float elapsedFraction) {
      // Choose a graphic using the tile coords
      List<LocationLayerGraphic> graphics = getGraphics();
      if(graphics.isEmpty()) {
         return null;
      }

      // Cells with the same column minus row share a graphic, and |col - row| makes mirrored cells
      // match too. Example with 3 graphics: (row 1, col 4) gives 3 % 3 = 0, the first graphic;
      // (row 0, col 2) and (row 2, col 0) both give index 2.
      int tileIndex = Math.abs(tileCoords.getCol() - tileCoords.getRow()) % graphics.size();
      return graphics.get(tileIndex).getImage(elapsedFraction);
   }

   /**
    * The card offsets become pixel offsets before interpolation, and the (int) casts truncate
    * toward zero.
    */
   private Point getSlideOffset(float elapsedFraction) {
      Point startOffset = getStartOffset();
      Point endOffset = getEndOffset();

      double x = MathUtils.interpolate(elapsedFraction,
            startOffset.x * PatchworkProject.CARD_SIZE, endOffset.x * PatchworkProject.CARD_SIZE);
      double y = MathUtils.interpolate(elapsedFraction,
            startOffset.y * PatchworkProject.CARD_SIZE, endOffset.y * PatchworkProject.CARD_SIZE);

      return new Point((int)x, (int)y);
   }

   /**
    * A new TYPE_INT_ARGB image starts fully transparent and takes the output bounds' width and
    * height, cut to int.
    */
   private void updateRenderBounds() {
      Rectangle4d outputBounds = getOutputBounds();

      if(this.currentImage == null ||
         this.currentImage.getWidth() != outputBounds.getWidth() ||
         this.currentImage.getHeight() != outputBounds.getHeight()) {

         this.currentImage = new BufferedImage((int)outputBounds.getWidth(), (int)outputBounds.getHeight(), BufferedImage.TYPE_INT_ARGB);
      }
   }
}
