/*
 * Robolectric tests of recordings: RecordingRepository saves, lists, reads and deletes WAV files,
 * RecordingPreviewCache keeps a summary for each, and PengyRecordingMetadata parses its JSON.
 * Every test works on the application context. Each test saves first and then checks through list,
 * read or the cache, so the assertions follow what the saved file holds. The shared metadata
 * fixture feeds the file names, display lines and GPS links that the tests compare against literal
 * strings.
 */
package com.example.batsrus

import android.text.Spanned
import android.text.style.URLSpan
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * digitalGain 4 with analogueBoost on is expected to read "GAIN ×8 (BOOST)", while the file
     * name keeps G4.
     */
    private val metadata = PengyRecordingMetadata(
        location = PengyLocation(51.5072, -0.1276, 12f),
        environment = PengyEnvironment(14.5f, 80f, raining = true),
        sourceSetting = 0,
        digitalGain = 4,
        analogueBoost = true,
        detectedFrequencyHz = 45_000f,
        detectionSuggestion = "PIPISTRELLE-TYPE — COMMON POSSIBLE",
    )

    @Test
    fun aSavedRecordingListsWithItsKindTimeGainAndSizeAndReadsBackWhole() {
        // 240 000 samples per second for 1.0 s gives 240 000 samples, with a 45 kHz call every 100
        // ms.
        val samples = batTrain(240_000, 1.0, 45_000.0)
        val saved = RecordingRepository.save(context, samples, 240_000, metadata, dubious = false)
        // Eight digits of date, six of time, HETOFF, then G plus the digital gain.
        assertTrue(saved.name, saved.name.matches(Regex("""bat-\d{8}-\d{6}-HETOFF-G4\.wav""")))
        // The list holds only this save.
        assertEquals(listOf(saved), RecordingRepository.list(context))
        assertEquals(RecordingKind.FIELD, saved.kind)
        assertEquals("GAIN ×4", saved.gainState)
        assertEquals("HET OFF", saved.localizedHeterodyneState(context))
        // At 2 bytes per 16-bit sample, 240 000 samples need 480 000 bytes before any header or
        // metadata.
        assertTrue(saved.sizeBytes > samples.size * 2)
        val wave = RecordingRepository.read(context, saved)
        assertEquals(240_000, wave.sampleRate)
        assertArrayEquals(samples, wave.samples)
        // The metadata must come back from the file equal to what was saved.
        assertEquals(metadata, wave.metadata)
        assertEquals(
            "GAIN ×8 (BOOST) • GPS 51.50720, -0.12760 ±12 m • 14.5 °C • 80% RH • RAIN",
            wave.metadata!!.displayLine(context)
        )
    }

    @Test
    fun theKindComesFromTheNameAndTheDemoIsNeverDeleted() {
        // Of three quick saves, two share a second, and both files are kept.
        val saves = List(3) { RecordingRepository.save(context, ShortArray(10), 240_000, metadata, dubious = true) }
        val dubious = saves.first()
        assertTrue(dubious.name.startsWith("dubious-bat-"))
        assertEquals(RecordingKind.DUBIOUS, dubious.kind)
        // Exactly one of the three saves has the -1 suffix added for a same-second clash.
        val again = saves.single { it.name.endsWith("-G4-1.wav") }
        // A copy of a saved file under a name without the bat- prefix lists as IMPORTED, so the
        // kind follows the name.
        File(context.filesDir, "recordings/imported-walk.wav").writeBytes(File(android.net.Uri.parse(again.uri).path!!).readBytes())
        assertEquals(RecordingKind.IMPORTED, RecordingRepository.list(context).single { it.name == "imported-walk.wav" }.kind)

        val demo = RecordingRepository.demo(context)
        assertEquals(RecordingKind.DEMO, demo.kind)
        assertEquals(192_000, RecordingRepository.read(context, demo).sampleRate)
        // delete answers false for the demo and true for a saved file.
        assertFalse(RecordingRepository.delete(demo))
        assertTrue(RecordingRepository.delete(dubious))
        assertFalse(dubious in RecordingRepository.list(context))
    }

    @Test
    fun aPreviewIsCachedWithItsLinkedLocationAndRemoved() {
        BatCatalogue.initialise(context)
        val saved = RecordingRepository.save(context, batTrain(240_000, 2.0, 45_000.0), 240_000, metadata, dubious = false)
        val preview = RecordingPreviewCache.loadOrCreate(context, saved)
        assertTrue(preview.summary.batLike)
        assertEquals(metadata.location, preview.location)
        val cacheDir = File(context.cacheDir, "pengybat-recordings")
        // Each cached recording leaves two files here.
        assertEquals(2, cacheDir.list()!!.size)
        // A second call must give the same summary.
        assertEquals(preview.summary, RecordingPreviewCache.loadOrCreate(context, saved).summary)

        val text = linkGpsCoordinates(context, preview.metadataLine, preview.location) as Spanned
        val link = text.getSpans(0, text.length, URLSpan::class.java).single()
        // The geo URI carries the coordinates unpadded, while the linked text keeps five decimals.
        assertEquals("geo:51.5072,-0.1276?q=51.5072,-0.1276", link.url)
        assertEquals("GPS 51.50720, -0.12760 ±12 m", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
        // Without a location the text comes back unchanged.
        assertEquals("plain", linkGpsCoordinates(context, "plain", null))

        RecordingPreviewCache.remove(context, saved)
        assertEquals(0, cacheDir.list()!!.size)
    }

    @Test
    fun metadataWithAnotherSchemaOrAHalfLocationIsNotRead() {
        // A different schema string makes fromJson give null.
        assertNull(PengyRecordingMetadata.fromJson(metadata.toJson().replace("uk.scbp.pengybat.recording", "other")))
        // A location with latitude alone is rejected whole.
        assertNull(PengyRecordingMetadata.fromJson("""{"schema":"uk.scbp.pengybat.recording","location":{"latitude":1}}"""))
        val bare = PengyRecordingMetadata.fromJson("""{"schema":"uk.scbp.pengybat.recording"}""")!!
        // Missing fields take defaults: gain 16 and no boost.
        assertEquals(16, bare.digitalGain)
        assertEquals("GAIN ×16", bare.displayLine(context))
    }
}
