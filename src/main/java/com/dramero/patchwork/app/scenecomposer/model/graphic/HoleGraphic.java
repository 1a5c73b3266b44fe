/*
 * Renders a card region that shows what lies beneath its owning card: a snapshot of an under
 * card's viewer, or a solid fill in the grid background colour, optionally clipped to the shape of
 * a mask graphic. The attached CardViewer drives every decision, and without one there is no
 * unmasked image. getImageImpl takes its picture from getUnmaskedImage, which relies on isSealed
 * and getUnderCardViewer, both built on getCapturedCardViewers. getAlphaComposite applies the same
 * tests to choose between the inherited composite and DstOut. The nested Transcoder saves and
 * restores the three references as string attributes.
 */
package com.dramero.patchwork.app.scenecomposer.model.graphic;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.Reference;
import com.dramero.patchwork.app.scenecomposer.model.ReferenceList;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocationLayer;
import com.dramero.patchwork.app.scenecomposer.model.behavior.CardLink;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.viewer.CardViewer;
import com.dramero.patchwork.app.scenecomposer.viewer.GridViewerPanel;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.CompareUtilities;
import com.dramero.patchwork.util.Rectangle4d;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.apache.log4j.Logger;

/**
 * A <code>HoleGraphic</code> object which has a <code>CardViewer</code>. The hole graphic shows what is located under this card. 
 */
public class HoleGraphic extends LocationLayerGraphic {
  private static final Logger LOGGER = Logger.getLogger(HoleGraphic.class);
  
  public static final Icon ICON = IconLoader.loadIcon("silk/door_open.png");
  
  /**
   * Scene layer states in which the hole always shows blank fill. isSealed checks them against the
   * viewer's current state for this graphic's scene layer.
   */
  private ReferenceList<SceneLayerState> blankFillStates = new ReferenceList<SceneLayerState>();
  /**
   * Supplies the hole's shape and its margins region; when it resolves to null, the unmasked image
   * is used as is.
   */
  private Reference<LocationLayerGraphic> maskGraphic = new Reference<LocationLayerGraphic>();
  /**
   * When set, only this card may show through, and only while it is captured.
   */
  private Reference<Card> showCard = new Reference<Card>();

  /**
   * Not written by the Transcoder; while it is null the hole counts as sealed.
   */
  private CardViewer cardViewer;
  
  /**
   * Created on first use by getBlankImage and then returned on every later call.
   */
  private BufferedImage blankImage;
  
  public static class Transcoder extends LocationLayerGraphic.Transcoder<HoleGraphic> {
    private static final String ELEMENT_NAME = "HoleGraphic";
    private static final String ATTR_MASK_GRAPHIC = "maskGraphic";
    private static final String ATTR_SHOW_CARD = "showCard";
    private static final String ATTR_BLANK_FILL_STATES = "blankFillStates";

    public Transcoder() {
      super(ELEMENT_NAME, HoleGraphic.class);
    }
    
    @Override
    protected void getAttributes(
      HoleGraphic object,
      Map<String, String> destination
    ) {
      super.getAttributes(object, destination);

      // Each reference encodes itself to a string; decodeGraphic reads back the same three keys.
      destination.put(ATTR_BLANK_FILL_STATES, object.blankFillStates.encode());
      destination.put(ATTR_MASK_GRAPHIC, object.maskGraphic.encode());
      destination.put(ATTR_SHOW_CARD, object.showCard.encode());
    }
    
    @Override
    protected HoleGraphic decodeGraphic(
      String id,
      Map<String, String> attributes,
      MultiMap<String, Object> decodedChildren
    ) {
      HoleGraphic result = new HoleGraphic(id);
      
      // Each reference is rebuilt from its encoded attribute with the new graphic as owner; a
      // missing key passes null.
      result.maskGraphic = new Reference<LocationLayerGraphic>(result, attributes.get(ATTR_MASK_GRAPHIC));
      result.showCard = new Reference<Card>(result, attributes.get(ATTR_SHOW_CARD));
      result.blankFillStates = new ReferenceList<SceneLayerState>(
          result, attributes.get(ATTR_BLANK_FILL_STATES)
          );

      return result;
    }
  }
  
  /**
   * @see com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic#LocationLayerGraphic(String)
   */
  public HoleGraphic(String id) {
    super(id);
  }
  
  public List<SceneLayerState> getBlankFillStates() {
    return blankFillStates.resolve();
  }
  
  public void clearBlankFillStates() {
    blankFillStates.resolve().clear();
    fireModified();
  }
  
  public void addBlankFillState(SceneLayerState state) {
    blankFillStates.resolve().add(state);
    fireModified();
  }
  
  public void removeBlankFillState(SceneLayerState state) {
    blankFillStates.resolve().remove(state);
    fireModified();
  }
  
  public void setCardViewer(CardViewer cardViewer) {
    this.cardViewer = cardViewer;
  }

  public LocationLayerGraphic getMaskGraphic() {
    return maskGraphic.resolve();
  }

  public void setMaskGraphic(LocationLayerGraphic maskGraphic) {
    // The whole reference is replaced, with this graphic as owner, rather than changed in place.
    this.maskGraphic = new Reference<LocationLayerGraphic>(this, maskGraphic);
    fireModified();
  }

  public Card getShowCard() {
    return showCard.resolve();
  }

  public void setShowCard(Card showCard) {
    this.showCard = new Reference<Card>(this, showCard);
    fireModified();
  }
  
  /**
   * Determine if this graphic should be "sealed". A sealed graphic is considered
   * completely opaque and will always show blank card fill.
   */
  public boolean isSealed() {    
    // Checked first because every later step dereferences cardViewer.
    if(cardViewer == null) return true;
    
    SceneLocationLayer locLayer = getAncestorByType(SceneLocationLayer.class);
    SceneLayerState state = cardViewer.getCurrentState(locLayer.getSceneLayer());
    
    // A listed blank fill state seals the hole even when cards are captured under it.
    if(getBlankFillStates().contains(state)) return true;
    
    // Nothing is captured under this hole
    if(getCapturedCardViewers().isEmpty()) {
      // under a transitioning card
      if(cardViewer.isInTransition()) return true;
      
      // The remaining tests run only when nothing is captured: the hole is sealed while the viewer
      // is in transition, when the owner card is not in play, or when the viewer's current
      // location differs from the enclosing SceneLocation.
      GridViewerPanel gridViewer = cardViewer.getGridViewerPanel();
      Card card = getAncestorByType(Card.class);
      
      // card is not in play
      if(!gridViewer.isInPlay(card)) return true;
      
      SceneLocation sceneLocation = getAncestorByType(SceneLocation.class);
      if(!CompareUtilities.equals(sceneLocation, cardViewer.getCurrentLocation())) return true;
    }
    return false;
  }

  @Override
  public boolean isAnimated() {
    return false;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public BufferedImage getImageImpl(float elapsedFraction, boolean doScale) {
    
    BufferedImage unMasked = getUnmaskedImage();
    
    LocationLayerGraphic maskGraphic = getMaskGraphic();
    
    // Without a mask the unmasked image, which may be null, is returned directly.
    if(maskGraphic == null) return unMasked;
    
    BufferedImage maskImage = maskGraphic.getImage(elapsedFraction);
    
    if(maskImage == null) return unMasked;

    // The result takes the mask's size. The mask is drawn first, then SrcIn keeps the unmasked
    // pixels only where the mask has alpha.
    BufferedImage result = new BufferedImage(
        maskImage.getWidth(), maskImage.getHeight(),
        BufferedImage.TYPE_INT_ARGB
        );
    
    // Maps the proportional margins region onto the card rectangle in pixels. If it starts at
    // x=32, y=16, the unmasked image is drawn at (-32, -16), so its pixel (32, 16) lands on the
    // mask's top-left corner.
    Rectangle imageRect = PatchworkProject.CARD_RECT.fromProportional(getMarginsRegion()).asAWTRectangle();
    
    Graphics2D g2 = result.createGraphics();
    
    g2.drawImage(maskImage, 0, 0, null);
    
    // With no unmasked image the result is a plain copy of the mask.
    if(unMasked != null) {
      g2.setComposite(AlphaComposite.SrcIn);
      g2.drawImage(unMasked, -imageRect.x, -imageRect.y, null);
    }
    
    g2.dispose();
    
    return result;
  }
  
  @Override
  public AlphaComposite getAlphaComposite() {
    // Opaque whenever something will be painted, either blank fill or an under card; otherwise
    // DstOut erases this shape from the destination. isSealed returns true for a null viewer, so
    // getUnderCardViewer is never reached without one.
    if(isSealed() || getUnderCardViewer() != null) {
      if(LOGGER.isDebugEnabled())
        LOGGER.debug(getAncestorByType(Card.class) + ": " + getIDPath(1) + " is opaque.");
      return super.getAlphaComposite();
    }
    if(LOGGER.isDebugEnabled())
      LOGGER.debug(getAncestorByType(Card.class) + ": " + getIDPath(1) + " is transparent.");
    return AlphaComposite.DstOut;
  }
  
  @Override
  public int getDurationInMillis() {
    return 0;
  }

  @Override
  public void setMarginsRegion(Rectangle4d renderRegion) {
    // The margins come from the mask graphic and cannot be set directly.
    throw new UnsupportedOperationException();
  }
  
  @Override
  public Rectangle4d getMarginsRegion() {
    LocationLayerGraphic maskGraphic = getMaskGraphic();
    if(maskGraphic != null)
      return maskGraphic.getMarginsRegion();
    else
      return new Rectangle4d(0d, 0d, 1d, 1d);
  }

  @Override
  public Icon getIcon() {
    return ICON;
  }
  
  /**
   * Returns null only when there is no viewer; a sealed hole and one with nothing under it both
   * get the blank image.
   */
  private BufferedImage getUnmaskedImage() {

    if(cardViewer == null) {
      if(LOGGER.isDebugEnabled())
        LOGGER.debug(getAncestorByType(Card.class) + ": " + getIDPath(1) + " has no viewer.");
      return null;
    }
    
    if(isSealed()) {
      if(LOGGER.isDebugEnabled())
        LOGGER.debug(getAncestorByType(Card.class) + ": " + getIDPath(1) + " is sealed.");
      return getBlankImage();
    }
      
    CardViewer underCardViewer = getUnderCardViewer();

    if(underCardViewer != null) {
      // The under card viewer is prepared before its snapshot is taken.
      underCardViewer.prepareForDisplay();
      BufferedImage result = underCardViewer.getSnapshotImage(true, true);
      if(LOGGER.isDebugEnabled())
          LOGGER.debug(getIDPath(1) + " shows undercard: " + underCardViewer.getCard().getID());
      return result;
    }
    if(LOGGER.isDebugEnabled())
      LOGGER.debug(getAncestorByType(Card.class) + ": " + getIDPath(1) + " is blank fill.");

    return getBlankImage();
  }
  
  /*
   * Get the CardViewer currently at or under this HoleGraphic
   */
  private CardViewer getUnderCardViewer() {
    // Requires a non-null cardViewer. The precedence is the show card, then the first captured
    // viewer, then the grid's under card of the owner card.
    GridViewerPanel gridViewer = cardViewer.getGridViewerPanel();
    Card ownerCard = getAncestorByType(Card.class);
    List<CardViewer> capturedCardViewers = getCapturedCardViewers();
    Card showCard = getShowCard();

    // show card is set, return it if it is captured, otherwise null
    if(showCard != null) {
      CardViewer showCardViewer = gridViewer.getCardViewer(showCard);
      // A show card that is set but not captured yields null even when other cards are captured.
      if(capturedCardViewers.contains(showCardViewer))
        return showCardViewer;
      else
        return null;
    }

    // return the first captured card
    if(!capturedCardViewers.isEmpty())
      return capturedCardViewers.get(0);
    
    // show the card under the owner card
    Card underCard = gridViewer.getUnderCard(ownerCard);
    if(underCard != null)
      return gridViewer.getCardViewer(underCard);
    
    return null;    
  }
  
  /**
   * Requires a non-null cardViewer. Explicit under-captured viewers come first, then implicit
   * ones, with no duplicate removal.
   */
  private List<CardViewer> getCapturedCardViewers() {
    List<CardViewer> result = new ArrayList<CardViewer>();
    SceneLocation sceneLocation = getAncestorByType(SceneLocation.class);
    GridViewerPanel gridViewer = cardViewer.getGridViewerPanel();

    // add all explicit undercard CardViewers
    result.addAll(cardViewer.getUnderCapturedCards());

    // add implicit capture cards from originating links of this location
    for(CardLink cardLink: sceneLocation.getCardLinks()) {
      // Only originating links that have a target card are considered.
      if(!cardLink.isOriginating()) continue;
      Card otherCard = cardLink.getOtherCard();
      if(otherCard == null) continue;

      CardViewer otherCardViewer = gridViewer.getCardViewer(otherCard);
      
      // Implicit capture card 
      if(!otherCardViewer.isInPlay() && !gridViewer.isCaptured(otherCard)) {
        if(LOGGER.isDebugEnabled())
          LOGGER.debug(getIDPath(1) + " adding implicit capture card: " + otherCard.getID());
        result.add(otherCardViewer);
      }
    }
    return result;
  }
  
  private BufferedImage getBlankImage() {
    if(blankImage == null) {
      // A CARD_SIZE square filled with GRID_BG_COLOR; the same instance is shared by every later
      // caller.
      blankImage = new BufferedImage(
          PatchworkProject.CARD_SIZE, PatchworkProject.CARD_SIZE,
          BufferedImage.TYPE_INT_ARGB
          );
      Graphics2D g2 = blankImage.createGraphics();
      g2.setColor(PatchworkProject.GRID_BG_COLOR);
      g2.fillRect(0, 0, PatchworkProject.CARD_SIZE, PatchworkProject.CARD_SIZE);
      g2.dispose();
    }
    return blankImage;
  }
}
