package com.example.batsrus

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Recordings are 16-bit mono PCM WAV files in app storage, each with its metadata JSON in a chunk
 * of its own. The kind comes from the file name.
 */
object RecordingRepository {
    private const val DEMO_ASSET = "pengybat-demo.wav"
    private const val ASSET_URI = "file:///android_asset/"
    private const val METADATA_CHUNK = "pgmd"

    fun demo(context: Context): SavedRecording = SavedRecording(
        uri = ASSET_URI + DEMO_ASSET,
        name = DEMO_ASSET,
        modifiedMillis = 0L,
        sizeBytes = context.assets.open(DEMO_ASSET).use { it.available().toLong() },
        kind = RecordingKind.DEMO,
    )

    /**
     * The saved recordings, newest first.
     */
    fun list(context: Context): List<SavedRecording> =
        (directory(context).listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.endsWith(".wav", ignoreCase = true) }
            .sortedByDescending { it.lastModified() }
            .map(::recording)

    private fun recording(file: File) = SavedRecording(
        uri = Uri.fromFile(file).toString(),
        name = file.name,
        modifiedMillis = file.lastModified(),
        sizeBytes = file.length(),
        kind = when {
            file.name.startsWith("imported-", ignoreCase = true) -> RecordingKind.IMPORTED
            file.name.startsWith("dubious-", ignoreCase = true) -> RecordingKind.DUBIOUS
            else -> RecordingKind.FIELD
        },
    )

    /**
     * Saves as bat-yyyyMMdd-HHmmss-HETON|HETOFF-G<gain>.wav, with "dubious-" in front of a dubious
     * recording and "-1", "-2" ... after a name already taken.
     */
    @Throws(IOException::class)
    fun save(
        context: Context,
        samples: ShortArray,
        sampleRate: Int,
        metadata: PengyRecordingMetadata,
        dubious: Boolean,
    ): SavedRecording {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date(System.currentTimeMillis()))
        val heterodyne = if (metadata.heterodyneEnabled) "HETON" else "HETOFF"
        val base = (if (dubious) "dubious-" else "") + "bat-$stamp-$heterodyne-G${metadata.digitalGain}"
        val directory = directory(context)
        var file = File(directory, "$base.wav")
        var copy = 1
        while (file.exists()) file = File(directory, "$base-${copy++}.wav")
        file.writeBytes(encode(samples, sampleRate, metadata.toJson().toByteArray(Charsets.UTF_8)))
        return recording(file)
    }

    /**
     * The demo is never deleted.
     */
    fun delete(recording: SavedRecording): Boolean =
        recording.canDelete && Uri.parse(recording.uri).path?.let { File(it).delete() } == true

    @Throws(IOException::class)
    fun read(context: Context, recording: SavedRecording): WaveData {
        val bytes = if (recording.uri.startsWith(ASSET_URI)) {
            context.assets.open(recording.uri.removePrefix(ASSET_URI)).use { it.readBytes() }
        } else {
            File(Uri.parse(recording.uri).path ?: throw IOException(recording.uri)).readBytes()
        }
        return decode(bytes)
    }

    @Throws(IOException::class)
    private fun decode(bytes: ByteArray): WaveData {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.size < 12 || chunkId(buffer, 0) != "RIFF" || chunkId(buffer, 8) != "WAVE") {
            throw IOException("Not a WAV file")
        }
        var sampleRate = 0
        var samples: ShortArray? = null
        var metadata: PengyRecordingMetadata? = null
        var offset = 12
        while (offset + 8 <= bytes.size) {
            val id = chunkId(buffer, offset)
            val size = minOf(buffer.getInt(offset + 4).toLong() and 0xffffffffL, (bytes.size - offset - 8).toLong()).toInt()
            val body = offset + 8
            when (id) {
                "fmt " -> {
                    if (buffer.getShort(body).toInt() != 1 || buffer.getShort(body + 2).toInt() != 1 ||
                        buffer.getShort(body + 14).toInt() != 16
                    ) {
                        throw IOException("Only 16-bit mono PCM is supported")
                    }
                    sampleRate = buffer.getInt(body + 4)
                }
                "data" -> samples = ShortArray(size / 2) { buffer.getShort(body + it * 2) }
                METADATA_CHUNK -> metadata = PengyRecordingMetadata.fromJson(String(bytes, body, size, Charsets.UTF_8))
            }
            // Chunks are padded to an even length.
            offset = body + size + (size and 1)
        }
        if (sampleRate <= 0 || samples == null) throw IOException("No audio in WAV file")
        return WaveData(sampleRate, samples, metadata)
    }

    private fun encode(samples: ShortArray, sampleRate: Int, metadataJson: ByteArray): ByteArray {
        val padding = metadataJson.size and 1
        val buffer = ByteBuffer.allocate(52 + metadataJson.size + padding + samples.size * 2)
            .order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(buffer.capacity() - 8).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        buffer.put(METADATA_CHUNK.toByteArray()).putInt(metadataJson.size).put(metadataJson)
        if (padding == 1) buffer.put(0)
        buffer.put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { buffer.putShort(it) }
        return buffer.array()
    }

    private fun chunkId(buffer: ByteBuffer, offset: Int): String =
        String(ByteArray(4) { buffer.get(offset + it) }, Charsets.US_ASCII)

    private fun directory(context: Context): File =
        File(context.filesDir, "recordings").apply { mkdirs() }
}
