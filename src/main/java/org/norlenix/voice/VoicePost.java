package org.norlenix.voice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import org.norlenix.core.util.TagValues;

/**
 * A voice post: its Opus packets, PCM format and metadata (poster, room, name, origin).
 */
public class VoicePost {

    public int Id;
    public int currentBlockSize;       // packets announced for the block being received
    public int currentBlockArrived;    // packets of that block arrived so far
    public int nPlayedSamples;
    public int nTotalSamples;
    public AudioFormat format;
    public final TagValues metadata = new TagValues();
    public final List<ByteBuffer> packets = new ArrayList<>();   // one Opus packet each

    // Sample rate of the post in Hz.
    public int getBitrate() {
        return (int) format.getSampleRate();
    }

    // PCM samples per packet: 20 ms frames.
    public int getFrameSize() {
        return getBitrate() / 50;
    }

    // Length in seconds.
    public double getDuration() {
        return (double) packets.size() * getFrameSize() / getBitrate();
    }

    // Reads a .ftaudio file; the file format comes with the voice issue, so null (not loaded).
    public static VoicePost load(String strPath) {
        return null;
    }

    // Writes the post to strPath + ".ftaudio"; not written until the voice issue.
    public void save(String strPath) {
    }
}
