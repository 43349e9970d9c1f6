package org.norlenix.voice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import org.norlenix.core.util.Log;
import org.norlenix.core.util.TagValues;

/**
 * A voice post: its Opus packets, PCM format and metadata (poster, room, name, origin). Its file
 * (.ftaudio) holds the sample rate, the metadata (TagValues text), the number of packets, then
 * each packet's length and bytes.
 */
public class VoicePost {

    public int Id;
    public int currentBlockSize;       // packets announced for the block being received
    public int currentBlockArrived;    // packets of that block arrived so far
    public int nPlayedSamples;
    public int nTotalSamples;
    public AudioFormat format;
    public final TagValues metadata = new TagValues();
    // one Opus packet each; added to while the post arrives and read to play or save it
    public final List<ByteBuffer> packets = new CopyOnWriteArrayList<>();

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

    // Reads a .ftaudio file; null when it cannot.
    public static VoicePost load(String strPath) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(strPath)))) {
            VoicePost vp = new VoicePost();
            vp.format = new AudioFormat(in.readInt(), 16, 1, true, true);
            vp.metadata.append(in.readUTF());
            for (int n = in.readInt(); n > 0; n--) {
                byte[] packet = new byte[in.readShort()];
                in.readFully(packet);
                vp.packets.add(ByteBuffer.wrap(packet));
            }
            return vp;
        } catch (IOException e) {
            Log.error("VoicePost: cannot read %s: %s", strPath, e.getMessage());
            return null;
        }
    }

    // Writes the post to strPath + ".ftaudio".
    public void save(String strPath) {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(strPath + ".ftaudio")))) {
            out.writeInt(getBitrate());
            out.writeUTF(metadata.toString());
            List<ByteBuffer> all = List.copyOf(packets);
            out.writeInt(all.size());
            for (ByteBuffer packet : all) {
                out.writeShort(packet.remaining());
                out.write(packet.array(), packet.arrayOffset() + packet.position(), packet.remaining());
            }
        } catch (IOException e) {
            Log.error("VoicePost: cannot write %s: %s", strPath, e.getMessage());
        }
    }
}
