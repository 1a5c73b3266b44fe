/*
 * Keeps an ordered list of sound sequence entries and registers each one as a child component, so
 * the list and the child bookkeeping change together. The Transcoder writes every entry as a
 * repeated "entries" child and, on decode, adds them back in the same order without firing
 * modification events. The public add, remove and move methods all notify listeners. A move is a
 * remove followed by an insert at the new index.
 */
package com.dramero.patchwork.app.scenecomposer.model.sound;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.util.Collection.MultiMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.Icon;

/**
 * A sequence that plays one or more sound clips at given times.
 */
public class SoundSequence extends ProjectComponent {

	public static final Icon ICON = IconLoader.loadIcon("silk/sound_add.png");

	public static class Transcoder extends
			ProjectComponent.Transcoder<SoundSequence> {

		private static final String ELEMENT_NAME = "SoundSequence";

		private static final String FIELD_ENTRIES = "entries"; 

		public Transcoder() {

			super(ELEMENT_NAME, SoundSequence.class);
			// Registering the entry transcoder under this field name is what makes decodedChildren
			// hold SoundSequenceEntry objects, which decode then casts.
			setFieldTranscoder(FIELD_ENTRIES, new SoundSequenceEntry.Transcoder());

		}

		@Override
		protected void getAttributes(SoundSequence object,
				Map<String, String> destination) {
			super.getAttributes(object, destination);
		}

		@Override
		protected void getChildren(SoundSequence object,
				MultiMap<String, Object> destination) {
			for (SoundSequenceEntry entry : object.getEntries()) {
				// putLast keeps the list order, so decode rebuilds the entries in the same
				// sequence.
				destination.putLast(FIELD_ENTRIES, entry);
			}
		}

		@Override
		protected final SoundSequence decode(String id,
				Map<String, String> attributes,
				MultiMap<String, Object> decodedChildren) {

			SoundSequence result = new SoundSequence(id);

			for (Object entry : decodedChildren.getAll(FIELD_ENTRIES)) {
				// Passing false skips the modification event while the sequence is still being
				// built from stored data.
				result.addEntry((SoundSequenceEntry) entry, false);
			}

			return result;

		}

	}

	/**
	 * Creates a sequence with the given ID.
	 */
	public SoundSequence(String id) {

		super(id);

	}

	public List<SoundSequenceEntry> getEntries() {
		// Returns the live list rather than a copy, so changes made through it skip registerChild
		// and removeChild.
		return entries;
	}

	public void addEntry(SoundSequenceEntry entry) {

		addEntry(entry, true);
		
	}
	
	public void addEntry(SoundSequenceEntry entry, int index) {
		
		addEntry(entry, index, true);
		
	}
	
	public void addEntry() {

		addEntry(new SoundSequenceEntry(UUID.randomUUID().toString()));

	}

	public void removeEntry(SoundSequenceEntry entry) {

		removeEntry(entry, true);

	}

	public void moveEntry(SoundSequenceEntry entry, int newIndex) {
		
		// newIndex is read after the removal: with [a,b,c], moving a to 2 leaves [b,c], and 2
		// equals the size, so a is appended, giving [b,c,a]. Listeners get two events. An entry
		// not in the list is ignored.
		if(entries.contains(entry)) {
			int oldIndex = entries.indexOf(entry);
			if(newIndex == oldIndex) return;
			removeEntry(entry);
			addEntry(entry, newIndex);
		}
		
	}
	
	@Override
	public Icon getIcon() {

		return ICON;

	}

	private void addEntry(SoundSequenceEntry entry, boolean notify) {

		entries.add(entry);
		registerChild(entry, false, notify);

	}
	
	private void addEntry(SoundSequenceEntry entry, int index, boolean notify) {
		// An index at or past the end appends instead of throwing; a negative index still reaches
		// List.add and throws.
		if(index >= entries.size())
			entries.add(entry); 
		else
			entries.add(index, entry);
		
		registerChild(entry, false, notify);

	}

	private void removeEntry(SoundSequenceEntry entry, boolean notify) {

		entries.remove(entry);
		removeChild(entry, notify);

	}

	private final List<SoundSequenceEntry> entries = new ArrayList<SoundSequenceEntry>();

}
