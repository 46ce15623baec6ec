/*
 * Caches a spectrogram thumbnail and analysis summary for each saved recording in the app cache
 * directory, keyed by a hash of the recording's identity. loadOrCreate first tries the stored PNG
 * and properties file. On a miss it reads the audio through RecordingRepository, analyses it with
 * RecordingAnalyser, writes the PNG, and then writes the summary. writeSummary and readSummary
 * share the property key names, so a key renamed in one must be renamed in the other. remove
 * deletes both files for the same key.
 */
package com.example.batsrus

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Properties

object RecordingPreviewCache {
    /**
     * Part of the hash input, so changing this value makes every earlier entry no longer match and
     * forces regeneration.
     */
    private const val CACHE_VERSION = "8"

    @Throws(IOException::class)
    fun loadOrCreate(context: Context, recording: SavedRecording): RecordingPreview {
        // Entries live in a shared subdirectory that is created on first use; remove relies on it
        // without creating it.
        val dir = File(context.cacheDir, "pengybat-recordings").apply {
            if (!exists()) mkdirs()
        }
        val key = cacheKey(context, recording)
        val imageFile = File(dir, "$key.png")
        val metaFile = File(dir, "$key.properties")

        // A cache hit needs both files, and the metadata is written last, so an image without its
        // metadata counts as a miss.
        if (imageFile.isFile && metaFile.isFile) {
            val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
            // Only an undecodable image falls through to regeneration; an exception from
            // readSummary propagates to the caller.
            if (bitmap != null) {
                val summary = readSummary(metaFile)
                return RecordingPreview(bitmap, summary.first, summary.second, summary.third)
            }
        }

        // On the miss path the whole recording is read and analysed, which is the costly step this
        // cache avoids.
        val wave = RecordingRepository.read(context, recording)
        val analysis = RecordingAnalyser.analyse(wave.samples, wave.sampleRate)
        val bitmap = RecordingAnalyser.renderThumbnail(analysis.spectra)

        // The image is written before the metadata, so an interruption here leaves no metadata
        // file and the next call regenerates.
        imageFile.outputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        // This is locale-dependent display text, which is why the language tag is part of the key;
        // with no metadata it becomes an empty string.
        val metadataLine = wave.metadata?.displayLine(context).orEmpty()
        writeSummary(metaFile, analysis.summary, metadataLine, wave.metadata?.location)

        return RecordingPreview(bitmap, analysis.summary, metadataLine, wave.metadata?.location)
    }

    fun remove(context: Context, recording: SavedRecording) {
        val dir = File(context.cacheDir, "pengybat-recordings")
        val key = cacheKey(context, recording)
        // Return values of delete are ignored, so removing an entry that was never cached does
        // nothing.
        File(dir, "$key.png").delete()
        File(dir, "$key.properties").delete()
    }

    // Hex of the first 12 bytes of a SHA-256 over version, locale and recording identity.
    private fun cacheKey(context: Context, recording: SavedRecording): String {
        // Only the first configured locale counts, matching the locale used to build the stored
        // metadata line.
        val language = context.resources.configuration.locales[0].toLanguageTag()
        val base = listOf(
            CACHE_VERSION,
            language,
            recording.uri,
            recording.name,
            recording.modifiedMillis,
            recording.sizeBytes,
        ).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(base.toByteArray())
        // Masking with 0xff turns a signed byte such as -1 into 255, giving "ff", so the key is
        // always 24 lowercase hex characters.
        return digest.take(12).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    @Throws(IOException::class)
    private fun writeSummary(
        file: File,
        summary: RecordingSummary,
        metadataLine: String,
        location: PengyLocation?,
    ) {
        val props = Properties().apply {
            setProperty("batLike", summary.batLike.toString())
            setProperty("pulseCount", summary.pulseCount.toString())
            setProperty("peakFrequencyHz", summary.peakFrequencyHz.toString())
            setProperty("intervalMs", summary.intervalMs.toString())
            setProperty("durationMs", summary.durationMs.toString())
            setProperty("bandwidthHz", summary.bandwidthHz.toString())
            setProperty("slopeKhzPerMs", summary.slopeKhzPerMs.toString())
            setProperty("concentration", summary.concentration.toString())
            setProperty("suggestion", summary.suggestion)
            setProperty("feedingBuzzPossible", summary.feedingBuzzPossible.toString())
            setProperty("dubious", summary.dubious.toString())
            setProperty("dubiousReason", summary.dubiousReason)
            setProperty("metadataLine", metadataLine)
            // GPS keys are written only when a location exists; readSummary treats their absence
            // as no location.
            if (location != null) {
                setProperty("gpsLatitude", location.latitude.toString())
                setProperty("gpsLongitude", location.longitude.toString())
                setProperty("gpsAccuracy", location.accuracyMetres.toString())
            }
        }
        // Stored whole under a temporary name first, so a failed write leaves no metadata file.
        val partial = File(file.path + ".partial")
        partial.outputStream().use { props.store(it, null) }
        // A failed rename reports an error, and the whole loadOrCreate call fails after the image
        // was already stored.
        if (!partial.renameTo(file)) throw IOException("Could not store ${file.name}")
    }

    @Throws(IOException::class)
    private fun readSummary(
        file: File,
    ): Triple<RecordingSummary, String, PengyLocation?> {
        val props = Properties().apply {
            file.inputStream().use(::load)
        }
        // The last three fields have defaults, so files written without those keys still load.
        val summary = RecordingSummary(
            batLike = props.getProperty("batLike").toBoolean(),
            pulseCount = props.getProperty("pulseCount").toInt(),
            peakFrequencyHz = props.getProperty("peakFrequencyHz").toFloat(),
            intervalMs = props.getProperty("intervalMs").toFloat(),
            durationMs = props.getProperty("durationMs").toFloat(),
            bandwidthHz = props.getProperty("bandwidthHz").toFloat(),
            slopeKhzPerMs = props.getProperty("slopeKhzPerMs").toFloat(),
            concentration = props.getProperty("concentration").toFloat(),
            suggestion = props.getProperty("suggestion"),
            feedingBuzzPossible = props.getProperty("feedingBuzzPossible", "false").toBoolean(),
            dubious = props.getProperty("dubious", "false").toBoolean(),
            dubiousReason = props.getProperty("dubiousReason", ""),
        )
        // The location is dropped if either coordinate is missing or unparsable; a missing
        // accuracy becomes 0.
        val location = props.getProperty("gpsLatitude")?.toDoubleOrNull()?.let { lat ->
            val lon = props.getProperty("gpsLongitude")?.toDoubleOrNull() ?: return@let null
            PengyLocation(lat, lon, props.getProperty("gpsAccuracy")?.toFloatOrNull() ?: 0f)
        }
        return Triple(summary, props.getProperty("metadataLine", ""), location)
    }
}
