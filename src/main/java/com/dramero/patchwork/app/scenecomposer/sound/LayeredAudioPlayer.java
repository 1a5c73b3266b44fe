/*
 * Plays sound on a set of named layers, keeping at most one current track per layer on a shared
 * AudioPlayer plus a queue of pending SoundSequenceEntry objects per layer. Callers either switch
 * a layer at once through playClip or queue entries with scheduleClip and playSequence. The
 * constructor hooks update onto the simulation clock, so each tick moves due entries from a
 * layer's queue through playEntry into playClip. Per-layer maps hold the current track ID, the
 * current entry, track and layer volumes, and the clock time from which the next entry's start
 * delay is measured. getSaveData and loadSaveData turn the current entries, queues and those times
 * into LayeredAudioSaveData and back.
 */
package com.dramero.patchwork.app.scenecomposer.sound;

import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequenceEntry;
import com.dramero.patchwork.app.scenecomposer.viewer.SimulationClock;
import com.dramero.patchwork.app.scenecomposer.viewer.SimulationClockListener;
import com.dramero.patchwork.util.Collection.MultiHashMap;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.CompareUtilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.Clip;

import org.apache.log4j.Logger;

public class LayeredAudioPlayer {
    public static final String SCORE_BACKGROUND = "Score Background";
    public static final String SCORE_FOREGROUND = "Score Foreground";
    public static final String AMBIENT = "Ambient";
    public static final String SFX = "SFX";
    /**
     * The four layers used by the one-argument constructor.
     */
    public static final Set<String> DEFAULT_LAYERS = new HashSet<>();
    static {
        Collections.addAll(DEFAULT_LAYERS, SCORE_BACKGROUND, SCORE_FOREGROUND, AMBIENT, SFX);
    }

    private final AudioPlayer audioPlayer = new AudioPlayer();

    private final SimulationClock clock;

    private final Set<String> layerIDs;
    /**
     * Track IDs are the layer ID, a hyphen and the clip GUID, so the same clip on two layers gives
     * two distinct tracks; a layer absent here has no current track.
     */
    private final Map<String, String> currentTrackByLayer;
    /**
     * Base volume of the last clip requested on each layer, stored even when that clip is null or
     * has no sound data.
     */
    private final Map<String, Float> trackVolumeByLayer;
    /**
     * Per-layer gain set through setLayerVolume and multiplied into the track volume by
     * getAdjustedVolume.
     */
    private final Map<String, Float> layerVolumeByLayer;
    private final Map<String, SoundSequenceEntry> currentEntryByLayer;
    /**
     * Pending entries per layer in order: scheduleEntry appends at the back and update takes from
     * the front.
     */
    private final MultiMap<String, SoundSequenceEntry> scheduledEntriesByLayer;

    /**
     * Clock reading from which the front entry's start delay is counted; update sets it when it
     * first finds a queued entry on a layer and removes it once that layer's last queued entry
     * plays.
     */
    private final Map<String, Long> transitionTimesByLayer;

    private static final Logger LOGGER = Logger.getLogger(LayeredAudioPlayer.class);

    public LayeredAudioPlayer(SimulationClock clock) {
        this(DEFAULT_LAYERS, clock);
    }

    public LayeredAudioPlayer(Set<String> layerIDs, SimulationClock clock) {
        this.clock = clock;
        // Copies the given IDs so later changes to the caller's set do not add or remove layers.
        this.layerIDs = new HashSet<>();
        this.layerIDs.addAll(layerIDs);

        this.currentTrackByLayer = new HashMap<>();
        this.layerVolumeByLayer = new HashMap<>();
        this.trackVolumeByLayer = new HashMap<>();
        this.currentEntryByLayer = new HashMap<>();
        this.scheduledEntriesByLayer = new MultiHashMap<>();

        this.transitionTimesByLayer = new HashMap<>();

        // Every clock tick drives update; nothing else advances the queues.
        clock.addListener(new SimulationClockListener() {
            @Override
            public void tick(int elapsedTicks, long elapsedMillis) {
                update(elapsedMillis);
            }
        });
    }

    public void start() {
        audioPlayer.start();
    }

    public void stop() {
        // Stops the sounds and the player but leaves the layer maps as they are, unlike
        // stopAllLayers.
        audioPlayer.stopAllTracks();
        audioPlayer.stop();
    }

    /**
     * Clears all bookkeeping along with the sounds, so isPlaying becomes false, while the
     * underlying player stays active for new clips.
     */
    public void stopAllLayers() {
        audioPlayer.stopAllTracks();
        currentTrackByLayer.clear();
        currentEntryByLayer.clear();
        scheduledEntriesByLayer.clear();
        transitionTimesByLayer.clear();
    }

    /**
     * A track that ended on its own still counts until clearExpired, called from getSaveData,
     * drops it.
     */
    public boolean isPlaying() {
        return !currentTrackByLayer.isEmpty()
                || !scheduledEntriesByLayer.isEmpty();
    }

    public boolean isRunning() {
        return audioPlayer.isActive();
    }

    public void playClip(String layerID, SoundClip clip, boolean loop, int crossFadeMillis) {
        // The clip must be non-null here because its base volume is read; use the five-argument
        // overload to silence a layer with a null clip.
        playClip(layerID, clip, loop, clip.getBaseVolume(), crossFadeMillis);
    }

    /**
     * A null clip stops the layer, the same clip again only updates its volume, and a different
     * clip crossfades the old track out and the new one in; throws if the audio player is inactive
     * or the layer is unknown.
     */
    public void playClip(String layerID, SoundClip clip, boolean loop, float baseVolume, int crossFadeMillis) {
        if (!isRunning()) {
            throw new IllegalStateException("Not running");
        }
        if (!layerIDs.contains(layerID)) {
            throw new IllegalArgumentException("No such layer: " + layerID);
        }

        // Stored before the comparison so getAdjustedVolume in both branches already sees the new
        // base volume.
        this.trackVolumeByLayer.put(layerID, baseVolume);

        String currentTrackId = currentTrackByLayer.get(layerID);
        String newTrackId = clip == null ? null : layerID + "-" + clip.getGUID();

        // Example: a layer playing "SFX-abc" asked for clip abc on layer SFX gives equal IDs, so
        // only the volume is reapplied and the track is not restarted.
        if (!CompareUtilities.equals(currentTrackId, newTrackId)) {
            if (currentTrackId != null) {
                audioPlayer.stopTrack(currentTrackId, crossFadeMillis);
            }
            currentTrackByLayer.remove(layerID);
            // The entry is dropped here; playEntry puts it back after this call returns.
            currentEntryByLayer.remove(layerID);

            if (clip != null) {
                byte[] soundData = clip.getSoundData();
                // A clip without sound data leaves the layer with no current track, although the
                // old track has still been stopped.
                if (soundData != null) {
                    audioPlayer.playTrack(newTrackId, soundData, clip.getAudioFormat(),
                            loop ? Clip.LOOP_CONTINUOUSLY : 1, getAdjustedVolume(layerID), crossFadeMillis);
                    currentTrackByLayer.put(layerID, newTrackId);
                }
            }
        } else if (currentTrackId != null) {
            audioPlayer.setTrackVolume(currentTrackId, getAdjustedVolume(layerID));
        }
    }

    /**
     * With a null clip this answers whether the layer has no current track, which is the state
     * playClip leaves after a null clip.
     */
    public boolean isPlaying(String layerID, SoundClip clip) {
        if (clip == null) {
            return !currentTrackByLayer.containsKey(layerID);
        } else {
            String clipID = clip.getGUID();
            String trackID = layerID + "-" + clipID;
            return trackID.equals(currentTrackByLayer.get(layerID));
        }
    }

    /**
     * A null clip gets volume 0 and, when its turn comes, stops whatever is playing on the layer.
     */
    public void scheduleClip(String layerID, SoundClip clip, boolean loop, int startDelayMillis, int crossFadeMillis, boolean jumpQueue) {
        SoundSequenceEntry entry = new SoundSequenceEntry("CLIP");
        entry.setSoundClip(clip);
        entry.setStartDelayMillis(startDelayMillis);
        entry.setTransitionMillis(crossFadeMillis);
        entry.setLoop(loop);
        entry.setVolume((clip == null) ? 0f : clip.getBaseVolume());
        scheduleEntry(layerID, entry, jumpQueue);
    }

    /**
     * jumpQueue applies only to the sequence's first entry, clearing that entry's layer queue;
     * later entries on any layer are appended, and a first entry with no layer ID is skipped but
     * still uses up the jump.
     */
    public void playSequence(SoundSequence sequence, boolean jumpQueue) {
        boolean firstClip = true;
        for (SoundSequenceEntry entry : sequence.getEntries()) {
            String layerID = entry.getLayerID();
            if (layerID != null) {
                scheduleEntry(entry.getLayerID(), entry, firstClip && jumpQueue);
            }
            firstClip = false;
        }
    }

    /**
     * Applies at once to the layer's current track, if any, and to every later clip on that layer.
     */
    public void setLayerVolume(String layerID, float volume) {
        this.layerVolumeByLayer.put(layerID, volume);
        String trackID = currentTrackByLayer.get(layerID);
        if (trackID != null) {
            audioPlayer.setTrackVolume(trackID, getAdjustedVolume(layerID));
        }
    }

    public LayeredAudioSaveData getSaveData() {
        // Drops layers whose tracks have ended, so a finished one-shot clip is not saved as
        // current.
        clearExpired();
        return new LayeredAudioSaveData(currentEntryByLayer, scheduledEntriesByLayer, transitionTimesByLayer,
            clock.getElapsedMillis());
    }

    public void loadSaveData(LayeredAudioSaveData saveData) {
        // Clears existing sounds and queues so the saved state replaces them rather than merging
        // with them.
        if (isPlaying()) {
            stopAllLayers();
        }
        if (saveData != null) {
            Map<String, SoundSequenceEntry> savedEntryByLayer = saveData.getCurrentEntryByLayer();
            for (Map.Entry<String, SoundSequenceEntry> entry : savedEntryByLayer.entrySet()) {
                String layerID = entry.getKey();
                SoundSequenceEntry soundSequenceEntry = entry.getValue();
                // Goes through playClip, so the player must be running or this throws
                // IllegalStateException.
                playEntry(layerID, soundSequenceEntry);
            }

            // Saved times are offsets and are rebased here on the current clock reading.
            transitionTimesByLayer.putAll(saveData.getTransitionTimesByLayer(clock.getElapsedMillis()));

            MultiMap<String, SoundSequenceEntry> savedScheduledEntriesByLayer = saveData.getScheduledEntriesByLayer();
            for (String key : savedScheduledEntriesByLayer.keySet()) {
                for (SoundSequenceEntry sequenceEntry : savedScheduledEntriesByLayer.getAll(key)) {
                    // Appended in saved order, so each layer's queue keeps its sequence.
                    scheduledEntriesByLayer.putLast(key, sequenceEntry);
                }
            }
        }
    }

    /**
     * Track volume defaults to 1 and a missing layer volume leaves it unchanged; for example base
     * 0.8 on a layer set to 0.5 gives 0.4.
     */
    private float getAdjustedVolume(String layerID) {
        float result = 1f;
        if (this.trackVolumeByLayer.containsKey(layerID)) {
            result = this.trackVolumeByLayer.get(layerID);
        }
        if (this.layerVolumeByLayer.containsKey(layerID)) {
            result *= this.layerVolumeByLayer.get(layerID);
        }
        return result;
    }

    private void scheduleEntry(String layerID, SoundSequenceEntry entry, boolean jumpQueue) {
        if (!layerIDs.contains(layerID)) {
            throw new IllegalArgumentException("No such layer: " + layerID);
        }

        if (jumpQueue) {
            // Only this layer's queue is emptied; its current track plays on until the new entry
            // takes over.
            scheduledEntriesByLayer.clearValues(layerID);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Scheduling entry \"" + entry.getSoundClip() + "\" on layer " + layerID);
        }
        scheduledEntriesByLayer.putLast(layerID, entry);
    }

    private void playEntry(String layerID, SoundSequenceEntry entry) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Playing entry \"" + entry.getSoundClip() + "\" on layer " + layerID);
        }
        playClip(layerID, entry.getSoundClip(), entry.isLoop(), entry.getVolume(),
            entry.getTransitionMillis());
        currentEntryByLayer.put(layerID, entry);
    }

    private void clearExpired() {
        for (String layerID : layerIDs) {
            // Removes both the track ID and the entry of a layer whose track the audio player no
            // longer reports as playing.
            if (!audioPlayer.isTrackPlaying(currentTrackByLayer.get(layerID))) {
                currentTrackByLayer.remove(layerID);
                currentEntryByLayer.remove(layerID);
            }
        }
    }

    private void update(long elapsedMillis) {
        // Queues are kept, not dropped, while the audio player is inactive.
        if (!isRunning())
         {
            return;
        }

        for (String layerID : layerIDs) {
            SoundSequenceEntry newEntry = scheduledEntriesByLayer.getFirst(layerID);
            if (newEntry == null) {
                continue;
            }

            // The first tick that finds an entry on a layer with no stored time starts that
            // entry's delay counting from now.
            if (!transitionTimesByLayer.containsKey(layerID)) {
                transitionTimesByLayer.put(layerID, elapsedMillis);
            }
            long transitionTime = transitionTimesByLayer.get(layerID);

            // Example: a stored time of 1000 and a start delay of 300 make the entry play on the
            // first tick at or after 1300.
            if (elapsedMillis >= transitionTime + newEntry.getStartDelayMillis()) {
                scheduledEntriesByLayer.removeFirst(layerID);
                if (scheduledEntriesByLayer.getAll(layerID).isEmpty()) {
                    transitionTimesByLayer.remove(layerID);
                } else {
                    // The next entry's delay counts from the end of this entry's crossfade: played
                    // at 1300 with a 500 ms transition, a follower with delay 200 plays at 1300 +
                    // 500 + 200 = 2000.
                    transitionTimesByLayer.put(layerID, elapsedMillis + newEntry.getTransitionMillis());
                }
                playEntry(layerID, newEntry);
            }
        }
    }

}
