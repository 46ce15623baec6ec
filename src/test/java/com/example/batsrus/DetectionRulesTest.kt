/*
 * Runs the detection pieces on synthetic samples as plain JUnit, without Android. BatDetector is
 * fed frame by frame through FftProcessor. The tests also cover BatEventRecorder's pre-trigger
 * buffer and cool-down, SweepMarkerFilter across split reads, name parsing in SavedRecording and
 * RecordingTimestamp, and PlaybackNoiseFilter's gate. Each test builds its own objects, so no
 * state passes between tests.
 */
package com.example.batsrus

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

/** The rules that listening, event recording and the phone check rest on, without Android. */
class DetectionRulesTest {
    @Test
    fun theDetectorWaitsOutItsLearningThenFindsAPipistrelleTrainButNotNoise() {
        // The detector takes 240 kHz input in frames of FftProcessor.FFT_SIZE and keeps its
        // learning and throttle state across calls.
        val detector = BatDetector(240_000, FftProcessor.FFT_SIZE)
        val analyses = mutableListOf<BatAnalysis>()
        // FftProcessor calls back with each frame as samples arrive, and each callback adds one
        // analysis. 960,000 samples is the whole 4.0 train at 240 kHz.
        FftProcessor { analyses += detector.analyse(it) }.addSamples(batTrain(240_000, 4.0, 45_000.0), 960_000)
        val first = analyses.indexOfFirst { it.detected }
        // Nothing is detected while the background is learned (2 s, 468 frames).
        assertTrue(analyses[467].learning)
        assertTrue(first > 468)
        assertEquals(45_000f, analyses[first].peakFrequencyHz, 500f)
        assertTrue(analyses[first].likelyCommonPip)
        // A common pip detected once is throttled for a minute after.
        assertTrue(analyses.drop(first + 1).any { it.suppressedCommonPip })
        // No second detection follows anywhere in the rest of the train.
        assertFalse(analyses.drop(first + 1).any { it.detected })

        val quiet = BatDetector(240_000, FftProcessor.FFT_SIZE)
        // The fixed seed makes the Gaussian noise, with standard deviation 300, identical on every
        // run.
        val random = java.util.Random(2)
        var noiseDetected = false
        // Once any frame is detected, the flag stays true.
        FftProcessor { noiseDetected = noiseDetected || quiet.analyse(it).detected }
            .addSamples(ShortArray(960_000) { (random.nextGaussian() * 300).toInt().toShort() }, 960_000)
        assertFalse(noiseDetected)
    }

    @Test
    fun anEventHoldsTheSecondBeforeItsTriggerInOrderThenCoolsDown() {
        val completed = mutableListOf<ShortArray>()
        // A rate of 4 keeps the numbers small: the second before the trigger is 4 samples, and the
        // whole event is 20.
        val recorder = BatEventRecorder(4, onEventStarted = { _, _ -> }, onEventComplete = { event, _, _ -> completed += event })
        recorder.addSamples(shortArrayOf(1, 2, 3, 4, 5, 6), 6)
        // Triggering after six samples keeps only the last four, 3 to 6.
        assertTrue(recorder.trigger(45_000f, heterodyneEnabled = false))
        // A trigger during an event is refused, even a manual one.
        assertFalse(recorder.trigger(45_000f, heterodyneEnabled = false, manual = true))
        // These 15 samples bring the event to 19 of its 20, so nothing completes yet. The 16th
        // sample finishes it as 3, 4, 5, 6 and then 10 to 25.
        recorder.addSamples(ShortArray(15) { (10 + it).toShort() }, 15)
        assertTrue(completed.isEmpty())
        recorder.addSamples(shortArrayOf(25), 1)
        assertArrayEquals(ShortArray(20) { if (it < 4) (3 + it).toShort() else (6 + it).toShort() }, completed.single())
        // The half second after an event refuses an automatic trigger, not a manual one.
        assertFalse(recorder.trigger(45_000f, heterodyneEnabled = false))
        assertTrue(recorder.trigger(45_000f, heterodyneEnabled = false, manual = true))
    }

    @Test
    fun theSweepMarkerFilterRampsOverAMarkerSplitAcrossReads() {
        // Twenty marker words; the last is overwritten below with the checksum.
        val marker = intArrayOf(0x5047, 0x5357, 1, 20, 0, 0, 0, 0, 1000, 0, 100, 240, 1, 0, 0, 0, 0, 0, 1, 0)
        var crc = 0xffff
        // CRC-16 with polynomial 0x1021 and start value 0xffff over the first 19 words (38 bytes).
        // Each word is fed low byte first and processed most significant bit first.
        for (i in 0 until 38) {
            crc = crc xor (((marker[i / 2] ushr ((i and 1) * 8)) and 0xff) shl 8)
            repeat(8) { crc = (if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1) and 0xffff }
        }
        marker[19] = crc
        // Ten zeros, the 20-word marker, then 30 samples of 210.
        val stream = ShortArray(10) + ShortArray(20) { marker[it].toShort() } + ShortArray(30) { 210 }
        val filter = SweepMarkerFilter(40)
        val out = mutableListOf<Short>()
        // Reads of 25 and 35 samples split the marker after its 15th word. Each read is padded to
        // the 40-sample block, and apply returns how many leading samples to keep.
        for (part in listOf(stream.copyOfRange(0, 25), stream.copyOfRange(25, 60))) {
            val block = part.copyOf(40)
            out += block.take(filter.apply(block, part.size))
        }
        // The marker's 20 words are removed, and the first 20 samples after it ramp as 10, 20 …
        // 200, which is 210 × k / 21, so 60 samples in give 40 out.
        assertEquals((1..20).map { (it * 10).toShort() }, out.subList(10, 30))
        assertEquals(40, out.size)
    }

    @Test
    fun namesGiveTheirTimeGainAndHeterodyneState() {
        val name = "bat-20240612-213015-HETON-G8.wav"
        // The stamped date and time in the name are shown in UK form, with two spaces between
        // them.
        assertEquals("12 Jun 2024  21:30:15", RecordingTimestamp.display(name, 0L, Locale.UK))
        // An impossible date falls back to the file's own time.
        assertEquals(
            RecordingTimestamp.display("x.wav", 5_000L, Locale.UK),
            RecordingTimestamp.display("bat-20230231-213015-G8.wav", 5_000L, Locale.UK)
        )
        val recording = SavedRecording("file:///$name", name, 0L, 1L)
        // HETON in the name reads as HET ON, and G8 reads as gain ×8.
        assertEquals("HET ON", recording.heterodyneState)
        assertEquals("GAIN ×8", recording.gainState)
        // A G8 tag without the rest of the name pattern gives GAIN UNKNOWN.
        assertEquals("GAIN UNKNOWN", recording.copy(name = "bat-G8").gainState)
        // A recording of the DEMO kind is not deletable.
        assertFalse(recording.copy(kind = RecordingKind.DEMO).canDelete)
    }

    @Test
    fun theNoiseGateSilencesWhatLiesBelowItsLevel() {
        // A sine of amplitude 2,000 with a 16-sample period, 8192 samples long.
        val tone = DoubleArray(8192) { 2_000 * Math.sin(2 * Math.PI * it / 16) }
        // The array holds one gate level: -140 lets the tone through, and 0 silences it.
        val open = PlaybackNoiseFilter.apply(tone, floatArrayOf(-140f))
        val shut = PlaybackNoiseFilter.apply(tone, floatArrayOf(0f))
        assertEquals(tone.size, open.size)
        // Only samples 4096 to 6144 are checked, a stretch away from both ends.
        assertEquals(2_000.0, open.copyOfRange(4096, 6144).maxOrNull()!!, 100.0)
        assertTrue(shut.copyOfRange(4096, 6144).maxOrNull()!! < 10.0)
    }
}
