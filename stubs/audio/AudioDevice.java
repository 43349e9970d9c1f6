/*
 * STAND-IN for the microphone and the speaker, which this machine does not have: a sound device
 * for javax.sound.sampled. The build puts stubs/audio on the class path of runs and tests, where
 * AudioSystem finds this mixer through META-INF/services (before the system's own devices).
 *   input line (the microphone): plays the sound file named by the setting garnono.mic, over
 *     and over, in the line's format, at the pace of a real microphone;
 *   output line (the speaker): takes what it is given at the pace of a real speaker and writes
 *     all of it since the line opened to the WAV file named by garnono.speaker each time it is
 *     drained or closed.
 * The lines are proxies of the interfaces that answer the members the program calls (by name,
 * from the classes below) and give nothing for the others.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class AudioDevice extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Garnono stand-in", "stubs", "microphone and speaker files", "1") {
    };

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) throw new IllegalArgumentException("not this device: " + info);
        return proxy(Mixer.class, new Device());
    }

    /** An object of the interface whose calls go to the members of the same name of the target. */
    static <T> T proxy(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(AudioDevice.class.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            Method own;
            try {
                own = target.getClass().getMethod(m.getName(), m.getParameterTypes());
            } catch (NoSuchMethodException e) {
                Class<?> r = m.getReturnType();
                return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : r == float.class ? 0f : null;
            }
            try {
                return own.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    static long now() {
        return System.nanoTime();
    }

    /** The mixer: one input and one output line of any format, as many of each as asked for. */
    public static class Device {

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == TargetDataLine.class || info.getLineClass() == SourceDataLine.class;
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (info.getLineClass() == TargetDataLine.class) return proxy(TargetDataLine.class, new Microphone());
            if (info.getLineClass() == SourceDataLine.class) return proxy(SourceDataLine.class, new Speaker());
            throw new LineUnavailableException("no such line: " + info);
        }
    }

    /** What a line does alike in both directions: its format and whether it runs. */
    public static class Stream {

        AudioFormat format;
        volatile boolean running;

        public void open(AudioFormat f) throws LineUnavailableException {
            format = f;
        }

        public synchronized void start() {
            running = true;
        }

        public synchronized void stop() {
            running = false;
            notifyAll();
        }

        public void close() {
            stop();
        }

        public AudioFormat getFormat() {
            return format;
        }

        // waits up to the time, or until stop()
        synchronized void pause(long ms) {
            try {
                wait(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                running = false;
            }
        }
    }

    /** The input line: the sound file, looped, as recorded since start(). */
    public static class Microphone extends Stream {

        private byte[] sound;
        private long startedAt, stoppedAt, delivered;     // delivered: bytes read since start()
        private int pos;

        @Override
        public void open(AudioFormat f) throws LineUnavailableException {
            String file = System.getProperty("garnono.mic", "home/sounds/fun/tada.wav");
            try (AudioInputStream in = AudioSystem.getAudioInputStream(f, AudioSystem.getAudioInputStream(new File(file)))) {
                sound = in.readAllBytes();
            } catch (IOException | IllegalArgumentException | javax.sound.sampled.UnsupportedAudioFileException e) {
                throw new LineUnavailableException("garnono.mic " + file + ": " + e.getMessage());
            }
            super.open(f);
        }

        @Override
        public synchronized void start() {
            startedAt = now();
            delivered = 0;
            super.start();
        }

        @Override
        public synchronized void stop() {
            if (running) stoppedAt = now();
            super.stop();
        }

        // bytes recorded since start() and not read yet
        public synchronized int available() {
            long nanos = (running ? now() : stoppedAt) - startedAt;
            return (int) ((long) (nanos / 1e9 * format.getFrameRate()) * format.getFrameSize() - delivered);
        }

        // waits for len bytes while running; once stopped gives what was recorded until then
        public int read(byte[] b, int off, int len) {
            while (running && available() < len) pause(20);
            int n = Math.min(len, Math.max(0, available()));
            n -= n % format.getFrameSize();
            for (int i = 0; i < n; i++) {
                b[off + i] = sound[pos];
                pos = (pos + 1) % sound.length;
            }
            delivered += n;
            return n;
        }
    }

    /** The output line: what it is given, kept for the file. */
    public static class Speaker extends Stream {

        private final ByteArrayOutputStream given = new ByteArrayOutputStream();
        private long endsAt;    // when what was given so far has been played

        @Override
        public void open(AudioFormat f) throws LineUnavailableException {
            super.open(f);
            given.reset();
        }

        // as a speaker with a buffer of a fifth of a second takes it
        public int write(byte[] b, int off, int len) {
            given.write(b, off, len);
            endsAt = Math.max(endsAt, now()) + (long) (len * 1e9 / format.getFrameSize() / format.getFrameRate());
            while (running && endsAt - now() > 200_000_000L) pause(20);
            return len;
        }

        public void drain() {
            while (running && endsAt > now()) pause(20);
            save();
        }

        @Override
        public void close() {
            save();
            super.close();
        }

        private void save() {
            byte[] data = given.toByteArray();
            File file = new File(System.getProperty("garnono.speaker", "speaker.wav"));
            try (AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize())) {
                AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
            } catch (IOException e) {
                System.err.println("AudioDevice: cannot write " + file + ": " + e.getMessage());
            }
        }
    }
}
