/*
 * Holds a story project as an ordered list of cards, plus references to a starting card, prologue
 * and epilogue states, an opening score and a title image filename. It is read from and written to
 * XML through the nested transcoder. Each project file is named from the project ID with a fixed
 * suffix, and loading from a file remembers that file so a later save can rename it in place.
 * Publishing writes the project file, the credits and the title image, then asks every descendant
 * graphic and sound clip to publish itself, reporting progress to an observer. The published flag
 * switches the credits text and the title image from local project files to resources obtained
 * through the resource manager.
 */
package com.dramero.patchwork.app.scenecomposer.model;

import com.dramero.patchwork.app.common.ProgressObserver;
import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerProperties;
import com.dramero.patchwork.app.scenecomposer.model.behavior.SceneLayerState;
import com.dramero.patchwork.app.scenecomposer.model.graphic.LocationLayerGraphic;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.app.scenecomposer.resource.ResourceManager;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.image.ImageUtils;
import com.dramero.patchwork.util.xml.XMLUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Root of the component tree: cards are its only registered child type, and the child-component
 * overrides below route every structural change through the card list.
 */
public class PatchworkProject extends ProjectComponent {

	public static final String PROJECT_FILE_EXTENSION = ".project.xml";
	public static final String CREDITS_FILE_EXTENSION = ".credits.txt";
	public static final String DEFAULT_CREDITS_FILENAME = "credits.txt";
	public static final Icon PROJECT_ICON = IconLoader.loadIcon("silk/book.png");
	public static final Color GRID_BG_COLOR = new Color(242, 242, 240);

	/**
	 * Read from the composer properties once, when the class loads; the dimension and rectangle
	 * are built from that value, and title images are scaled to this square size.
	 */
	public static int CARD_SIZE = PatchworkComposerProperties.CARD_SIZE.getInt();
	public static Dimension CARD_DIMENSION = new Dimension(CARD_SIZE, CARD_SIZE);
	public static Rectangle4d CARD_RECT = new Rectangle4d(0, 0, CARD_SIZE, CARD_SIZE);

	/**
	 * Tell whether the string provided can be used as a project name. A valid
	 * project name may only contain letters, digits, spaces, dots and
	 * underscores, and must not have leading or trailing whitespace.
	 */
	public static boolean isValidName(String name) {
		// Spaces are allowed by the pattern, so the trim check is what rejects " a" or "a "; "My
		// project.v2" passes, and the empty string also passes because of the star.
		Pattern pattern = Pattern.compile("[a-zA-Z0-9 \\.\\_]*");
		if (pattern.matcher(name).matches() && name.trim().equals(name)) {
			return true;
		}
		return false;
	}

	public static PatchworkProject loadFromFile(File file) throws IOException, ParserConfigurationException, SAXException {
		// Remembering the source file lets a later save into the same directory rename that file
		// when the project ID has changed.
		Document document = XMLUtils.getXMLDocument(file, false);
		PatchworkProject project = new XMLTranscoder().decode(document.getDocumentElement());
		project.setSaveFile(file);
		return project;
	}

	public static PatchworkProject loadFromStream(InputStream stream) throws IOException, ParserConfigurationException, SAXException {
		// No save file is set here, so deleteFile does nothing and the first save only writes a
		// new file.
		Document document = XMLUtils.getXMLDocument(stream, false);
		PatchworkProject project = new XMLTranscoder().decode(document.getDocumentElement());
		return project;
	}

	public static List<PatchworkProject> loadAllProjects(File directory) {
		List<PatchworkProject> result = new ArrayList<PatchworkProject>();
		// Only names ending in the project suffix are read; other files in the directory are
		// skipped.
		File[] projectFiles = directory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(PROJECT_FILE_EXTENSION);
			}
		});
		for (File file: projectFiles) {
			// Each file is loaded on its own, so a file that fails to parse is printed and left
			// out while the rest are still returned.
			try {
				result.add(loadFromFile(file));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public PatchworkProject(String id) {
		// The references start empty, so the getters resolve nothing until a setter or the decoder
		// replaces them.
		super(id);
		cards = new ArrayList<Card>();
		startingCard = new Reference<Card>();
		prologueEndState = new Reference<SceneLayerState>();
		epilogueBeginState = new Reference<SceneLayerState>();
		openingScore = new Reference<SoundSequence>();
		registerChildType(Card.class, Card.ICON, true);
	}

	public void publish(ProgressObserver listener) {
		Collection<LocationLayerGraphic> graphics = getDescendantsByType(LocationLayerGraphic.class);
		Collection<SoundClip> soundClips = getDescendantsByType(SoundClip.class);
		int completed = 0;
		// Two steps come before the loops: project file plus credits, then the title image. With 3
		// graphics and 2 clips, total is 7.
		int total = graphics.size() + soundClips.size() + 2;
		listener.setProgress(0, total, null);
		// save() points saveFile at the file it wrote in the publish directory, so the previous
		// value is put back to keep later saves going to the working location.
		File projectSaveFile = saveFile;
		save(ResourceManager.getPublishDir());
		saveFile = projectSaveFile;
		saveCredits(ResourceManager.getPublishDir());
		completed++;
		listener.setProgress(completed, total, getID());
		BufferedImage titleImage = getTitleImage();
		if (titleImage != null) {
			try {
				// The "_title" suffix on the GUID matches the resource ID that getImage reads once
				// the project is marked published.
				ResourceManager.publishImageResource(titleImage, getGUID()+"_title");
			} catch (IOException e) {
				LOGGER.warn("Failed to publish "+getID()+": "+e.getMessage());
			}
		}
		completed++;
		listener.setProgress(completed, total, getID());
		for (LocationLayerGraphic graphic: graphics) {
			// On cancellation the method returns at once, so the observer never receives a count
			// equal to total.
			if (listener.hasBeenCancelled()) return;
			boolean modified = graphic.publish();
			if (modified && LOGGER.isDebugEnabled()) {
				LOGGER.debug("Published update: "+graphic);
			}
			completed++;
			listener.setProgress(completed, total, graphic.getID());
		}
		for (SoundClip soundClip: soundClips) {
			if (listener.hasBeenCancelled()) return;
			boolean modified = soundClip.publish();
			if (modified && LOGGER.isDebugEnabled()) {
				LOGGER.debug("Published update: "+soundClip);
			}
			completed++;
			listener.setProgress(completed, total, soundClip.getID());
		}
	}

	public boolean isPublished() {
		return isPublished;
	}

	public void preload(ProgressObserver listener) {
		Collection<LocationLayerGraphic> graphics = getDescendantsByType(LocationLayerGraphic.class);
		Collection<SoundClip> soundClips = getDescendantsByType(SoundClip.class);
		// Calling the getter fills the cached credits text, so later callers read it from memory.
		getCreditsString(); // load the credits, so it just comes from memory from now on
		int completed = 0;
		// Unlike publish, there are no extra fixed steps here, so total counts only graphics and
		// clips.
		int total = graphics.size() + soundClips.size();
		listener.setProgress(0, total, null);
		for (LocationLayerGraphic graphic: graphics) {
			if (listener.hasBeenCancelled()) return;
			graphic.preload();
			completed++;
			listener.setProgress(completed, total, graphic.getID());
		}
		for (SoundClip soundClip: soundClips) {
			if (listener.hasBeenCancelled()) return;
			soundClip.preload();
			completed++;
			listener.setProgress(completed, total, soundClip.getID());
		}
	}

	/**
	 * Set whether this project (i.e., its configuration tree) has been published.
	 * Setting this does <b>not</b> publish the tree, only marks it as such.
	 * @param isPublished the isPublished to set
	 */
	public void setPublished(boolean isPublished) {
		this.isPublished = isPublished;
	}

	public String getCreditsString() {
		// Only a loaded text is cached; when the credits are missing the result stays null and the
		// lookup is repeated on the next call.
		if (creditsString == null) {
			String filename = DEFAULT_CREDITS_FILENAME; // TODO This parameter is hard-coded
			if (isPublished) {
				// A published project reads credits from the resource manager; otherwise the file
				// is taken from the configured project directory.
				InputStream creditsStream = ResourceManager.getInputStream(filename);
				if (creditsStream != null) {
					creditsString = loadCredits(creditsStream);
				}
			} else {
				File creditsFile = new File(PatchworkComposerProperties.PROJECT_DIR.getFile(), filename);
				if (creditsFile.exists()) {
					try {
						creditsString = loadCredits(new FileInputStream(creditsFile));
					} catch (FileNotFoundException e) {}
				}
			}
		}
		return creditsString;
	}

	/**
	 * @return the cards
	 */
	public List<Card> getCards() {
		return cards;
	}

	public void addCard(Card card) {
		addCard(card, true);
	}


	/**
	 * @param card the card to remove
	 */
	public void removeCard(Card card) {
		removeCard(card, true);
	}

	public Card getStartingCard() {
		return startingCard.resolve();
	}

	public void setStartingCard(Card startingCard) {
		// Each setter replaces the reference object instead of changing it, then notifies
		// listeners that the project was modified.
		this.startingCard = new Reference<Card>(this, startingCard);
		fireModified();
	}

	public SceneLayerState getPrologueEndState() {
		return prologueEndState.resolve();
	}

	public void setPrologueEndState(SceneLayerState prologueEndState) {
		this.prologueEndState = new Reference<SceneLayerState>(this, prologueEndState);
		fireModified();
	}

	public SceneLayerState getEpilogueBeginState() {
		return epilogueBeginState.resolve();
	}

	public void setEpilogueBeginState(SceneLayerState epilogueBeginState) {
		this.epilogueBeginState = new Reference<SceneLayerState>(this, epilogueBeginState);
		fireModified();
	}

	public SoundSequence getOpeningScore() {
		return openingScore.resolve();
	}

	public void setOpeningScore(SoundSequence openingScore) {
		this.openingScore = new Reference<SoundSequence>(this, openingScore);
		fireModified();
	}

	public String getTitleImageFilename() {
		return titleImageFilename;
	}

	public BufferedImage getTitleImage() {
		return getImage(titleImageFilename);
	}

	public void setTitleImageFilename(String titleImageFilename) {
		this.titleImageFilename = titleImageFilename;
		fireModified();
	}

	/**
	 * Saves the project into a file contained in the specified directory.
	 * 
	 * @param directory the directory where the file will be saved.
	 */
	public void save(File directory) {
		assert directory != null : "directory is null";
		// The file name comes from the current ID, so a project with ID "demo" is saved as
		// demo.project.xml.
		File file = new File(directory, getID()+PROJECT_FILE_EXTENSION);
		if (saveFile != null) {
			File oldDirectory = saveFile.getParentFile();
			// The rename happens only within one directory; saving to another directory, as
			// publish does, leaves the existing file in place.
			if (oldDirectory.equals(directory)) {
				saveFile.renameTo(file); // in case it was renamed
			}
		}
		Document doc;
		try {
			doc = XMLUtils.newXMLDocument();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		}
		Comment comment = doc.createComment("Just a thought");
		doc.appendChild(comment);
		doc.appendChild(new XMLTranscoder().encode(doc, this));
		// A failed write is thrown, so callers do not take the project as saved, and the save file
		// is updated only once the file is written.
		try {
			XMLUtils.writeXMLDocument(doc, file);
		} catch (TransformerException e) {
			throw new IllegalStateException("Could not save " + file, e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		saveFile = file;
	}

	private void saveCredits(File directory) {
		// Nothing is written when no credits were found; open and write failures are ignored, and
		// the writer is closed in every case.
		String creditsString = getCreditsString();
		if (creditsString != null) {
			File file = new File(directory, DEFAULT_CREDITS_FILENAME);
			Writer out = null;
			try {
				out = new OutputStreamWriter(new FileOutputStream(file));
				out.write(creditsString);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {}
				}
			}
		}
	}

	public void deleteFile() {
		if (saveFile != null) {
			// The reference is cleared even when there was no file, so a later save starts fresh.
			saveFile.delete();
		}
		saveFile = null;
	}

	public void updateImages() {
		// Delegates to every scene location layer found anywhere below this project.
		for (SceneLocationLayer layer: getDescendantsByType(SceneLocationLayer.class, new ArrayList<SceneLocationLayer>())) {
			layer.updateImages();
		}
	}

	@Override
	public Icon getIcon() {
		return PROJECT_ICON;
	}

	@Override
	public File getIODirectory(IOFileType key) {
		// The project keeps no directory of its own and always uses each file type's default input
		// directory.
		return key.getDefaultInputDir();
	}

	@Override
	public void addChildComponent(String id, Class<? extends ProjectComponent> type) {
		// Only the card type is created; requests for any other type are ignored.
		if (type.equals(Card.class)) {
			addCard(new Card(id));
		}
	}

	@Override
	public void addChildComponent(ProjectComponent child, int insertIndex) {
		// The insert index is not used: the card is always appended at the end of the list.
		if (child instanceof Card) {
			addCard((Card) child);
		}
	}

	@Override
	public void removeChildComponent(ProjectComponent child) {
		if (child instanceof Card) {
			removeCard((Card) child);
		}
	}

	private void addCard(Card card, boolean notify) {
		// The list and the child registration change together so that the card list and the
		// component tree stay in step; the decoder passes false so that no notifications fire
		// while it builds the project.
		cards.add(card);
		registerChild(card, notify);
	}

	private void removeCard(Card card, boolean notify) {
		cards.remove(card);
		removeChild(card, notify);
	}

	private void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	private BufferedImage getImage(String filename) {
		BufferedImage result = null;
		if (filename != null) {
			// When published, the resource is looked up by GUID and the filename's value is not
			// used, though it must still be non-null.
			if (isPublished()) {
				result = ResourceManager.getImageResourceByID(getGUID()+"_title");
			} else {
				try {
					result = ImageIO.read(new File(getIODirectory(IOFileType.LAYER_SCANS), filename));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (result != null) {
			// Both sources are scaled to a CARD_SIZE square; a failed read is printed and yields
			// null, which is returned unscaled.
			result = ImageUtils.scale(result, CARD_SIZE, CARD_SIZE);
		}
		return result;
	}

	private String loadCredits(InputStream inputSream) {
		String result = null;
		StringBuilder text = new StringBuilder();
		Scanner scanner = null;
		// Each line gets the platform separator appended, the last one included: input "a\nb"
		// becomes "a"+NL+"b"+NL, and an empty stream gives "".
		String NL = System.getProperty("line.separator");
		try {
			scanner = new Scanner(inputSream);
			while (scanner.hasNextLine()){
				text.append(scanner.nextLine() + NL);
			}
		} finally{
			if (scanner != null) {
				scanner.close();
			}
		}
		result = text.toString();
		return result;
	}

	private static final Logger LOGGER = Logger.getLogger(PatchworkProject.class);

	/**
	 * Card order follows the order of the card children in the XML and the order of later
	 * additions.
	 */
	private final List<Card> cards;
	private Reference<Card> startingCard;
	private Reference<SceneLayerState> prologueEndState;
	private Reference<SceneLayerState> epilogueBeginState;
	private Reference<SoundSequence> openingScore;
	private String titleImageFilename;
	private File saveFile;
	/**
	 * Decides where getCreditsString and getImage look for their data.
	 */
	private boolean isPublished = false; // whether this project has been published
	/**
	 * Lazily filled cache of the credits text; null means it has not been found yet.
	 */
	private String creditsString;

	public static class XMLTranscoder extends Transcoder<PatchworkProject> {

		private static final String ELEMENT_NAME = "project";
		private static final String FIELD_CARDS = "cards";
		private static final String ATTR_STARTING_CARD = "staringCard";
		private static final String ATTR_PROLOGUE_END_STATE = "prologueEndState";
		private static final String ATTR_EPILOGUE_BEGIN_STATE = "epilogueBeginState";
		private static final String ATTR_OPENING_SCORE = "openingScore";
		private static final String ATTR_TITLE_FILENAME = "titleImageFilename";

		public XMLTranscoder() {
			super(ELEMENT_NAME, PatchworkProject.class);
			// Cards are encoded and decoded as child elements under the "cards" field by the card
			// transcoder.
			setFieldTranscoder(FIELD_CARDS, new Card.Transcoder());
		}

		@Override
		protected PatchworkProject decode(String id, Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
			PatchworkProject result = new PatchworkProject(id);
			// Cards are added before the references are built, in the order the decoder delivers
			// them.
			for (Object card: decodedChildren.getAll(FIELD_CARDS)) {
				result.addCard((Card)card, false);
			}
			// Each reference is rebuilt from its encoded attribute string with the new project as
			// owner; an attribute that is absent passes null.
			result.startingCard = new Reference<Card>(result, attributes.get(ATTR_STARTING_CARD));
			result.prologueEndState = new Reference<SceneLayerState>(result, attributes.get(ATTR_PROLOGUE_END_STATE));
			result.epilogueBeginState = new Reference<SceneLayerState>(result, attributes.get(ATTR_EPILOGUE_BEGIN_STATE));
			result.openingScore = new Reference<SoundSequence>(result, attributes.get(ATTR_OPENING_SCORE));
			result.titleImageFilename = attributes.get(ATTR_TITLE_FILENAME);
			return result;
		}

		@Override
		protected void getAttributes(PatchworkProject object, Map<String, String> destination) {
			super.getAttributes(object, destination);
			// These keys must match the ones read in decode, or a saved project would reload
			// without its references.
			destination.put(ATTR_STARTING_CARD, object.startingCard.encode());
			destination.put(ATTR_PROLOGUE_END_STATE, object.prologueEndState.encode());
			destination.put(ATTR_EPILOGUE_BEGIN_STATE, object.epilogueBeginState.encode());
			destination.put(ATTR_OPENING_SCORE, object.openingScore.encode());
			destination.put(ATTR_TITLE_FILENAME, object.titleImageFilename);
		}

		@Override
		protected void getChildren(PatchworkProject object, MultiMap<String, Object> destination) {
			// Cards are appended in list order, which is the order decode sees them again.
			for (Card card: object.getCards()) {
				destination.putLast(FIELD_CARDS, card);
			}
		}

	}

}
