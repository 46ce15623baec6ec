/*
 * Checks offline analysis of whole recordings under Robolectric. RecordingAnalyser summarises a
 * bat train or silence and draws a spectrogram thumbnail, HeterodyneProcessor shifts a tone down,
 * and BatCatalogue suggests species. The catalogue is initialised before every test. The one test
 * that writes a cached catalogue file deletes it in finally, so the other tests load the bundled
 * version 1.
 */
package com.example.batsrus

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AnalysisTest {
    /**
     * Robolectric's application supplies the resources for localised text and the filesDir that
     * the catalogue reads a cached file from.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Reloads the catalogue before each test. It uses the cached file when that parses and
     * validates, and the bundled asset otherwise.
     */
    @Before
    fun catalogue() = BatCatalogue.initialise(context)

    @Test
    fun aPipistrelleTrainIsBatLikeNear45KhzWithItsSpecies() {
        val summary = RecordingAnalyser.analyse(batTrain(240_000, 2.0, 45_000.0), 240_000).summary
        assertTrue(summary.batLike)
        assertEquals(45_000f, summary.peakFrequencyHz, 500f)
        assertEquals(100f, summary.intervalMs, 10f)
        // With the bundled catalogue, a 45 kHz train gives the common-pip suggestion, and the
        // localised text equals the plain suggestion here.
        assertEquals("PIPISTRELLE-TYPE — COMMON POSSIBLE", summary.suggestion)
        assertFalse(summary.dubious)
        assertEquals("PIPISTRELLE-TYPE — COMMON POSSIBLE", summary.localizedSuggestion(context))
        // The metric line opens with the peak in kHz to one decimal and then a bullet; the
        // assertion message shows the whole line on failure.
        assertTrue(summary.metricLine(context), summary.metricLine(context).startsWith("45.0 kHz • "))
    }

    @Test
    fun silenceIsNoBatTrainAndDubious() {
        // 240,000 zero samples at the 240 kHz rate give no train and a dubious summary.
        val summary = RecordingAnalyser.analyse(ShortArray(240_000), 240_000).summary
        assertFalse(summary.batLike)
        assertEquals("NO BAT TRAIN", summary.suggestion)
        assertTrue(summary.dubious)
        // With no train, the metric line is only the suggestion text.
        assertEquals("NO BAT TRAIN", summary.metricLine(context))
        // A 100-sample clip, far shorter than any train, is dubious as well.
        assertTrue(RecordingAnalyser.analyse(ShortArray(100), 240_000).summary.dubious)
    }

    @Test
    fun theThumbnailIsColouredBySpectrogramPalette() {
        val analysed = RecordingAnalyser.analyse(batTrain(240_000, 1.0, 45_000.0), 240_000)
        // The thumbnail has one column per spectrum. The column tested is the one loudest in bin
        // 384, so the pixel checked lies on a call rather than background.
        val thumbnail = RecordingAnalyser.renderThumbnail(analysed.spectra)
        assertEquals(analysed.spectra.size, thumbnail.width)
        // At 240 kHz the spectrum spans 120 kHz over 1024 bins, 117.1875 Hz a bin, so 45,000 Hz is
        // bin 384. It sits on row 384 / 4 = 96 counted from the bottom, and the pixel takes the
        // loudest of the four bins that row covers.
        val column = (0 until thumbnail.width).maxBy { analysed.spectra[it][384] }
        // 45 kHz is bin 384 of 1024; four bins a row, frequency upwards.
        assertEquals(
            SpectrogramPalette.colourFor((384 until 388).maxOf { analysed.spectra[column][it] }),
            thumbnail.getPixel(column, thumbnail.height - 1 - 96)
        )
        // The palette colours a level of -140 black.
        assertEquals(Color.BLACK, SpectrogramPalette.colourFor(-140f))
    }

    @Test
    fun heterodyneTurns45KhzInto5KhzAndFollowsARetune() {
        // A 45 kHz sine of amplitude 8000 sampled at 240 kHz, 240,000 samples long.
        val tone = ShortArray(240_000) { (8000 * Math.sin(2 * Math.PI * 45_000 * it / 240_000)).toInt().toShort() }
        val processor = HeterodyneProcessor(240_000).apply { setTuningFrequencyHz(40_000f) }
        // Tuned to 40 kHz, 45 kHz mixes down to 45 - 40 = 5 kHz. The first 120,000 input samples
        // come out as 24,000, a factor of 5 down to the 48 kHz output rate.
        val first = processor.process(tone, 0, 120_000)
        assertEquals(24_000, first.size)
        assertEquals(5_000f, dominantFrequencyHz(first, 48_000), 50f)
        // The retune takes effect on the next block: the second half, from offset 120,000, is
        // heard at 45 - 39 = 6 kHz.
        processor.setTuningFrequencyHz(39_000f)
        assertEquals(6_000f, dominantFrequencyHz(processor.process(tone, 120_000, 120_000), 48_000), 50f)
    }

    @Test
    fun theBundledCatalogueSuggestsByRangeDurationAndBandwidth() {
        // Version 1 is the bundled catalogue, since no cached file exists here.
        assertEquals(1, BatCatalogue.currentStatus().version)
        // The arguments are peak frequency, call duration and bandwidth, then a fourth value; 55
        // kHz falls in the soprano pipistrelle's entry.
        assertEquals("SOPRANO PIPISTRELLE", BatCatalogue.suggest(55_000f, 5f, 20_000f, -3f))
        // At 5 kHz no entry matches, so null comes back.
        assertEquals(null, BatCatalogue.suggest(5_000f, 5f, 20_000f, -3f))
        // A horseshoe needs a long, narrow call; a short sweep at 90 kHz is only high-frequency.
        assertEquals("HORSESHOE", BatCatalogue.suggest(90_000f, 40f, 2_000f, 0f))
        assertEquals("HIGH-FREQUENCY BAT — SPECIES UNCERTAIN", BatCatalogue.suggest(90_000f, 5f, 30_000f, -5f))
    }

    @Test
    fun aCachedCatalogueIsUsedAndABrokenOneFallsBackToTheBundledAsset() {
        // The cached catalogue file in filesDir, which initialise prefers over the bundled asset.
        val cached = File(context.filesDir, "pengybat-bats.json")
        try {
            // Version 9 holds a single entry spanning 20–30 kHz, so a call at 25 kHz matches it.
            cached.writeText("""{"schema":1,"version":9,"entries":[{"label":"TEST BAT","minimumHz":20000,"maximumHz":30000}]}""")
            BatCatalogue.initialise(context)
            assertEquals(9, BatCatalogue.currentStatus().version)
            assertEquals("TEST BAT", BatCatalogue.suggest(25_000f, 5f, 1_000f, 1f))
            // Without a catalogue match, the detector's own common-pip call names the train.
            val summary = RecordingAnalyser.analyse(batTrain(240_000, 2.0, 45_000.0), 240_000).summary
            assertEquals("PIPISTRELLE-TYPE — COMMON POSSIBLE", summary.suggestion)
            // One entry out of range rejects the whole file.
            cached.writeText("""{"schema":1,"version":9,"entries":[{"label":"TEST BAT","minimumHz":2000,"maximumHz":30000}]}""")
            BatCatalogue.initialise(context)
            // Rejecting the file brings back the bundled version 1.
            assertEquals(1, BatCatalogue.currentStatus().version)
        } finally {
            // Deleting the file keeps every later test on the bundled catalogue.
            cached.delete()
        }
    }
}
