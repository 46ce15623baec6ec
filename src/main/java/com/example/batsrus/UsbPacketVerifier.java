/*
 * Checks a stream of 16-bit samples for framing and sequence errors and keeps running counters.
 * Callers push samples through add, which copies them into a fixed ring buffer and runs process.
 * process either scans one sample at a time for a valid header or, once locked, takes one packet
 * at a time. Each packet's sequence tag is checked against the expected serial, and header packets
 * also go through marker for spacing and frequency checks. snapshot copies all counters under the
 * same lock that add holds.
 */
package com.example.batsrus;

/**
 * Verifier for the USB packet stream.
 *
 * It operates on unconsumed audio samples, locks onto the two-word header
 * marker, and validates the marker's frequency schedule plus every packet's
 * sequence tag carried in the low-order bits of its samples. Missing,
 * duplicated, or desynchronized tags are counted and reported in snapshots.
 */
public final class UsbPacketVerifier {
    private static final int WORDS = 20;
    private static final int CAPACITY = 1 << 13;
    private static final long MASK = 0xFFFF_FFFFL;

    public static final class Snapshot {
        public final long receivedSamples;
        public final long packets;
        public final long markers;
        public final long missingPackets;
        public final long duplicatePackets;
        public final long invalidTags;
        public final long zeroFilledPackets;
        public final long crcErrors;
        public final long syncLosses;
        public final long spacingErrors;
        public final long frequencyErrors;
        public final long sessionChanges;
        public final long sourceIncomplete;
        public final long sourceQueueFailures;
        public final int frequenciesSeen;
        public final int packetsPerBlock;
        public final int frequencyHz;
        public final boolean locked;

        private Snapshot(long receivedSamples, long packets, long markers,
                long missingPackets, long duplicatePackets, long invalidTags,
                long zeroFilledPackets, long crcErrors, long syncLosses, long spacingErrors,
                long frequencyErrors, long sessionChanges,
                long sourceIncomplete, long sourceQueueFailures,
                int frequenciesSeen, int packetsPerBlock,
                int frequencyHz, boolean locked) {
            this.receivedSamples = receivedSamples;
            this.packets = packets;
            this.markers = markers;
            this.missingPackets = missingPackets;
            this.duplicatePackets = duplicatePackets;
            this.invalidTags = invalidTags;
            this.zeroFilledPackets = zeroFilledPackets;
            this.crcErrors = crcErrors;
            this.syncLosses = syncLosses;
            this.spacingErrors = spacingErrors;
            this.frequencyErrors = frequencyErrors;
            this.sessionChanges = sessionChanges;
            this.sourceIncomplete = sourceIncomplete;
            this.sourceQueueFailures = sourceQueueFailures;
            this.frequenciesSeen = frequenciesSeen;
            this.packetsPerBlock = packetsPerBlock;
            this.frequencyHz = frequencyHz;
            this.locked = locked;
        }

        /**
         * The zero-filled count is left out of the sum, but each zero-filled packet also adds to
         * invalidTags, so it still makes this true.
         */
        public boolean hasErrors() {
            return missingPackets + duplicatePackets + invalidTags + crcErrors + syncLosses
                    + spacingErrors + frequencyErrors + sessionChanges
                    + sourceIncomplete + sourceQueueFailures != 0;
        }

        /** True once every one of the 21 scheduled frequencies has been seen in a locked stream. */
        public boolean hasFullSweep() {
            // Beyond seeing all 21 frequency bits, this also needs at least 22 markers and at
            // least 21 blocks' worth of packets, counted with the current packetsPerBlock.
            return locked && markers >= 22
                    && frequenciesSeen == 21
                    && packets >= (long) packetsPerBlock * 21;
        }
    }

    private final int expectedPacketSamples;
    private final short[] ring = new short[CAPACITY];
    /**
     * head is the ring index of the oldest unconsumed sample and size is the number held. position
     * counts every sample ever consumed, so it works as an absolute stream offset for marker
     * spacing.
     */
    private int head;
    private int size;
    private long position;
    private boolean locked;
    /**
     * The serial the next packet tag should carry, kept modulo 2^32.
     */
    private long expectedSerial;
    private long session;
    private long lastMarkerPacket;
    private long lastMarkerPosition;
    private long lastBlock;
    private int packetSamples;
    private int packetsPerBlock;
    private int lastFrequencyIndex = -1;
    private long packets;
    private long markers;
    private long missingPackets;
    private long duplicatePackets;
    private long invalidTags;
    private long zeroFilledPackets;
    private long crcErrors;
    private long syncLosses;
    private long spacingErrors;
    private long frequencyErrors;
    private long sessionChanges;
    private long sourceIncomplete;
    private long sourceQueueFailures;
    private long receivedSamples;
    private int frequencyMask;
    private int frequencyHz;
    /**
     * Set when lock is gained so the marker at the head re-seeds expectedSerial. Without it,
     * packets after a resync would be compared with a stale serial.
     */
    private boolean resetSerialAtMarker;

    public UsbPacketVerifier(int expectedPacketSamples) {
        this.expectedPacketSamples = expectedPacketSamples;
    }

    public synchronized void add(short[] input, int count) {
        if (count < 0 || count > input.length) throw new IllegalArgumentException("count");
        receivedSamples += count;
        int offset = 0;
        while (offset < count) {
            // Processing before each copy frees space, so input larger than the free space is
            // taken in pieces.
            process();
            int tail = (head + size) % CAPACITY;
            // The chunk is capped by free space and by the contiguous run up to the array end, so
            // one arraycopy never wraps. For example, head 8000 and size 100 give tail 8100, so at
            // most 92 samples are copied before the next pass starts at index 0.
            int chunk = Math.min(count - offset, Math.min(CAPACITY - size, CAPACITY - tail));
            // Reached only when process could not consume anything, for example when a header's
            // packet size is larger than CAPACITY.
            if (chunk == 0) throw new IllegalStateException("verifier buffer full");
            System.arraycopy(input, offset, ring, tail, chunk);
            size += chunk;
            offset += chunk;
        }
        process();
    }

    /**
     * Masking makes each sample an unsigned value from 0 to 65535.
     */
    private int word(int index) { return ring[(head + index) % CAPACITY] & 0xFFFF; }
    /**
     * The lower word comes first. Words 0x0000 then 0x0001 give 65536.
     */
    private long uint32(int index) { return ((((long) word(index + 1)) << 16) | word(index)) & MASK; }
    private void consume(int samples) { head = (head + samples) % CAPACITY; size -= samples; position += samples; }

    private boolean magic() {
        return word(0) == 0x5047
                && word(1) == 0x5357;
    }

    /** CRC-16/CCITT over the first 38 header bytes, compared with header word 19. */
    private boolean crcValid() {
        int crc = 0xFFFF;
        for (int idx = 0; idx < 38; idx++) {
            int shift = (idx & 1) * 8;
            crc ^= ((word(idx >> 1) >>> shift) & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Shifts MSB-first with polynomial 0x1021 from an initial 0xFFFF, taking the low
                // byte of each word before the high byte.
                crc = ((crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) : (crc << 1)) & 0xFFFF;
            }
        }
        return crc == word(19);
    }

    // Header words: 2 version, 3 header size, 10 packets per block, 11 packet samples, 18 stream flags.
    private boolean headerValid() {
        return word(2) == 1
                && word(3) == WORDS
                && word(10) > 0
                && word(11) == expectedPacketSamples
                && word(11) >= 52
                && (word(18) & 1) != 0;
    }

    private static int frequencyIndex(long hertz) {
        // Maps 1–10 kHz in 1 kHz steps to indices 0–9, and 20–120 kHz in 10 kHz steps to 10–20.
        // For example, 30000 maps to 11. Any other rate gives -1.
        if (hertz >= 1_000L && hertz <= 10_000L && hertz % 1_000L == 0) return (int) (hertz / 1_000L) - 1;
        if (hertz >= 20_000L && hertz <= 120_000L && hertz % 10_000L == 0) return 10 + (int) ((hertz - 20_000L) / 10_000L);
        return -1;
    }

    private void marker() {
        long serial = uint32(6);
        long block = uint32(4);
        long firstSession = uint32(12);
        int index = frequencyIndex(uint32(8));
        if (index < 0) frequencyErrors++;
        else frequencyMask |= 1 << index;
        // The first marker, or one whose session field differs, only re-seeds expectedSerial and
        // skips the spacing checks, since there is no earlier marker of the same session to
        // compare with.
        if (markers == 0) {
            expectedSerial = serial;
        } else if (firstSession != session) {
            sessionChanges++;
            expectedSerial = serial;
        } else {
            // Deltas are taken modulo 2^32 so counter wraparound stays small. The packetsPerBlock
            // and packetSamples used here still come from the previous marker. With 4 packets per
            // block, 64 samples and blockDelta 1, serialDelta must be 4 and positionDelta 256.
            long blockDelta = (block - lastBlock) & MASK;
            long serialDelta = (serial - lastMarkerPacket) & MASK;
            long positionDelta = position - lastMarkerPosition;
            if (word(10) != packetsPerBlock
                    || blockDelta > 1_000_000L
                    || serialDelta != (long) packetsPerBlock * blockDelta
                    || positionDelta != serialDelta * (long) packetSamples) {
                spacingErrors++;
            }
            // The frequency schedule cycles through 21 steps, one per block.
            if (index >= 0 && lastFrequencyIndex >= 0
                    && index != (lastFrequencyIndex + blockDelta % 21) % 21) {
                frequencyErrors++;
            }
        }
        packetSamples = word(11);
        packetsPerBlock = word(10);
        session = firstSession;
        lastMarkerPacket = serial;
        lastMarkerPosition = position;
        lastBlock = block;
        lastFrequencyIndex = index;
        frequencyHz = (int) uint32(8);
        // These take the largest value any header has reported, not a sum.
        sourceIncomplete = Math.max(sourceIncomplete, uint32(14));
        sourceQueueFailures = Math.max(sourceQueueFailures, uint32(16));
        markers++;
    }

    private void process() {
        while (true) {
            if (!locked) {
                // While unlocked, a full header is needed before any check, and each failed
                // candidate drops one sample before the next try.
                if (size < WORDS) return;
                if (!magic()) { consume(1); continue; }
                if (!crcValid()) { crcErrors++; consume(1); continue; }
                if (!headerValid()) { consume(1); continue; }
                // The first marker must start the stream: block 0, sequence 0, 1000 Hz.
                if (markers == 0 && (uint32(4) != 0
                        || uint32(6) != 0
                        || uint32(8) != 1000)) {
                    consume(1);
                    continue;
                }
                packetSamples = word(11);
                locked = true;
                resetSerialAtMarker = true;
            }
            if (size < packetSamples) return;
            boolean marked = magic();
            // A packet without a header counts as a sync loss once it sits at least two packets
            // beyond the expected next marker. With 4 packets per block and 64 samples, that is
            // 384 samples past the last marker.
            if (!marked && markers > 0 && position - lastMarkerPosition >= ((long) packetsPerBlock + 2) * packetSamples) {
                syncLosses++;
                locked = false;
                consume(1);
                continue;
            }
            if (marked) {
                if (!crcValid()) {
                    crcErrors++;
                    syncLosses++;
                    locked = false;
                    consume(1);
                    continue;
                }
                if (!headerValid()) {
                    syncLosses++;
                    locked = false;
                    consume(1);
                    continue;
                }
                marker();
                if (resetSerialAtMarker) {
                    expectedSerial = uint32(6);
                }
                resetSerialAtMarker = false;
            }

            // The packet's 32-bit sequence tag is spread over the low bits of the 32 samples after the header.
            long packetSerial = 0;
            for (int idx = 0; idx < 32; idx++) {
                packetSerial |= (long) (word(WORDS + idx) & 1) << idx;
            }
            boolean zeroFiller = packetSerial == 0;
            // A zero tag alone is not filler, because serial 0 is legitimate. Every sample of the
            // packet must also be zero.
            if (zeroFiller) {
                for (int idx = 0; idx < packetSamples; idx++) {
                    if (word(idx) != 0) {
                        zeroFiller = false;
                        break;
                    }
                }
            }
            if (zeroFiller) {
                invalidTags++;
                zeroFilledPackets++;
                // Filler still takes a serial slot, so the packet after it is not counted as
                // missing.
                expectedSerial = (expectedSerial + 1) & MASK;
                packets++;
                consume(packetSamples);
                continue;
            }

            // Classification of a tag with expectedSerial 10: tag 10 is in order; tag 13 gives
            // forward 3, adds 3 missing and expects 14; tag 9 is one behind and counts as a
            // duplicate without advancing; tag 5 drops the lock.
            long forward = (packetSerial - expectedSerial) & MASK;
            if (forward == 0) {
                expectedSerial = (packetSerial + 1) & MASK;
            } else if (forward < 1_000_000L) {
                missingPackets += forward;
                expectedSerial = (packetSerial + 1) & MASK;
            } else if (((expectedSerial - packetSerial) & MASK) == 1) {
                duplicatePackets++;
            } else {
                invalidTags++;
                syncLosses++;
                locked = false;
                consume(1);
                continue;
            }
            // A tag that disagrees with its header serial is counted but does not break lock, and
            // the packet is still consumed.
            if (marked && packetSerial != uint32(6)) {
                invalidTags++;
            }
            packets++;
            consume(packetSamples);
        }
    }

    public synchronized Snapshot snapshot() {
        // frequenciesSeen is the number of distinct valid frequency indices recorded in the bit
        // mask.
        return new Snapshot(receivedSamples, packets, markers, missingPackets, duplicatePackets,
                invalidTags, zeroFilledPackets, crcErrors, syncLosses, spacingErrors, frequencyErrors,
                sessionChanges, sourceIncomplete, sourceQueueFailures,
                Integer.bitCount(frequencyMask), packetsPerBlock, frequencyHz, locked);
    }
}
