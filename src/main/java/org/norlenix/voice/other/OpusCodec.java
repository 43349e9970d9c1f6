package org.norlenix.voice.other;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Opus encoder and decoder of voice posts. The codec comes with the voice issue: until then
 * nothing is encoded or decoded.
 */
public class OpusCodec {

    private int encoderRate;
    private int decoderRate;

    public void setEncoderSampleRate(int nRate) {
        encoderRate = nRate;
    }

    public void setDecoderSampleRate(int nRate) {
        decoderRate = nRate;
    }

    // One Opus packet per frame of the samples; none yet.
    public List<ByteBuffer> encode(ShortBuffer samples) {
        return new ArrayList<>();
    }

    // PCM samples of the packets, in order, without consuming them; none yet.
    public ShortBuffer decode(List<ByteBuffer> packets) {
        return ShortBuffer.allocate(0);
    }
}
