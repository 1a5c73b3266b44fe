/*
 * Drives generation: loads the game config named by CONFIG_INPUT_FILE and the AS3 template
 * library. It then writes one formatted ActionScript file per card and publishes each card's
 * images. Last, it writes the game config's ActionScript as MyGameConfig. generateAll walks every
 * decoded card and reports real progress indexes, while generate takes an explicit list of card
 * file names.
 */
package com.dramero.patchwork.generate;

import com.dramero.patchwork.app.scenecomposer.as3.AS3ConversionUtils;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.render.control.RenderImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GeneratorControl {

	
	public static GeneratorControl getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GeneratorControl();
		}
		return INSTANCE;
	}
	
	
	/**
	 * Returns card file names rather than IDs, as gathered by GameConfig.getCardFilenames; these
	 * are the names generate accepts.
	 */
	public Set<String> getCardIDs() throws IOException, ParserConfigurationException, SAXException {
		GameConfig config = GameConfig.loadFromFile(GeneratorAppProperties.CONFIG_INPUT_FILE.getValue());
		return config.getCardFilenames();
	}
	
	public void generate(List<String> cardFilenames, GeneratorProgressObserver observer) throws IOException, ParserConfigurationException, SAXException, ParseException {
		
		TemplateLibrary templates = new TemplateLibrary(GeneratorAppProperties.AS3_TEMPLATE_FILE.getValue());
		
		GameConfig config = GameConfig.loadFromFile(GeneratorAppProperties.CONFIG_INPUT_FILE.getValue());
		for (String cardFilename: cardFilenames) {
			// Every card here is reported to the observer as index 0 of 1. The config file written
			// afterwards still lists every card ID in the input directory, not just the cards
			// generated here.
			generateCard(config.getCard(cardFilename), /*index*/0, /*total*/1, templates, observer);
		}
		
		String as3String = config.toAS3String(templates);
		GeneratorResourceIO.getInstance().writeAS3File(as3String, "MyGameConfig");
	}
	
	public void generateAll(GeneratorProgressObserver observer) throws IOException, ParseException, ParserConfigurationException, SAXException {
		GameConfig config = GameConfig.loadFromFile(GeneratorAppProperties.CONFIG_INPUT_FILE.getValue());
		final TemplateLibrary templates = new TemplateLibrary(GeneratorAppProperties.AS3_TEMPLATE_FILE.getValue());
		
		
		int cardIndex = 0;
		List<Card> cards = config.getCards();
		for (Card card: cards) {
			generateCard(card, cardIndex, cards.size(), templates, observer);
			cardIndex++;
		}
		
		String as3String = config.toAS3String(templates);
		GeneratorResourceIO.getInstance().writeAS3File(as3String, "MyGameConfig");
	}
	
	
	private void publishResources(Card card) throws IOException {
		for (RenderImage resourceName: card.getImages()) {
			resourceName.publish();
		}
	}
	
	/**
	 * The observer is notified only when one is given. The ActionScript is formatted and written
	 * under the card ID before the images are published, so a failure in either step skips the
	 * completion call.
	 */
	private void generateCard(Card card, int cardIndex, int totalCards, TemplateLibrary templates, GeneratorProgressObserver observer) throws FileNotFoundException, ParseException, IOException {
		

		if (observer != null) observer.cardGenerationStarted(card.getId(), cardIndex, totalCards);
		
		// Generate the actionscript
		String as3String = card.toAS3String(templates);
		// Pretty print the string.
		as3String = AS3ConversionUtils.format(as3String);
		// Write resource
		GeneratorResourceIO.getInstance().writeAS3File(as3String, card.getId());
		
		
		publishResources(card);
		
		if (observer != null) observer.cardGenerationComplete(card.getId(), cardIndex, totalCards);
	}
	
	private static GeneratorControl INSTANCE;
	
}
