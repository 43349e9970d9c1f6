package org.norlenix.voice;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import org.norlenix.core.util.Log;

/**
 * Plays voice posts one after another on the sound output: play() queues a piece of a post's
 * samples (16-bit mono, big-endian), and a thread started by start() plays the pieces in order.
 * A post starts with its first piece and ends when no more of it is queued.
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

    private static class Piece {

        final ShortBuffer pcm;
        final int id, rate;

        Piece(ShortBuffer pcm, int id, int rate) {
            this.pcm = pcm;
            this.id = id;
            this.rate = rate;
        }
    }

    private final LinkedBlockingQueue<Piece> pieces = new LinkedBlockingQueue<>();
    private final Set<Integer> queued = ConcurrentHashMap.newKeySet();
    private volatile int playing = -1;
    private PlayEvent event;
    private Thread worker;
    private SourceDataLine line;

    public void onEvent(PlayEvent event) {
        this.event = event;
    }

    // Starts the thread, again if a listener's failure ended it.
    public synchronized void start() {
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this::run, "Playback");
            worker.setDaemon(true);
            worker.start();
        }
    }

    public synchronized void stop() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        pieces.clear();
        queued.clear();
    }

    // Queues the PCM samples of post id, at sampleRate.
    public void play(ShortBuffer pcm, int id, int sampleRate) {
        pieces.add(new Piece(pcm, id, sampleRate));
    }

    // Puts post id in the queue, unless it is playing.
    public void checkQueue(int id) {
        if (id != playing && queued.add(id)) {
            event.onQueue(id);
        }
    }

    // True while the post plays or has pieces waiting.
    public boolean checkPlaying(int id) {
        return playing == id || pieces.stream().anyMatch(piece -> piece.id == id);
    }

    private void run() {
        try {
            while (true) {
                Piece piece = pieces.take();
                if (piece.id != playing) {
                    if (queued.remove(piece.id)) {
                        event.onQueueRemove(piece.id);
                    }
                    playing = piece.id;
                    event.onStart(piece.id);
                }
                write(piece);
                Piece next = pieces.peek();
                if (next == null || next.id != piece.id) {
                    if (line != null) {
                        line.drain();
                    }
                    playing = -1;
                    event.onEnd(piece.id);
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            if (line != null) {
                line.close();
            }
            line = null;
            playing = -1;
        }
    }

    // Writes the piece a tenth of a second at a time, telling the progress after each.
    private void write(Piece piece) {
        try {
            if (line == null || line.getFormat().getSampleRate() != piece.rate) {
                if (line != null) {
                    line.close();
                }
                AudioFormat format = new AudioFormat(piece.rate, 16, 1, true, true);
                line = AudioSystem.getSourceDataLine(format);
                line.open(format);
                line.start();
            }
        } catch (LineUnavailableException | IllegalArgumentException e) {
            Log.error("Playback: no sound output: %s", e.getMessage());
            line = null;
            return;
        }
        ByteBuffer bytes = ByteBuffer.allocate(piece.pcm.remaining() * 2);
        bytes.asShortBuffer().put(piece.pcm.duplicate());
        int nStep = piece.rate / 10 * 2;
        for (int n = 0; n < bytes.capacity(); n += nStep) {
            int nLen = Math.min(nStep, bytes.capacity() - n);
            line.write(bytes.array(), n, nLen);
            event.onUpdate(piece.id, nLen / 2);
        }
    }
}
