/*
 * Turns a recorded PCM buffer of 30 to 32 seconds at 24 or 48 kHz into a WAV byte array of exactly
 * 30 seconds of 16-bit mono at 24 kHz.
 */
package com.cysator.tinghua;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class WavCodec {
    static byte[] encode(short[] original, int rate) throws IOException {
        if (rate != 24000 && rate != 48000) throw new IOException("录音采样率不受支持，请重新录制。");
        if (original == null || original.length < rate * 30) {
            throw new IOException("录音不足30秒，请重新录制。");
        }
        // Reject input longer than 32 seconds at the given rate.
        if (original.length > rate * 32) throw new IOException("录音超过32秒，请重新录制。");
        // 720,000 samples is 30 seconds at 24 kHz; any input beyond that is dropped.
        int outLength = 720_000;
        ByteBuffer out = ByteBuffer.allocate(44 + outLength * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        // 44-byte little-endian RIFF header: PCM format 1, one channel, 24,000 Hz, 48,000 bytes
        // per second, 2-byte blocks, 16 bits per sample.
        out.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(36 + outLength * 2)
                .put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '})
                .putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(24000).putInt(48000).putShort((short) 2).putShort((short) 16)
                .put(new byte[]{'d', 'a', 't', 'a'}).putInt(outLength * 2);
        // Linear resampling to 24 kHz.
        for (int i = 0; i < outLength; i++) {
            // At 48 kHz source is 2i, so fraction is always 0 and every second sample is taken;
            // right is clamped, although the 30-second minimum already keeps it in range.
            double source = i * (double) rate / 24000.0;
            int left = (int) source;
            int right = Math.min(left + 1, original.length - 1);
            double fraction = source - left;
            out.putShort((short) Math.round(original[left] * (1.0 - fraction)
                    + original[right] * fraction));
        }
        return out.array();
    }
}
