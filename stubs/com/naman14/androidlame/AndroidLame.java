// Stand-in for the native LAME wrapper's AndroidLame (com.naman14:androidlame): hands on to jump3r, the pure-Java LAME port.
package com.naman14.androidlame;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import de.sciss.jump3r.lowlevel.LameEncoder;

/*
 * Encodes 16-bit PCM to MP3 frames with jump3r's LameEncoder, set up from the builder: input rate,
 * output rate, bitrate and channel count, at the wrapper's default quality 5. LameEncoder takes
 * little-endian PCM bytes, so encode packs the left samples (and, for two channels, the right ones
 * interleaved) before handing them on.
 */
public class AndroidLame {
    private final LameEncoder encoder;
    private final int channels;

    public AndroidLame(LameBuilder builder) {
        channels = builder.outChannel;
        Map<String, Object> properties = new HashMap<>();
        properties.put(LameEncoder.P_BITRATE, builder.outBitrate);
        properties.put(LameEncoder.P_QUALITY, LameEncoder.QUALITY_MIDDLE);
        AudioFormat source = new AudioFormat(builder.inSampleRate, 16, channels, true, false);
        AudioFormat target = new AudioFormat(LameEncoder.MPEG1L3, builder.outSampleRate,
                AudioSystem.NOT_SPECIFIED, channels, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, false, properties);
        encoder = new LameEncoder(source, target);
    }

    /**
     * Encodes the first samples of each channel into mp3buf and returns the number of bytes
     * written there (LAME may hold samples back until a frame is full).
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int pos = 0;
        for (int i = 0; i < samples; i++) {
            pcm[pos++] = (byte) left[i];
            pcm[pos++] = (byte) (left[i] >> 8);
            if (channels == 2) {
                pcm[pos++] = (byte) right[i];
                pcm[pos++] = (byte) (right[i] >> 8);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    /**
     * Writes the frames still held by the encoder into mp3buf and returns their byte count.
     */
    public int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public void close() {
        encoder.close();
    }
}
