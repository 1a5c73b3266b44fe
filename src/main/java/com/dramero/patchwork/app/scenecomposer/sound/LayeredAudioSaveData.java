/*
 * Holds a layered player's state as strings so it can be written to and read from XML: each
 * layer's current entry GUID, the GUIDs of its queued entries in order, and its transition time as
 * an offset from the clock reading at save time. The public constructor builds this from the live
 * maps, the nested Transcoder writes the three maps as child elements and decodes them through the
 * private constructor, and the getters turn it back into live objects. GUIDs resolve against the
 * project passed to setProject, which must be called before getCurrentEntryByLayer or
 * getScheduledEntriesByLayer, since without it they return empty maps.
 */
package com.dramero.patchwork.app.scenecomposer.sound;

import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequenceEntry;
import com.dramero.patchwork.util.Collection.MultiHashMap;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Collection.StringMap;
import com.dramero.patchwork.util.Collection.StringMultiMap;
import com.dramero.patchwork.util.xml.SimpleTranscoder;
import com.dramero.patchwork.util.xml.StringMapTranscoder;
import com.dramero.patchwork.util.xml.StringMultiMapTranscoder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class LayeredAudioSaveData {
    /**
     * Layer ID to the GUID of the entry playing on that layer.
     */
    private final StringMap entryGUIDByLayer;
    private final StringMultiMap scheduledEntryGUIDsByLayer;
    /**
     * Layer ID to a signed decimal millisecond offset from save time, negative when the stored
     * time had already passed.
     */
    private final StringMap transitionTimesByLayer;

    /**
     * Not saved; set after decoding so GUIDs can be resolved.
     */
    private PatchworkProject project;

	/**
	 * Registers one transcoder per map field; the object is written with no attributes and three
	 * child elements.
	 */
	public static class Transcoder extends SimpleTranscoder<LayeredAudioSaveData> {
		private static final String ELEM_NAME = "LayeredAudioSaveData";

        private static final String FIELD_ENTRY_GUID_BY_LAYER = "entryGUIDByLayer";
        private static final String FIELD_SCHEDULED_ENTRY_GUIDS_BY_LAYER = "scheduledEntryGUIDsByLayer";
        private static final String FIELD_TRANSITION_TIMES_BY_LAYER = "transitionTimesByLayer";
		
		public Transcoder() {
			super(ELEM_NAME, LayeredAudioSaveData.class);
            // The transition offsets are already strings, so they use the same map transcoder as
            // the entry GUIDs.
            setFieldTranscoder(FIELD_ENTRY_GUID_BY_LAYER, new StringMapTranscoder("StringMap"));
            setFieldTranscoder(FIELD_TRANSITION_TIMES_BY_LAYER, new StringMapTranscoder("StringMap"));
            setFieldTranscoder(FIELD_SCHEDULED_ENTRY_GUIDS_BY_LAYER, new StringMultiMapTranscoder("StringMultiMap"));
		}

		@Override
		protected void getAttributes(LayeredAudioSaveData object, Map<String, String> destination) {
		}

		@Override
		protected void getChildren(LayeredAudioSaveData object, MultiMap<String, Object> destination) {
            destination.putLast(FIELD_ENTRY_GUID_BY_LAYER, object.entryGUIDByLayer);
            destination.putLast(FIELD_TRANSITION_TIMES_BY_LAYER, object.transitionTimesByLayer);
            destination.putLast(FIELD_SCHEDULED_ENTRY_GUIDS_BY_LAYER, object.scheduledEntryGUIDsByLayer);
		}

		@Override
		protected LayeredAudioSaveData decode(Map<String, String> attributes, MultiMap<String, Object> decodedChildren) {
            // Any child that decodes to null is replaced with an empty map by the private
            // constructor.
            StringMap entryGUIDByLayer = (StringMap) decodedChildren.getFirst(FIELD_ENTRY_GUID_BY_LAYER);
            StringMap transitionTimesByLayer = (StringMap) decodedChildren.getFirst(FIELD_TRANSITION_TIMES_BY_LAYER);
            StringMultiMap scheduledEntryGUIDsByLayer = (StringMultiMap) decodedChildren.getFirst(
                    FIELD_SCHEDULED_ENTRY_GUIDS_BY_LAYER);
            LayeredAudioSaveData result = new LayeredAudioSaveData(entryGUIDByLayer, scheduledEntryGUIDsByLayer,
                transitionTimesByLayer);
			return result;
		}
	}

    /**
     * Keeps each entry by GUID only and turns each transition time into an offset from
     * elapsedMillis.
     */
    public LayeredAudioSaveData(Map<String, SoundSequenceEntry> currentEntryByLayer,
                                MultiMap<String, SoundSequenceEntry> scheduledEntriesByLayer,
                                Map<String, Long> transitionTimesByLayer,
                                long elapsedMillis) {
        this.entryGUIDByLayer = new StringMap();
        this.scheduledEntryGUIDsByLayer = new StringMultiMap();
         
        for (Map.Entry<String, SoundSequenceEntry> entry : currentEntryByLayer.entrySet()) {
            entryGUIDByLayer.put(entry.getKey(), entry.getValue().getGUID());
        }
        for (String key : scheduledEntriesByLayer.keySet()) {
            for (SoundSequenceEntry sequenceEntry : scheduledEntriesByLayer.getAll(key)) {
                scheduledEntryGUIDsByLayer.putLast(key, sequenceEntry.getGUID());
            }
        }

        this.transitionTimesByLayer = new StringMap();
        for (Map.Entry<String, Long> entry : transitionTimesByLayer.entrySet()) {
            // Example: a time of 10500 saved at elapsed 10000 is stored as "500", and one of 9000
            // as "-1000".
            this.transitionTimesByLayer.put(entry.getKey(), Long.toString(entry.getValue() - elapsedMillis));
        }
    }

    public Map<String, SoundSequenceEntry> getCurrentEntryByLayer() {
        Map<String, SoundSequenceEntry> result = new HashMap<String, SoundSequenceEntry>();
        // GUIDs that resolve to anything other than a SoundSequenceEntry are skipped.
        if (project != null) {
            for (Map.Entry<String, String> entry : entryGUIDByLayer.entrySet()) {
                ProjectComponent component = project.resolveGUID(entry.getValue());
                if (component instanceof SoundSequenceEntry) {
                    result.put(entry.getKey(), (SoundSequenceEntry) component);
                }
            }
        }
        return result;
    }

    /**
     * Rebases each offset on the given reading: "500" loaded at elapsed 2000 gives 2500, keeping
     * the wait that remained at save time; a value that is not a decimal long makes Long.parseLong
     * throw NumberFormatException.
     */
    public Map<String, Long> getTransitionTimesByLayer(long elapsedMillis) {
        Map<String, Long> result = new HashMap<String, Long>();
        for (Map.Entry<String, String> entry : transitionTimesByLayer.entrySet()) {
            result.put(entry.getKey(), elapsedMillis + Long.parseLong(entry.getValue()));
        }
        return result;
    }

    /**
     * Like the current entries, scheduled-entry GUIDs that do not resolve to a
     * SoundSequenceEntry are silently dropped.
     */
    public MultiMap<String, SoundSequenceEntry> getScheduledEntriesByLayer() {
        MultiMap<String, SoundSequenceEntry> result = new MultiHashMap<String, SoundSequenceEntry>();
        if (project != null) {
            for (String key : scheduledEntryGUIDsByLayer.keySet()) {
                // GUIDs are read in stored order, so each layer's queue order survives the round
                // trip.
                for (String entryGUID : scheduledEntryGUIDsByLayer.getAll(key)) {
                    ProjectComponent component = project.resolveGUID(entryGUID);
                    if (component instanceof SoundSequenceEntry) {
                        result.putLast(key, (SoundSequenceEntry) component);
                    }
                }
            }
        }
        return result;
    }

    public void setProject(PatchworkProject project) {
        this.project = project;
    }

    /**
     * Used by decoding; null maps become empty ones so the getters, equals and hashCode need no
     * null checks.
     */
    private LayeredAudioSaveData(StringMap entryGUIDByLayer, StringMultiMap scheduledEntryGUIDsByLayer,
                                 StringMap transitionTimesByLayer) {
        this.entryGUIDByLayer = (entryGUIDByLayer == null) ? new StringMap() : entryGUIDByLayer;
        this.scheduledEntryGUIDsByLayer = (scheduledEntryGUIDsByLayer == null) ? new StringMultiMap() : scheduledEntryGUIDsByLayer;
        this.transitionTimesByLayer = (transitionTimesByLayer == null) ? new StringMap() : transitionTimesByLayer;
    }

    /**
     * The project that GUIDs resolve against is not part of the saved state.
     */
    @Override
    public int hashCode() {
        return Objects.hash(entryGUIDByLayer, scheduledEntryGUIDsByLayer, transitionTimesByLayer);
    }

    /**
     * Compares the same three maps that hashCode hashes, so equal objects hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        LayeredAudioSaveData other = (LayeredAudioSaveData) obj;
        return entryGUIDByLayer.equals(other.entryGUIDByLayer)
            && scheduledEntryGUIDsByLayer.equals(other.scheduledEntryGUIDsByLayer)
            && transitionTimesByLayer.equals(other.transitionTimesByLayer);
    }
}
