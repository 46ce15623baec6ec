/*
 * Streams 16-bit audio through a hold-back buffer, finding 20-word marker blocks that pass a
 * header and CRC-16 check and overwriting them with a linear ramp. Each apply call appends the new
 * samples to pending and writes all but the last 20 held words back into the caller's array. The
 * held words carry over, so a marker split across two calls is still matched; previous and
 * skipInspection also persist between calls.
 */
package com.example.batsrus;

public final class SweepMarkerFilter {
    private static final int WORDS = 20;
    private final short[] pending;
    private short previous;
    private int held;
    private int skipInspection;

    public SweepMarkerFilter(int maximumInputWords) {
        pending = new short[maximumInputWords + WORDS];
    }

    public int apply(short[] samples, int samplesRead) {
        if (samplesRead < 0 || samplesRead > samples.length || held + samplesRead > pending.length) {
            throw new IllegalArgumentException("count");
        }
        System.arraycopy(samples, 0, pending, held, samplesRead);
        int available = held + samplesRead;
        // The last 20 words wait for the next call, because testing a marker needs its CRC at
        // offset 19 and the ramp's end sample at offset 20.
        int emittable = Math.max(0, available - WORDS);
        for (int start = 0; start < emittable; start++) {
            if (skipInspection == 0 && validHeader(start)) {
                // Replace the marker with a linear ramp from the last emitted sample to the sample after it.
                final int end = pending[start + WORDS];
                int prior = previous;
                for (int i = 0; i < WORDS; i++) {
                    // For example, with previous 0 and end 210, the ramp writes 10, 20, …, 200.
                    pending[start + i] = (short) (prior + (end - prior) * (i + 1) / (WORDS + 1));
                }
                // Stops the ramped words from being tested as a new header.
                skipInspection = WORDS;
            }
            if (skipInspection > 0) {
                skipInspection--;
            }
            previous = pending[start];
            samples[start] = previous;
        }
        held = available - emittable;
        System.arraycopy(pending, emittable, pending, 0, held);
        return emittable;
    }

    private int word(int index) {
        return pending[index] & 0xffff;
    }

    private boolean validHeader(int start) {
        // Checks the marker's magic words, fixed fields, flag bit and CRC-16 over its first 19 words.
        if (word(start) != 0x5047 || word(start + 1) != 0x5357 || word(start + 2) != 1
                || word(start + 3) != WORDS || word(start + 10) == 0
                || word(start + 11) != 240 || (word(start + 18) & 1) == 0) {
            return false;
        }
        int crc = 0xffff;
        // The 38 bytes are the first 19 words, low byte first, fed through polynomial 0x1021 from
        // 0xffff.
        for (int i = 0; i < 38; i++) {
            int value = word(i / 2 + start);
            crc ^= ((value >>> ((i & 1) * 8)) & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xffff;
            }
        }
        return crc == word(start + 19);
    }
}
