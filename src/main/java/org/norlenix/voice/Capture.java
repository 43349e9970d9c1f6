package org.norlenix.voice;

import java.nio.ShortBuffer;
import javax.sound.sampled.AudioFormat;

/**
 * Microphone capture. Recording comes with the voice issue: until then start() opens nothing
 * and no data is delivered.
 */
public class Capture {

    /** Receiver of captured samples; last marks the final chunk after stop(). */
    public interface DataListener {

        void onData(ShortBuffer samples, boolean last);
    }

    private AudioFormat format;
    private DataListener onData;

    public void setFormat(AudioFormat format) {
        this.format = format;
    }

    public void setOnData(DataListener onData) {
        this.onData = onData;
    }

    public void start() {
    }

    public void stop() {
    }
}
