/*
 * Plays a list of entries over time and composites the ones active at a given moment into one ARGB
 * image, either one after another or all started together. The nested Transcoder writes and reads
 * the playback attributes plus two child lists, entries and graphics. Timing is built lazily by
 * updateRanges: each entry gets a millisecond range, which is turned into a fraction of the total
 * duration and cached until descendantModified or setPlaybackMode marks it stale. getImageImpl
 * refreshes the ranges, then either returns pre-rendered samples or renders live into one shared
 * buffer that every unsampled render reuses.
 */
package com.dramero.patchwork.app.scenecomposer.model.graphic;

import com.dramero.patchwork.app.icon.IconLoader;
import com.dramero.patchwork.app.scenecomposer.PatchworkComposerProperties;
import com.dramero.patchwork.app.scenecomposer.model.IOFileType;
import com.dramero.patchwork.app.scenecomposer.model.PatchworkProject;
import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.util.Collection.CollectionUtils;
import com.dramero.patchwork.util.Collection.MultiMap;
import com.dramero.patchwork.util.Collection.Range;
import com.dramero.patchwork.util.MathUtils;
import com.dramero.patchwork.util.Rectangle4d;
import com.dramero.patchwork.util.image.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.Icon;

public class PlayListGraphic extends LocationLayerGraphic {

    /**
     * getIcon chooses among these three: PICTURE_ICON for a single entry whose start and end
     * fractions are equal, SINGLETON_ICON for any other single entry, and ICON for zero or several
     * entries.
     */
    public static final Icon ICON = IconLoader.loadIcon("silk/shape_align_left.png");
    public static final Icon SINGLETON_ICON = IconLoader.loadIcon("custom/shape_align_left_single.png");
    public static final Icon PICTURE_ICON = IconLoader.loadIcon("custom/picture_align_left.png");

    /**
     * SEQUENTIAL starts each entry where the previous one ends and draws only the first active
     * entry. LAYERED starts every entry at zero and draws all active entries in list order, so
     * later entries land on top.
     */
    public enum PlaybackMode {
        SEQUENTIAL {

            @Override
            public String toString() {
                return "Sequential";
            }
        },
        LAYERED {

            @Override
            public String toString() {
                return "Layered";
            }
        }
    }

    public static class Transcoder extends LocationLayerGraphic.Transcoder<PlayListGraphic> {
        private static final String ELEMENT_NAME = "PlayListGraphic";

        private static final String FIELD_ENTRIES = "entries";
        private static final String FIELD_GRAPHICS = "graphics";

        private static final String ATTR_PLAYBACK_MODE = "playbackMode";
        private static final String ATTR_PLAYBACK_SAMPLED = "playbackSampled";
        private static final String ATTR_SAMPLES_PER_SECOND = "samplesPerSecond";

        public Transcoder() {

            super(ELEMENT_NAME, PlayListGraphic.class);
            setFieldTranscoder(FIELD_ENTRIES, new PlayListEntry.Transcoder());
            // The graphics field also accepts this transcoder itself, so a play list can hold
            // other play lists among its graphics.
            setFieldTranscoder(FIELD_GRAPHICS,
                    new SpriteSequenceGraphic.Transcoder(),
                    new MotionKeyframesGraphic.Transcoder(),
                    new LayeredImageGraphic.Transcoder(),
                    new HoleGraphic.Transcoder(),
                    new LinkedGraphic.Transcoder(),
                    new SlideGraphic.Transcoder(),
                    new ShadowGraphic.Transcoder(),
                    this);
        }

        @Override
        protected void getAttributes(PlayListGraphic object,
                Map<String, String> destination) {

            super.getAttributes(object, destination);
            // The enum's name() is stored and decodeGraphic reads it back with valueOf, so
            // renaming a constant breaks saved data; toString is only the display label.
            destination.put(ATTR_PLAYBACK_MODE, object.playbackMode.name());
            destination.put(ATTR_PLAYBACK_SAMPLED, Boolean.toString(object.playbackSampled));
            destination.put(ATTR_SAMPLES_PER_SECOND, Float.toString(object.playbackSamplesPerSecond));
        }

        @Override
        protected void getChildren(PlayListGraphic object,
                MultiMap<String, Object> destination) {

            // Entries are written in list order; decoding appends them in the same order, and
            // timing depends on position.
            for (PlayListEntry entry : object.getEntries()) {
                destination.putLast(FIELD_ENTRIES, entry);
            }
            for (LocationLayerGraphic graphic : object.graphics) {
                destination.putLast(FIELD_GRAPHICS, graphic);
            }
        }

        @Override
        protected PlayListGraphic decodeGraphic(String id,
                Map<String, String> attributes,
                MultiMap<String, Object> decodedChildren) {

            // The private constructor with null creates no default entry; the public one would add
            // an extra random entry ahead of the decoded ones.
            PlayListGraphic result = new PlayListGraphic(id, null);
            for (Object entry : decodedChildren.getAll(FIELD_ENTRIES)) {
                result.addEntry((PlayListEntry) entry, false);
            }
            List<Object> graphics = decodedChildren.getAll(FIELD_GRAPHICS);
            for (int i = 0; i < graphics.size(); i++) {
                result.addGraphic((LocationLayerGraphic) graphics.get(i), false);
            }
            // Absent attributes leave the field defaults (SEQUENTIAL, unsampled, 12 per second) in
            // place, so data without them still decodes.
            if (attributes.containsKey(ATTR_PLAYBACK_MODE)) {
                result.playbackMode = PlaybackMode.valueOf(attributes.get(ATTR_PLAYBACK_MODE));
            }
            if (attributes.containsKey(ATTR_PLAYBACK_SAMPLED)) {
                result.playbackSampled = Boolean.valueOf(attributes.get(ATTR_PLAYBACK_SAMPLED));
            }
            if (attributes.containsKey(ATTR_SAMPLES_PER_SECOND)) {
                result.playbackSamplesPerSecond = Float.valueOf(attributes.get(ATTR_SAMPLES_PER_SECOND));
            }

            return result;
        }
    }
    /**
     * Child graphics kept apart from entries; serialization and the child add and remove overrides
     * use them, and rendering draws only entries.
     */
    private final List<LocationLayerGraphic> graphics = new ArrayList<>();
    /**
     * The order of this list fixes each entry's start time in SEQUENTIAL mode and is the index
     * into fractionalRanges.
     */
    private final List<PlayListEntry> entries = new ArrayList<>();
    private PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    private boolean playbackSampled = false;
    private float playbackSamplesPerSecond = 12f;

    /**
     * Seeds the new play list with one entry that has a random UUID id, so it is never created
     * empty.
     */
    public PlayListGraphic(String id) {

        this(id, new PlayListEntry(UUID.randomUUID().toString()));
    }

    /**
     * Returns the backing list itself rather than a copy; the Transcoder and rendering read it
     * directly.
     */
    public List<PlayListEntry> getEntries() {

        return entries;
    }

    public void addEntry(PlayListEntry entry) {

        addEntry(entry, true);
    }

    public void addEntry(PlayListEntry entry, int index) {

        addEntry(entry, index, true);
    }

    public void addEntry() {
        addEntry(new PlayListEntry(UUID.randomUUID().toString()));
    }

    public void removeEntry(PlayListEntry entry) {

        removeEntry(entry, true);
    }

    /**
     * Does nothing when the entry is absent or already at newIndex; otherwise it removes and then
     * inserts into the shortened list. For [A,B,C], moving A to 2 gives [B,C] and then appends, so
     * [B,C,A]; moving C to 0 gives [C,A,B].
     */
    public void moveEntry(PlayListEntry entry, int newIndex) {

        if (entries.contains(entry)) {
            int oldIndex = entries.indexOf(entry);
            if (newIndex == oldIndex) {
                return;
            }

            removeEntry(entry);
            addEntry(entry, newIndex);
        }
    }

    public PlaybackMode getPlaybackMode() {

        return playbackMode;
    }

    public void setPlaybackMode(PlaybackMode playbackMode) {

        this.playbackMode = playbackMode;
        // Start times depend on the mode, so the cached ranges must be rebuilt.
        updateRangesNeeded = true;
        fireModified();
    }

    public boolean isPlaybackSampled() {

        return playbackSampled;
    }

    public void setPlaybackSampled(boolean playbackSampled) {

        this.playbackSampled = playbackSampled;
        fireModified();
    }

    public float getPlaybackSamplesPerSecond() {
        return playbackSamplesPerSecond;
    }

    public void setPlaybackSamplesPerSecond(float playbackSamplesPerSecond) {
        this.playbackSamplesPerSecond = playbackSamplesPerSecond;
        fireModified();
    }

    /**
     * Renders every sample and writes each as a PNG in the snapshot directory, named by the id
     * plus a three-digit zero-padded index, such as id000.png and id001.png. A failed write is
     * printed and the loop moves on to the next frame.
     */
    public void saveSamples() {

        File snapshotDir = PatchworkComposerProperties.getIODirectory(IOFileType.SNAPSHOT);
        DecimalFormat indexFormat = new DecimalFormat("000");
        List<BufferedImage> samples = getSamples();
        int index = 0;
        for (BufferedImage sample : samples) {
            String filename = getID() + indexFormat.format(index) + ".png";
            try {
                ImageUtils.saveImage(sample, new File(snapshotDir, filename));
            } catch (IOException e) {
                e.printStackTrace();
            }
            index++;
        }
    }

    @Override
    public void addChildComponent(String id, Class<? extends ProjectComponent> type) {

        // Only LocationLayerGraphic types are added, and they go to graphics, not entries; other
        // types and a null instance are ignored.
        if (LocationLayerGraphic.class.isAssignableFrom(type)) {
            LocationLayerGraphic graphic = LocationLayerGraphic.newInstanceForID(id, type);
            if (graphic != null) {
                addGraphic(graphic, true);
            }
        }
    }

    @Override
    public void addChildComponent(ProjectComponent child, int insertIndex) {

        if (child instanceof LocationLayerGraphic) {
            // addGraphic appends when insertIndex falls outside 0 to size.
            addGraphic((LocationLayerGraphic) child, insertIndex, true);
        }
    }

    @Override
    public void removeChildComponent(ProjectComponent child) {

        if (child instanceof LocationLayerGraphic) {
            removeGraphic((LocationLayerGraphic) child, true);
        }
    }

    @Override
    public boolean isAnimated() {

        return true;
    }

    /**
     * Both the duration check and the rendering below read fractionalRanges, so the ranges are
     * refreshed first.
     */
    @Override
    public BufferedImage getImageImpl(float elapsedFraction, boolean doScale) {

        updateRanges();

        // With zero total duration the fraction is pinned to 0, so every call renders the same
        // starting frame.
        if (getDurationInMillis() == 0) {
            elapsedFraction = 0f;
        }

        boolean published = getAncestorByType(PatchworkProject.class).isPublished();
        // Pre-rendered frames are used only when the owning project is published and sampling is
        // on; otherwise each call renders live.
        if (published && playbackSampled) {

            // Frames are built once, here or earlier by preload, and then reused.
            if (sampledFrames == null) {
                sampledFrames = getSamples();
            }

            int lastFrameIndex = sampledFrames.size() - 1;
            lastFrameIndex = Math.max(lastFrameIndex, 0);
            // The fraction is scaled to a frame index and clamped. With 13 frames, lastFrameIndex
            // is 12; a fraction of 0.5 gives 6.5, floored to frame 6, and 1.0 gives 13, clamped to
            // 12.
            float frameIndexFloat = elapsedFraction * (lastFrameIndex + 1);
            int frameIndex = (int) MathUtils.clamp(Math.floor(frameIndexFloat), 0, lastFrameIndex);
            return sampledFrames.get(frameIndex);

        } else {
            return getImageUnsampled(elapsedFraction);
        }
    }

    /**
     * Finds the first entry whose range contains the fraction, ends included, so at a shared
     * boundary the earlier entry wins. It delegates with the fraction normalized to that entry and
     * returns null when no entry matches, such as with an empty list.
     */
    @Override
    protected Point getAdditionalOffset(float elapsedFraction) {

        updateRanges();

        if (getDurationInMillis() == 0) {
            elapsedFraction = 0f;
        }

        List<PlayListEntry> entries = getEntries();
        for (int i = 0; i < entries.size(); i++) {
            Range<Float> fractionalRange = fractionalRanges.get(i);
            if (elapsedFraction >= fractionalRange.getMin()
                    && elapsedFraction <= fractionalRange.getMax()) {
                //this is the entry at this time
                PlayListEntry entry = entries.get(i);
                //normalize elapsed fraction to be inside entry range
                float entryFraction = (float) MathUtils.rangeFraction(elapsedFraction,
                        fractionalRange.getMin(),
                        fractionalRange.getMax());
                return entry.getAdditionalOffset(entryFraction);
            }
        }

        return null;
    }

    @Override
    public int getDurationInMillis() {

        // The total is the sum of entry durations in SEQUENTIAL mode and the longest entry in
        // LAYERED mode.
        updateRanges();
        return totalDurationMillis;
    }

    @Override
    public Rectangle4d getMarginsRegion() {

        // The graphic's own margins take priority. Failing that, the first entry's graphic
        // supplies them, and the no-argument super version is the last resort when there are no
        // entries or the first has no graphic.
        Rectangle4d margins = super.getMarginsRegion(false);
        if (margins != null) {
            return margins;
        }

        PlayListEntry entry = CollectionUtils.first(entries);
        if (entry == null) {
            return super.getMarginsRegion();
        }

        LocationLayerGraphic graphic = entry.getGraphic();
        if (graphic == null) {
            return super.getMarginsRegion();
        }

        return graphic.getMarginsRegion();
    }

    @Override
    public boolean isEmpty() {

        // Only entries count; a play list with graphics but no entries is empty.
        return entries.isEmpty();
    }

    @Override
    public Icon getIcon() {

        if (entries.size() == 1) {
            PlayListEntry entry = entries.get(0);
            return entry.getStartFraction() == entry.getEndFraction() ? PICTURE_ICON : SINGLETON_ICON;
        } else {
            return ICON;
        }
    }

    @Override
    protected void descendantModified(List<ProjectComponent> modifiedPath) {

        // Any change below this node may alter entry durations, so the ranges are marked stale and
        // rebuilt on the next read.
        updateRangesNeeded = true;
    }

    @Override
    public void preload() {
        if (playbackSampled) {
            // Builds the frames eagerly, replacing any earlier set, so the first published render
            // needs no rendering.
            sampledFrames = getSamples();
        }
    }

    private PlayListGraphic(String id, PlayListEntry firstEntry) {

        super(id);
        if (firstEntry != null) {
            addEntry(firstEntry, false);
        }
    }

    private void addEntry(PlayListEntry entry, boolean notify) {

        entries.add(entry);
        registerChild(entry, false, notify);
    }

    private void addEntry(PlayListEntry entry, int index, boolean notify) {

        // An index at or past the end appends; a negative index reaches List.add and throws
        // IndexOutOfBoundsException.
        if (index >= entries.size()) {
            entries.add(entry);
        } else {
            entries.add(index, entry);
        }
        registerChild(entry, false, notify);
    }

    private void removeEntry(PlayListEntry entry, boolean notify) {

        entries.remove(entry);
        removeChild(entry, notify);
    }

    private void addGraphic(LocationLayerGraphic graphic, boolean notify) {

        graphics.add(graphic);
        registerChild(graphic, notify);
    }

    private void addGraphic(LocationLayerGraphic graphic, int index, boolean notify) {

        // Any index outside 0 to size, negative included, appends instead of throwing.
        if (index >= 0 && index <= graphics.size()) {
            graphics.add(index, graphic);
        } else {
            graphics.add(graphic);
        }
        registerChild(graphic, notify);
    }

    private void removeGraphic(LocationLayerGraphic graphic, boolean notify) {

        graphics.remove(graphic);
        removeChild(graphic, notify);
    }
    //image
    private BufferedImage currentImage;
    /**
     * Null until preload or the first published sampled render fills it.
     */
    private List<BufferedImage> sampledFrames;

    private BufferedImage getImageUnsampled(float elapsedFraction) {

        BufferedImage result = null;
        // Reallocates the buffer only when the output size changed; otherwise the old pixels
        // remain.
        updateRenderBounds();
        result = currentImage;
        Graphics2D g = (Graphics2D) currentImage.getGraphics();
        // The Clear composite wipes the reused buffer to transparent; without it, earlier frames
        // would show through.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, currentImage.getWidth(), currentImage.getHeight());
        g.setComposite(AlphaComposite.SrcOver);

        List<PlayListEntry> entries = getEntries();
        Rectangle4d outputBounds = getOutputBounds();
        for (int i = 0; i < entries.size(); i++) {
            Range<Float> fractionalRange = fractionalRanges.get(i);
            PlayListEntry entry = entries.get(i);
            Rectangle4d entryBounds = entry.getOutputBounds();
            BufferedImage entryImage = null;
            float alpha = 1f;
            // In LAYERED mode, an entry marked hold indefinite keeps being drawn after its range
            // ends.
            boolean holdTillEnd = entry.isHoldIndefinite() && playbackMode == PlaybackMode.LAYERED;
            if (elapsedFraction >= fractionalRange.getMin()
                    && (elapsedFraction <= fractionalRange.getMax() || holdTillEnd)) {
                //this is the entry at this time
                //normalize elapsed fraction to be inside entry range
                float entryFraction = (float) MathUtils.rangeFraction(elapsedFraction,
                        fractionalRange.getMin(),
                        fractionalRange.getMax());
                // A held entry past its range would get a fraction beyond 1; the clamp keeps it at
                // 1 so the entry shows its final state.
                entryFraction = MathUtils.clamp(entryFraction, 0f, 1f);
                entryImage = entry.getImage(entryFraction);
                alpha = entry.getAlpha(entryFraction);
            }

            if (entryImage != null) {
                AffineTransform entryTransform = new AffineTransform();
                if (entryBounds != null) {

                    // Places the entry relative to the play list's top-left output corner; an
                    // entry with null bounds is drawn at the origin.
                    entryTransform.translate(entryBounds.getX() - outputBounds.getX(), entryBounds.getY() - outputBounds.getY());
                }

                // The offset uses the overall elapsed fraction, not entryFraction.
                Point currentOffset = entry.getCurrentOffset(elapsedFraction);
                entryTransform.translate(currentOffset.x, currentOffset.y);
                // The alpha is set anew for each entry, so one entry's transparency does not carry
                // over to the next.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                if (playbackMode == PlaybackMode.SEQUENTIAL) {

                    g.drawImage(entryImage, entryTransform, null);
                    // In SEQUENTIAL mode only the first drawn entry appears, even if another range
                    // also contains the fraction at a shared boundary.
                    break;
                } else {
                    if (g != null) {
                        g.drawImage(entryImage, entryTransform, null);
                    }
                }
            }
        }
        if (g != null) {
            g.dispose();
        }
        return result;
    }
    private final List<Range<Float>> fractionalRanges = new ArrayList<>();
    /**
     * Sum or maximum of entry durations, depending on the mode; reset and rebuilt by updateRanges.
     */
    private int totalDurationMillis = 0;

    /**
     * Ranges are cached and rebuilt only after a descendant or playback mode change sets
     * updateRangesNeeded.
     * fractionalRanges holds one range per entry in list order, and rendering indexes it by entry
     * position.
     */
    private void updateRanges() {

        if (!updateRangesNeeded) {
            return;
        }

        fractionalRanges.clear();
        totalDurationMillis = 0;

        List<Range<Integer>> rangesInMillis = new ArrayList<>();

        //get entry ranges in milliseconds
        for (PlayListEntry entry : getEntries()) {
            // With durations of 1000 and 3000 ms, SEQUENTIAL yields [0,1000] and [1000,4000] with
            // a total of 4000, while LAYERED yields [0,1000] and [0,3000] with a total of 3000.
            int startTimeMillis = playbackMode == PlaybackMode.SEQUENTIAL ? totalDurationMillis : 0;
            int endTimeMillis = startTimeMillis + entry.getDurationMillis();
            rangesInMillis.add(new Range<>(startTimeMillis, endTimeMillis));
            totalDurationMillis = playbackMode == PlaybackMode.SEQUENTIAL ? endTimeMillis : Math.max(totalDurationMillis, endTimeMillis);
        }

        //convert to fractional ranges
        for (Range<Integer> rangeInMillis : rangesInMillis) {
            // The conversion needs the final total, so it runs as a second pass once every entry
            // has been summed.
            float startFraction = (float) MathUtils.rangeFraction(rangeInMillis.getMin(), 0.0, totalDurationMillis);
            float endFraction = (float) MathUtils.rangeFraction(rangeInMillis.getMax(), 0.0, totalDurationMillis);
            fractionalRanges.add(new Range<>(startFraction, endFraction));
        }
        updateRangesNeeded = false;
    }
    /**
     * Starts true so that the first read builds the ranges.
     */
    private boolean updateRangesNeeded = true;

    private void updateRenderBounds() {

        //update image
        Rectangle4d outputBounds = getOutputBounds();
        if (currentImage == null
                || currentImage.getWidth() != outputBounds.getWidth()
                || currentImage.getHeight() != outputBounds.getHeight()) {
            // The double width and height are cast to int, so fractional sizes are truncated.
            currentImage = new BufferedImage((int) outputBounds.getWidth(),
                    (int) outputBounds.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
        }
    }

    private List<BufferedImage> getSamples() {
        List<BufferedImage> result = new ArrayList<>();
        int durationInMillis = getDurationInMillis();
        // The frame count is seconds times samples per second, truncated: 2500 ms at 12 gives 30,
        // so the step is 1/30. A count of 0 makes the step infinite, and only fractions 0 and 1
        // are sampled.
        int sampleFrames = (int) ((durationInMillis / 1000.0) * playbackSamplesPerSecond);
        float sampleStepSize = 1.0f / (float) sampleFrames;
        List<Float> sampleFractions = new ArrayList<>();
        // The float step accumulates from 0 while below 1, then 1.0 is appended so the last frame
        // always shows the end state; rounding can add one extra fraction just under 1.
        for (float f = 0.0f; f < 1.0f; f += sampleStepSize) {
            sampleFractions.add(f);
        }
        sampleFractions.add(1.0f);

        Rectangle4d outputBounds = getOutputBounds();
        for (int i = 0; i < sampleFractions.size(); i++) {

            final float fraction = sampleFractions.get(i);

            // Each frame is copied into its own image because getImageUnsampled returns the shared
            // buffer, which the next iteration would overwrite.
            BufferedImage frameImage = new BufferedImage((int) outputBounds.getWidth(),
                    (int) outputBounds.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            BufferedImage currentImage = getImageUnsampled(fraction);
            Graphics2D g = frameImage.createGraphics();
            g.drawImage(currentImage, 0, 0, null);
            g.dispose();
            result.add(frameImage);
        }

        return result;
    }
}
