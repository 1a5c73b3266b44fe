/*
 * Holds a snapshot of a running game: per-card state, layered audio state, the prologue flag and
 * the selected card's GUID. It is built from a live GridViewerPanel and written to and read from
 * XML through the nested Transcoder, which hands cards and audio to their own transcoders. Loaded
 * data is not tied to a project, so the getters take a project and bind it before returning
 * anything, and card records that then fail validation are left out.
 */
package com.dramero.patchwork.app.scenecomposer.viewer;

import com.dramero.patchwork.FileUtils;
import com.dramero.patchwork.app.scenecomposer.model.Card;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.sound.LayeredAudioSaveData;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.xml.SimpleTranscoder;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class GameSaveData {
	public static final String FILE_EXTENSION = "sav";

	/**
	 * Directories are accepted so a file chooser can navigate into them; files match on the save
	 * extension.
	 */
	public static FileFilter SAVE_GAME_FILE_FILTER = new FileFilter() {
		@Override public String getDescription() {
			return "Game Save Files";
		}
		
		@Override public boolean accept(File file) {
			if(file.isDirectory())
				return true;
			
			return FileUtils.hasFileExtension(file.getName(), FILE_EXTENSION);
		}
	};
	
	public static java.io.FileFilter SAVE_GAME_IO_FILE_FILTER = new java.io.FileFilter() {
		@Override public boolean accept(File file) {
			if(file.isDirectory())
				return true;
			
			return SAVE_GAME_FILE_FILTER.accept(file);
		}
	};
	
	/**
	 * Root element GameSaveData carries the prologue flag and, when present, the selected GUID as
	 * attributes, with one cards child per card in order and one audio child; renaming any of
	 * these constants makes earlier save files unreadable.
	 */
	public static class Transcoder extends SimpleTranscoder<GameSaveData> {
		private static final String ELEM_NAME = "GameSaveData";

		private static final String FIELD_CARDS = "cards";
		private static final String FIELD_AUDIO = "adio";

		private static final String ATTR_SELECTED_CARD_GUID = "selectedCardGUID";
		private static final String ATTR_IN_PROLOGUE = "inPrologue";
		
		protected Transcoder() {
			super(ELEM_NAME, GameSaveData.class);
			
			setFieldTranscoder(FIELD_CARDS, new CardSaveData.Transcoder());
			setFieldTranscoder(FIELD_AUDIO, new LayeredAudioSaveData.Transcoder());
		}

		@Override protected void getAttributes(GameSaveData object, Map<String, String> destination) {
			super.getAttributes(object, destination);
			
			destination.put(ATTR_IN_PROLOGUE, Boolean.toString(object.inPrologue));
			// A null selection writes no attribute, and decode then leaves the GUID null.
			if(object.selectedCardGUID != null)
				destination.put(ATTR_SELECTED_CARD_GUID, object.selectedCardGUID);
		}
		
		@Override protected void getChildren(GameSaveData object, MultiMap<String, Object> destination) {
			for(CardSaveData cardSaveData : object.cardSaveData)
				destination.putLast(FIELD_CARDS, cardSaveData);
			
			destination.putLast(FIELD_AUDIO, object.audioSaveData);
		}
		
		/**
		 * A missing prologue attribute leaves false, and any value other than "true" (case
		 * ignored) also reads as false.
		 */
		@Override protected GameSaveData decode(Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
			GameSaveData result = new GameSaveData();
			
			for(Object cardSaveData : decodedChildren.getAll(FIELD_CARDS))
				result.cardSaveData.add((CardSaveData)cardSaveData);
			
			result.audioSaveData = (LayeredAudioSaveData)decodedChildren.getFirst(FIELD_AUDIO);
			
			if(attributes.containsKey(ATTR_IN_PROLOGUE))
				result.inPrologue = Boolean.valueOf(attributes.get(ATTR_IN_PROLOGUE));

			if(attributes.containsKey(ATTR_SELECTED_CARD_GUID))
				result.selectedCardGUID = attributes.get(ATTR_SELECTED_CARD_GUID);
			
			return result;
		}
	}
	
	/**
	 * Decodes the root element; parse and configuration failures are thrown to the caller, unlike
	 * writeToFile.
	 */
	public static GameSaveData loadFromFile(File file) throws IOException, ParserConfigurationException, SAXException {
		Document document = XMLUtils.getXMLDocument(file, false);
		GameSaveData gameSaveData = new Transcoder().decode(document.getDocumentElement());
		return gameSaveData;
	}
	
	private final List<CardSaveData> cardSaveData = new ArrayList<>();
	
	private LayeredAudioSaveData audioSaveData;
	
	private boolean inPrologue;
	
	private String selectedCardGUID = null;

	/**
	 * Captures from the live grid, keeping card records in the grid's viewer order.
	 */
	public GameSaveData(GridViewerPanel grid) {
		for(CardViewer cardViewer : grid.getCardViewers())
			cardSaveData.add(new CardSaveData(grid, cardViewer));
		
		CardViewer selectedViewer = grid.getSelectedCardViewer();
		selectedCardGUID = selectedViewer == null ? null : selectedViewer.getCard().getGUID();
		inPrologue = grid.isInPrologue();
		audioSaveData = grid.getAudioPlayer().getSaveData();
	}
	
	/**
	 * Binds the project into each stored record and returns only the valid ones in a new list;
	 * invalid records stay in this object.
	 */
	public List<CardSaveData> getCardSaveData(PatchworkProject project) {
		List<CardSaveData> result = new ArrayList<>(cardSaveData.size());
		
		for(CardSaveData saveData : cardSaveData) {
			saveData.setProject(project);
			if(saveData.isValid())
				result.add(saveData);
		}
		
		return result;
	}

	public LayeredAudioSaveData getAudioSaveData(PatchworkProject project) {
		if(audioSaveData != null)
			audioSaveData.setProject(project);
		
		return audioSaveData;
	}
	
	/**
	 * Returns null when no card was selected, the GUID no longer resolves, or it resolves to
	 * something other than a Card.
	 */
	public Card getSelectedCard(PatchworkProject project) {
		if(selectedCardGUID != null) {
			ProjectComponent component = project.resolveGUID(selectedCardGUID);
			if(component instanceof Card)
				return (Card)component;
		}
		
		return null;
	}

	public boolean isInPrologue() {
		return inPrologue;
	}

	/**
	 * Errors are printed rather than thrown, so callers cannot tell whether the file was written;
	 * if document creation fails, nothing is written.
	 */
	public void writeToFile(File file) {
		assert(file != null) : "file is null";
		
		Document doc;
		try {
			doc = XMLUtils.newXMLDocument();
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		}
		
		doc.appendChild(new Transcoder().encode(doc, this));
		
		try {
			XMLUtils.writeXMLDocument(doc, file);
		}
		catch (TransformerException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts empty for decode, which fills the fields from XML.
	 */
	private GameSaveData() {
	}

	/**
	 * Hashes the same four fields that equals compares.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(cardSaveData, audioSaveData, inPrologue, selectedCardGUID);
	}

	/**
	 * Equal snapshots hold the same cards, audio, prologue flag and selection, so
	 * GameStateHistory can skip a capture that changed nothing.
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		if(obj == null || getClass() != obj.getClass())
			return false;
		GameSaveData other = (GameSaveData)obj;
		return cardSaveData.equals(other.cardSaveData) && Objects.equals(audioSaveData, other.audioSaveData)
				&& inPrologue == other.inPrologue && Objects.equals(selectedCardGUID, other.selectedCardGUID);
	}
	
}
