/*
 * Writes one AS3 file per card plus a game-config file by filling shared templates from a
 * TemplateLibrary that the constructor loads. publishProject adds an ADD_CARD snippet for each
 * card and calls publishCard. publishCard encodes the card's scene locations, its shadow images
 * and its layered-image resources, and encodeResources also saves each image as a PNG. Templates
 * come from the library as shared mutable objects, so every use sets its parameters before
 * getProcessedText. Parse and IO errors are printed and not rethrown.
 */
package com.dramero.patchwork.app.scenecomposer.as3;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.animation.AS3Animation;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerProperties;
import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.SceneLocation;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LayeredImageGraphic;
import com.dramero.patchwork.generate.CardState;
import com.dramero.patchwork.render.control.RenderImage;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.StringUtils;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class AS3Publisher {
    /**
     * Stays null when the template file fails to load, in which case publishProject returns
     * without writing anything.
     */
    private TemplateLibrary templates;

    /**
     * Load failures are only printed, leaving the publisher in the no-templates state.
     */
    public AS3Publisher() {
        try {
            templates = new TemplateLibrary(PatchworkComposerProperties.AS3_TEMPLATE_FILE.getFile());
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        catch(ParserConfigurationException e) {
            e.printStackTrace();
        }
        catch(SAXException e) {
            e.printStackTrace();
        }
    }

    public void publishProject(PatchworkProject project, Set<Card> cards, File outputDir) {
        if(templates == null) {
            return;
        }
        try {
            StringTemplate template = templates.getTemplate("GameConfig");
            assert template != null : "Missing template: " + getClass();
            StringTemplate addCardTemplate = templates.getTemplate("GameConfig.ADD_CARD");
            assert addCardTemplate != null : "Missing template: ADD_CARD";
            StringBuilder addCards = new StringBuilder();
            // The same ADD_CARD template is reused on every pass, and only CARD_ID is reset, so
            // each processed snippet reflects the current card. Cards are visited in the Set's
            // iteration order.
            for(Card card : cards) {
                addCardTemplate.setParameterValue("CARD_ID", card.getID());
                addCards.append(addCardTemplate.getProcessedText());
                // publishCard catches its own parse and IO errors, so a failing card still gets
                // its ADD_CARD line and the loop continues.
                publishCard(card, outputDir);
            }
            template.setParameterValue("ADD_CARDS", addCards.toString());
            template.setParameterValue("GRID_BG_COLOR", "0xEEEEEE");
            template.setParameterValueQuoted("PROLOGUE_CARD_ID", null);
            template.setParameterValueQuoted("PROLOGUE_END_STATE_ID", null);
            // The grid cell is twice the project's card size.
            template.setParameterValue("GRID_SIZE", 2 * PatchworkProject.CARD_SIZE);
            // The config is always written as "MyGameConfig" with the AS3 extension, after all
            // card files have been written.
            String filename = FileUtils.ensureExtension("MyGameConfig", AS3ConversionUtils.AS3_EXTENSION);
            File outputFile = new File(outputDir, filename);
            String as3String = template.getProcessedText();
            FileUtils.writeString(as3String, outputFile);
        }
        catch(ParseException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    public void publishCard(Card card, File outputDir) {
        try {
            StringTemplate template = templates.getTemplate(Card.class);
            assert template != null : "Missing template: " + Card.class;
            StringTemplate resourceTemplate = templates.getTemplate(Card.class, "RESOURCE");
            assert resourceTemplate != null : "Missing template: RESOURCE";
            StringTemplate shadowImageTemplate = templates.getTemplate("SHADOW_IMAGE");
            assert shadowImageTemplate != null : "Missing template: SHADOW_IMAGE";
            StringTemplate addAnimToDictTemplate = templates.getTemplate(AS3Animation.class, "ADD_TO_DICTIONARY");
            assert addAnimToDictTemplate != null : "Missing template: ADD_TO_DICTIONARY";
            StringTemplate addKeyframesToDictTemplate = templates.getTemplate(AS3Animation.class, "ADD_TO_DICTIONARY");
            assert addKeyframesToDictTemplate != null : "Missing template: ADD_TO_DICTIONARY";

            StringBuilder stateDefList = new StringBuilder();
            // Each SceneLocation descendant becomes one state definition, concatenated in the
            // order the card returns them.
            for(SceneLocation sceneLocation : card.getDescendantsByType(SceneLocation.class)) {
                stateDefList.append(encodeSceneLocation(sceneLocation));
            }

            // Besides returning resource snippets, this writes PNG files to the configured image
            // directory rather than to outputDir.
            String encodedResources = encodeResources(card, resourceTemplate);
            StringBuilder shadows = new StringBuilder();
            List<RenderImage> shadowImages = CardState.getDefaultShadowImages();
            int index = 0;
            for(RenderImage shadowImage : shadowImages) {
                shadowImageTemplate.setParameterValue("IMAGE_NAME", shadowImage.getImageFilename());
                // The index runs from 0 to n-1 while the count stays n; with three shadow images
                // the calls get (0,3), (1,3) and (2,3).
                shadowImageTemplate.setParameterValue("IMAGE_INDEX", Integer.toString(index++));
                shadowImageTemplate.setParameterValue("IMAGE_COUNT", Integer.toString(shadowImages.size()));
                shadows.append(shadowImageTemplate.getProcessedText());
            }
            // The card template is shared across publishCard calls, so it is cleared here to drop
            // values left over from the previous card.
            template.clearParameterValues();
            template.setParameterValue("CARD_ID", card.getID());
            template.setParameterValue("CARD_STATES", stateDefList.toString());
            // Uses the same getIDPath(1) form as CARD_STATE_ID in encodeSceneLocation, so the
            // starting id names one of the generated states.
            template.setParameterValue("STARTING_STATE_ID", card.getStartingLocation().getIDPath(1));
            template.setParameterValue("RESOURCES", encodedResources);
            template.setParameterValue("SHADOW_IMAGES", shadows.toString());
            String filename = FileUtils.ensureExtension(card.getID(), AS3ConversionUtils.AS3_EXTENSION);
            File outputFile = new File(outputDir, filename);
            String as3String = template.getProcessedText();
            FileUtils.writeString(as3String, outputFile);
        }
        catch(ParseException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders each LayeredImageGraphic descendant at time 0, names it by GUID plus ".png", emits a
     * RESOURCE snippet with its offset, and saves the image. A failed save is printed, and the
     * snippet is still included.
     */
    private String encodeResources(Card card, StringTemplate resourceTemplate) throws ParseException {
        StringBuilder result = new StringBuilder();
        Collection<LayeredImageGraphic> graphics = card.getDescendantsByType(LayeredImageGraphic.class,
                new ArrayList<LayeredImageGraphic>());
        for(LayeredImageGraphic graphic : graphics) {
            BufferedImage image = graphic.getImage(0f);
            Rectangle4d outputBounds = graphic.getOutputBounds();
            String filename = graphic.getGUID() + ".png";
            resourceTemplate.setParameterValue("IMAGE_NAME", filename);
            // The casts truncate toward zero, so bounds at (12.7, -3.5) give the point (12, -3).
            resourceTemplate.setParameterValue("IMAGE_OFFSET", StringUtils.encodePoint(
                    new Point((int)outputBounds.getX(), (int)outputBounds.getY())));
            result.append(resourceTemplate.getProcessedText());
            File outputFile = new File(PatchworkComposerProperties.AS3_IMAGE_OUTPUT_DIR.getFile(), filename);
            try {
                ImageUtils.saveImage(image, outputFile);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Only CARD_STATE_ID depends on the location; every other parameter gets a fixed value.
     */
    private String encodeSceneLocation(SceneLocation location) throws ParseException {
        StringTemplate template = templates.getTemplate(SceneLocation.class);
        assert template != null : "Missing template: " + getClass();
        StringTemplate addToArrayTemplate = templates.getTemplate(AS3Animation.class, "ADD_TO_ARRAY");
        assert addToArrayTemplate != null : "Missing template: ADD_TO_ARRAY";

        StringBuilder animDefList = new StringBuilder();
        // Clearing is needed because the SceneLocation template object is shared by every location
        // encoded.
        template.clearParameterValues();
        template.setParameterValue("HOTSPOTS", null);
        template.setParameterValue("CARD_LINK_CRITERIA", null);
        template.setParameterValue("CONDITIONAL_TRANSITIONS", null);
        template.setParameterValue("ANIMATIONS", animDefList.toString());
        template.setParameterValue("MASKS", null);
        template.setParameterValue("CARD_STATE_ID", location.getIDPath(1));
        template.setParameterValueQuoted("TRANSITION_STATE_ID", null);
        template.setParameterValueQuoted("SPAWN_CARD_ID", null);
        template.setParameterValue("BG_ALPHA", 0L);
        template.setParameterValue("IS_GRID_ANCHORED", Boolean.toString(false));
        return template.getProcessedText();
    }
}
