/*
 * Plays one stream of clips in turn, driven by the simulation clock: playClip queues a
 * ClipTransition from the clip that will be current at the queue's end to the requested clip, and
 * each tick update advances only the transition at the head. A transition records its start on its
 * first tick, waits its start delay, raises the new clip's fade level while lowering the old one's
 * over its crossfade time, then stops the old clip. Once the head reports finished, the next tick
 * makes its target current and removes it, so transitions run strictly one after another. stop
 * cancels and clears the queue and current clip, and start only re-enables ticking.
 */
package com.dramero.patchwork.app.scenecomposer.sound;

import com.dramero.patchwork.app.scenecomposer.model.sound.SoundClip;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequence;
import com.dramero.patchwork.app.scenecomposer.model.sound.SoundSequenceEntry;
import com.dramero.patchwork.app.scenecomposer.viewer.SimulationClock;
import com.dramero.patchwork.app.scenecomposer.viewer.SimulationClockListener;
import com.dramero.patchwork.util.CompareUtilities;
import com.dramero.patchwork.util.MathUtils;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.Logger;

public class SoundPlayer {
    /**
     * Set true by the constructor; while false, update ignores ticks.
     */
    private boolean isRunning;
    /**
     * The clip the last completed transition faded in; null before any completes, after stop, or
     * after a transition to a null clip.
     */
    private SoundClip currentClip;

    /**
     * The head is the transition being run; each new one is added at the tail with the previous
     * tail's target as its from-clip.
     */
    private final Deque<ClipTransition> scheduledTransitions = new ArrayDeque<>();

    public SoundPlayer(SimulationClock clock) {
        clock.addListener(new SimulationClockListener() {
            @Override
            public void tick(int elapsedTicks, long elapsedMillis) {
                update(elapsedMillis);
            }
        });
        isRunning = true;
    }

    /**
     * Plays the clip directly, outside the queue and the crossfade logic.
     */
    public void playClip(AudioClip clip) {
        clip.play();
    }

    /**
     * Each entry's layer is ignored here; jumpQueue applies to the first entry only, so the rest
     * queue behind it.
     */
    public void playSequence(SoundSequence sequence, boolean jumpQueue) {
        boolean fistClip = true;
        for (SoundSequenceEntry entry : sequence.getEntries()) {
            playClip(entry.getSoundClip(), entry.getStartDelayMillis(), entry.getTransitionMillis(),
                entry.isLoop(), fistClip && jumpQueue);
            fistClip = false;
        }
    }
    
    /**
     * jumpQueue discards queued transitions from the tail, but stops at one that is mid-crossfade
     * or already finished, so an audible fade or its playing clip is never lost. Asking for the clip that would already be playing at
     * the end of the queue does nothing.
     */
    public void playClip(SoundClip clip, int startDelayMillis, int transitionMillis, boolean loop, boolean jumpQueue) {
        if (jumpQueue) {
            while (!scheduledTransitions.isEmpty() && !scheduledTransitions.peekLast().isCrossFadeInProgress()
                    && !scheduledTransitions.peekLast().isFinished()) {
                ClipTransition discarded = scheduledTransitions.removeLast();

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Discarding transition to: " + discarded.getToClip());
                }
            }
        }

        // Chains from the clip the last queued transition fades in, or from the current clip when
        // the queue is empty, so consecutive requests form a chain of fades.
        SoundClip fromClip = scheduledTransitions.isEmpty() ? currentClip : scheduledTransitions.peekLast().getToClip();
        
        if (CompareUtilities.equals(fromClip, clip)) {
            return;
        }
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Scheduling clip: " + clip);
        }
        scheduledTransitions.addLast(
                new ClipTransition(fromClip, clip, startDelayMillis, transitionMillis, loop));
    }
    
    public void stop() {
        if (!isRunning) {
            return;
        }

        if (!scheduledTransitions.isEmpty()) {
            // Only the head is ever updated, so only it can have started its target clip; the rest
            // are discarded unstarted.
            scheduledTransitions.pop().cancel();
        }

        scheduledTransitions.clear();
        if (currentClip != null) {
            currentClip.stop();
            currentClip = null;
        }

        isRunning = false;
    }

    public void start() {
        isRunning = true;
    }

    public boolean isRunning() {
        return isRunning;
    }

    private void update(long elapsedMillis) {
        if (!isRunning) {
            return;
        }

        // Exactly one transition advances per tick, however many are queued.
        if (!scheduledTransitions.isEmpty()) {
            ClipTransition nextTransition = scheduledTransitions.peek();
            // Completion and removal take separate ticks: the tick that completes the fade leaves
            // the head in place, and the following one makes its clip current.
            if (nextTransition.isFinished()) {
                currentClip = nextTransition.toClip;
                scheduledTransitions.pop();
            } else {
                nextTransition.update(elapsedMillis);
            }
        }
    }

    /**
     * One step from one clip to another; either clip may be null, meaning silence on that side.
     */
    private static class ClipTransition {

        private final SoundClip fromClip;
        private final SoundClip toClip;
        private final int crossFadeMillis;
        private final int startDelayMillis;
        private final boolean loop;

        ClipTransition(SoundClip fromClip, SoundClip toClip, int startDelayMillis, int durationInMillis, boolean loop) {
            this.fromClip = fromClip;
            this.toClip = toClip;
            this.startDelayMillis = startDelayMillis;
            this.crossFadeMillis = durationInMillis;
            this.loop = loop;
        }

        SoundClip getToClip() {
            return toClip;
        }

        boolean isInProgress() {
            return transitionInProgress;
        }

        boolean isCrossFadeInProgress() {
            return crossFadeInProgress;
        }

        /**
         * A transition that has never had a tick is not finished.
         */
        boolean isFinished() {
            return startTime >= 0L && !transitionInProgress;
        }

        /**
         * Stops the target clip only once it has been started, which happens when the crossfade
         * begins or the transition completes.
         */
        void cancel() {
            if ((crossFadeInProgress || isFinished()) && toClip != null) {
                toClip.stop();
            }
        }

        void update(long elapsedMillis) {
            // The first tick only records the start time, so the delay counts from that tick and
            // no fade is applied on it.
            if (startTime < 0L) {
                start(elapsedMillis);
                return;
            }

            if (!isInProgress()) {
                return;
            }

            float crossFadeFraction = getCrossFadeFraction(elapsedMillis);

            // Below 0 the start delay has not yet run out.
            if (crossFadeFraction < 0.0f) {
                return;
            } else if (crossFadeFraction < 1.0f) {
                if (fromClip != null) {
                    fromClip.setFadeLevel(1.0f - getCrossFadeFraction(elapsedMillis));
                }
                if (toClip != null) {
                    toClip.setFadeLevel(getCrossFadeFraction(elapsedMillis));
                }
                // On the first crossfade tick the target clip starts playing, with startClip
                // setting its fade level to 0.
                if (!crossFadeInProgress) {
                    startClip(0.0f);
                    crossFadeInProgress = true;
                }
            } else {
                if (fromClip != null) {
                    fromClip.setFadeLevel(0.0f);
                    fromClip.stop();
                }
                if (toClip != null) {
                    toClip.setFadeLevel(1.0f);
                }

                transitionInProgress = false;
                // If no tick fell inside the crossfade, for example with a zero crossfade time,
                // the target clip is started here at full level.
                if (!crossFadeInProgress) {
                    startClip(1.0f);
                }
                crossFadeInProgress = false;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Completed transition to: " + toClip);
                }
            }
        }

        /**
         * Example: started at 1000 with a 200 ms delay and a 500 ms crossfade, the fade window
         * runs from 1200 to 1700; with a zero crossfade the result is -1 before 1200 and 1 from
         * then on.
         */
        private float getCrossFadeFraction(long elapsedMillis) {
            if (startTime < 0L) {
                return 0.0f;
            }

            long crossFadeStartTime = startTime + startDelayMillis;

            if (crossFadeMillis == 0) {
                return (elapsedMillis < crossFadeStartTime) ? -1.0f : 1.0f;
            }

            long crossFadeEndTime = crossFadeStartTime + crossFadeMillis;
            return (float) MathUtils.rangeFraction(elapsedMillis, crossFadeStartTime, crossFadeEndTime);
        }

        private void startClip(float initialFade) {
            if (toClip != null) {
                toClip.setFadeLevel(initialFade);
                toClip.play(loop);
            }
        }

        private void start(long elapsedMillis) {
            startTime = elapsedMillis;
            transitionInProgress = true;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Beginning transition to: " + toClip);
            }
        }

        /**
         * -1 marks a transition whose first tick has not come yet.
         */
        private long startTime = -1L;
        /**
         * True from the first tick until the fade completes.
         */
        private boolean transitionInProgress;
        /**
         * True only from the tick that starts the target clip during a fade until that fade
         * completes.
         */
        private boolean crossFadeInProgress;
    }
    
    private static final Logger LOGGER = Logger.getLogger(SoundPlayer.class);
}
