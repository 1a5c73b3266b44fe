/*
 * Decodes the game_config XML element into a GameConfig that holds the prologue card ID and the
 * prologue end state ID. It reads the card XML documents through GeneratorResourceIO and renders
 * the game-level ActionScript from a TemplateLibrary. getCards decodes every card document once
 * and caches the list. getCardFilenames and getCardIDs rescan the documents on each call and log
 * read errors instead of throwing them. toAS3String emits one ADD_CARD block per ID that
 * getCardIDs returns.
 */
package com.dramero.patchwork.generate;

import com.dramero.patchwork.app.scenecomposer.as3.AS3Convertible;
import com.dramero.patchwork.app.scenecomposer.as3.TemplateLibrary;
import com.dramero.patchwork.util.StringTemplate;
import com.dramero.patchwork.util.xml.DocumentNodeDecoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class GameConfig implements AS3Convertible {

	//-------------------------------------------------------------------------
	//	XML decoding
	//-------------------------------------------------------------------------
	public static String ELEMENT_NAME = "game_config";
	
	public static String PROLOGUE_CARD_ID_ATTR = "prologue_card_id";
	public static String PROLOGUE_END_STATE_ID_ATTR = "prologue_end_state_id";
	
	/**
	 * Returns null when the node is not a game_config element; an absent attribute leaves the
	 * matching ID null rather than failing.
	 */
	public static DocumentNodeDecoder<GameConfig> DECODER = new DocumentNodeDecoder<GameConfig>() {
		public GameConfig decode(Node node) {
			assert node != null : "Null node";
			if (!node.getLocalName().equals(ELEMENT_NAME)) return null;
			
			Map<String,String> attributes = XMLUtils.getAttributes(node);
			
			return new GameConfig(attributes.get(PROLOGUE_CARD_ID_ATTR), 
					attributes.get(PROLOGUE_END_STATE_ID_ATTR));
		}
	};
	
	/**
	 * The name is resolved inside the XML input directory by GeneratorResourceIO, so a file whose
	 * root element is not game_config yields null.
	 */
	public static GameConfig loadFromFile(String inputFilename) throws IOException, ParserConfigurationException, SAXException {
		Document document = GeneratorResourceIO.getInstance().getXMLDocument(inputFilename);
		return DECODER.decode(document.getDocumentElement());
	}
	
	
	//-------------------------------------------------------------------------
	//	Data
	//-------------------------------------------------------------------------
	
	private List<Card> cards;
	/**
	 * Filled together with cards on the first getCards call; if two cards share an ID, both stay
	 * in cards but the later one replaces the earlier here.
	 */
	private Map<String, Card> cardsByID;
	
	private final String prologueCardID;
	private final String prologueEndStateID;
	
	public GameConfig(String prologueCardID, String prologueEndStateID) {
		this.prologueCardID = prologueCardID;
		this.prologueEndStateID = prologueEndStateID;
	}

	
	/**
	 * Because errors are caught and logged, a failure part way through returns only the names
	 * gathered before it, possibly an empty set.
	 */
	public Set<String> getCardFilenames() {
		Set<String> result = new HashSet<String>();
		
		try {
			for (Document document: GeneratorResourceIO.getInstance().getXMLDocuments()) {
				result.add(XMLUtils.getFilename(document.getDocumentElement()));
			}
		}
		catch (Exception e) {
			Logger.getLogger(getClass()).warn("Error reading card files", e);
		}
		
		return result;
	}
	
	/**
	 * Same scan as getCardFilenames but keyed by Card.getCardID; the HashSet drops duplicate IDs
	 * and keeps no defined order.
	 */
	public Set<String> getCardIDs() {
		Set<String> result = new HashSet<String>();
		
		try {
			for (Document document: GeneratorResourceIO.getInstance().getXMLDocuments()) {
				result.add(Card.getCardID(document));
			}
		}
		catch (Exception e) {
			Logger.getLogger(getClass()).warn("Error reading card IDs", e);
		}
		
		return result;
	}
	
	/**
	 * The null check makes this a one-time load: later calls return the same list even if the
	 * input directory has changed since.
	 */
	public List<Card> getCards() throws IOException, ParserConfigurationException, SAXException {
		// Ensure cards have been loaded
		if (cards == null) {
			cards = new ArrayList<Card>();
			cardsByID = new HashMap<String, Card>();
			
			for (Document document: GeneratorResourceIO.getInstance().getXMLDocuments()) {
				Card card = Card.DECODER.decode(document.getDocumentElement());
				
				cards.add(card);
				cardsByID.put(card.getId(), card);
			}
		}
		return cards;
	}
	
	/**
	 * Decodes the named card file afresh on each call; the result is neither cached nor added to
	 * the list getCards returns.
	 */
	public Card getCard(String filename) throws IOException, ParserConfigurationException, SAXException {
		Document document = GeneratorResourceIO.getInstance().getXMLDocument(filename);
		return Card.DECODER.decode(document.getDocumentElement());
	}
	
	//-------------------------------------------------------------------------
	//	as3
	//-------------------------------------------------------------------------
	public static final String DEFAULT_BG_COLOR = "0xEEEEEE";
	
	/**
	 * For example "GRID" gives "0xEEEEEE", while "0xFF0000" or null comes back unchanged.
	 */
	public static String interpretRGBConstant(String constant) {
		if (constant == null) return null;
		
		if ("GRID".equals(constant)) {
			return DEFAULT_BG_COLOR;
		}
		return constant;
	}
	
	public String toAS3String(TemplateLibrary templates) throws ParseException {
		StringTemplate template = templates.getTemplate(getClass());
		assert template != null : "Missing template: " + getClass();
		
		StringTemplate addCard = templates.getTemplate(getClass(), "ADD_CARD");
		assert addCard != null : "Missing template: ADD_CARD";
		
		// Add card states code
		StringBuilder addCards = new StringBuilder();
		
		// The single ADD_CARD template is reused, with CARD_ID overwritten before each processed
		// copy is appended; block order follows the HashSet, and no IDs leaves ADD_CARDS empty.
		for (String cardID: getCardIDs()) {
			addCard.setParameterValue("CARD_ID", cardID);
			addCards.append(addCard.getProcessedText());
		}
		
		
		template.setParameterValue("ADD_CARDS", addCards.toString());
		template.setParameterValue("GRID_BG_COLOR", DEFAULT_BG_COLOR);
		
		template.setParameterValueQuoted("PROLOGUE_CARD_ID", prologueCardID);
		template.setParameterValueQuoted("PROLOGUE_END_STATE_ID", prologueEndStateID);
		
		// For example a CARD_SIZE of 100 gives a GRID_SIZE of 200.
		template.setParameterValue("GRID_SIZE", 2 * Card.CARD_SIZE);
		return template.getProcessedText();
	}


}
