package org.norlenix.voice;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import org.norlenix.core.util.Log;

/**
 * Microphone capture: start() opens the sound input in the format set and records in a thread
 * of its own, which gives the listener each second of samples; stop() has it give the rest as the
 * last chunk and, called from another thread, returns once that is done. Without a sound input,
 * stop() gives an empty last chunk.
 */
public class Capture {

    /** Receiver of captured samples; last marks the final chunk after stop(). */
    public interface DataListener {

        void onData(ShortBuffer samples, boolean last);
    }

    private AudioFormat format;
    private volatile DataListener onData;
    private volatile TargetDataLine line;
    private Thread recorder;
    private volatile boolean running;

    public void setFormat(AudioFormat format) {
        this.format = format;
    }

    public void setOnData(DataListener onData) {
        this.onData = onData;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        try {
            TargetDataLine input = AudioSystem.getTargetDataLine(format);
            input.open(format);
            input.start();
            line = input;
            recorder = new Thread(() -> record(input), "Capture");
            recorder.setDaemon(true);
            recorder.start();
        } catch (LineUnavailableException | IllegalArgumentException e) {
            Log.error("Capture: no sound input: %s", e.getMessage());
            line = null;
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (line != null) {
            line.stop();    // the read under way returns what it has
            if (Thread.currentThread() != recorder) {
                try {
                    recorder.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            onData.onData(ShortBuffer.allocate(0), true);
        }
    }

    private void record(TargetDataLine input) {
        boolean last;
        do {
            byte[] data = new byte[(int) format.getFrameRate() * format.getFrameSize()];
            int n = input.read(data, 0, data.length);
            last = !running;
            onData.onData(ByteBuffer.wrap(data, 0, n).asShortBuffer(), last);
        } while (!last);
        input.close();
    }
}
