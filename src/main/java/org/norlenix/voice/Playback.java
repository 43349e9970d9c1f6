package org.norlenix.voice;

import java.nio.ShortBuffer;

/**
 * Plays voice posts one after another. Sound output comes with the voice issue: until then
 * nothing is queued or played.
 */
public class Playback {

    /** Progress of the posts; called on the playback thread. */
    public interface PlayEvent {

        void onStart(int id);

        void onEnd(int id);

        void onQueue(int id);

        void onQueueRemove(int id);

        // addedSamples: samples played since the last update.
        void onUpdate(int id, int addedSamples);
    }

    private PlayEvent event;

    public void onEvent(PlayEvent event) {
        this.event = event;
    }

    public void start() {
    }

    public void stop() {
    }

    // Queues the PCM samples of post id, at sampleRate.
    public void play(ShortBuffer pcm, int id, int sampleRate) {
    }

    // Puts post id in the queue.
    public void checkQueue(int id) {
    }

    public boolean checkPlaying(int id) {
        return false;
    }
}
