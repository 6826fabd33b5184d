/*
 * Plain JUnit tests of WavCodec.encode: 30 seconds at 48 kHz become a 24 kHz mono 16-bit PCM WAV
 * with a 44-byte header, while a 44.1 kHz rate or a 29- or 33-second length throws an IOException
 * with a non-empty message.
 */
package com.cysator.tinghua;

import static org.junit.Assert.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class WavCodecTest {
    @Test
    public void thirtySecondsAt48kHzBecomeA24kHzMonoWave() throws IOException {
        byte[] wav = WavCodec.encode(new short[48_000 * 30], 48_000);
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(1, header.getShort(22));
        assertEquals(24_000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(wav.length - 44, header.getInt(40));
        // Halving the rate keeps 24,000 × 30 samples at 2 bytes each: 1,440,000 data bytes.
        assertEquals(24_000 * 30 * 2, wav.length - 44);
    }

    @Test
    public void wrongRateOrLengthIsRefusedWithAMessage() {
        for (short[] samples : new short[][]{new short[44_100 * 30], new short[48_000 * 29], new short[48_000 * 33]}) {
            // Only the 44.1 kHz array is passed at its own rate; the short and long arrays are
            // passed at 48 kHz.
            int rate = samples.length == 44_100 * 30 ? 44_100 : 48_000;
            try {
                WavCodec.encode(samples, rate);
                fail("accepted " + samples.length + " samples at " + rate);
            } catch (IOException refused) {
                assertFalse(refused.getMessage().isEmpty());
            }
        }
    }
}
