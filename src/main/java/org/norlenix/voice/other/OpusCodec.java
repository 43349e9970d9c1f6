package org.norlenix.voice.other;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Opus encoder and decoder of voice posts (mono 16-bit samples), over the Concentus codec. The
 * encoder makes one packet per 20 ms frame; the decoder keeps its state from packet to packet.
 * Callers on several threads share one codec.
 */
public class OpusCodec {

    private static final int MAX_PACKET = 1275;

    private int encoderRate, decoderRate;
    private OpusEncoder encoder;
    private OpusDecoder decoder;

    public synchronized void setEncoderSampleRate(int nRate) {
        encoderRate = nRate;
    }

    public synchronized void setDecoderSampleRate(int nRate) {
        decoderRate = nRate;
    }

    // One Opus packet per frame of the samples; the last frame is filled up with silence.
    public synchronized List<ByteBuffer> encode(ShortBuffer samples) {
        int nFrame = encoderRate / 50;
        short[] pcm = new short[(samples.remaining() + nFrame - 1) / nFrame * nFrame];
        samples.get(pcm, 0, samples.remaining());
        List<ByteBuffer> packets = new ArrayList<>();
        try {
            if (encoder == null || encoder.getSampleRate() != encoderRate) {
                encoder = new OpusEncoder(encoderRate, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            }
            for (int n = 0; n < pcm.length; n += nFrame) {
                byte[] packet = new byte[MAX_PACKET];
                int nLen = encoder.encode(pcm, n, nFrame, packet, 0, packet.length);
                packets.add(ByteBuffer.wrap(packet, 0, nLen).slice());
            }
        } catch (OpusException e) {
            throw new IllegalArgumentException("Opus encoder: " + e.getMessage(), e);
        }
        return packets;
    }

    // PCM samples of the packets, in order; the packets are not consumed.
    public synchronized ShortBuffer decode(List<ByteBuffer> packets) {
        int nMaxFrame = decoderRate * 120 / 1000;    // the longest Opus frame
        short[] pcm = new short[packets.size() * nMaxFrame];
        int nTotal = 0;
        try {
            if (decoder == null || decoder.getSampleRate() != decoderRate) {
                decoder = new OpusDecoder(decoderRate, 1);
            }
            for (ByteBuffer packet : packets) {
                byte[] data = new byte[packet.remaining()];
                packet.duplicate().get(data);
                nTotal += decoder.decode(data, 0, data.length, pcm, nTotal, nMaxFrame, false);
            }
        } catch (OpusException e) {
            throw new IllegalArgumentException("Opus decoder: " + e.getMessage(), e);
        }
        return ShortBuffer.wrap(pcm, 0, nTotal);
    }
}
