/*
 * Plays a bat call slowed sixteenfold on a background thread, either as one prepared static clip
 * that accepts seeks or as a stream filtered chunk by chunk with cutoffs read live. Every play or
 * stop bumps a volatile generation counter, and each worker compares its own session number
 * against it to give up its track and skip its callbacks once stale. The current AudioTrack is
 * shared through a field whose assignment and release take one lock, and seeks reach the static
 * worker through a pending request it takes and clears.
 */
package com.example.batsrus

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.concurrent.thread
import kotlin.math.abs

class TimeExpansionPlayer {

    /**
     * The finished clip; play measures progress against sourceLength.
     */
    private data class ExpandedClip(
        val samples: ShortArray,
        val sourceStart: Int,
        val sourceLength: Int,
    )

    companion object {
        /**
         * Playing at the source rate divided by this stretches time sixteenfold, so a 384000 Hz
         * recording plays at 24000 Hz.
         */
        private const val EXPANSION_FACTOR = 16
    }

    @Volatile private var generation = 0
    @Volatile private var pendingSeek: SeekRequest? = null
    @Volatile private var track: AudioTrack? = null
    /**
     * Keeps only the latest request, replacing any unread one; the static-clip loop in play
     * applies it within about 20 ms, and playWithLiveFilter never reads it.
     */
    @Synchronized fun seekTo(fraction: Float, scrubbing: Boolean) {
        pendingSeek = SeekRequest(fraction.coerceIn(0f, 1f), scrubbing)
    }

    fun play(
        event: ShortArray,
        sourceRate: Int,
        onProgress: (Float) -> Unit = {},
        onFinished: () -> Unit,
        startFraction: Float = 0f,
        noiseCutoffsDb: FloatArray? = null,
    ) {
        stop()
        // Taken after stop, so the previous worker already holds a stale number; this session owns
        // the track and callbacks only while it still matches generation.
        val session = ++generation
        val playbackRate = sourceRate / EXPANSION_FACTOR
        thread(name = "BatTimeExpansion", isDaemon = true) {
            try {
                // Build the whole clip before the AudioTrack exists.
                val clip = prepareFullClip(event, noiseCutoffsDb)
                val local = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(playbackRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                    .setBufferSizeInBytes(clip.samples.size * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                // Building the clip can take a while. If another play or stop happened meanwhile,
                // this track is discarded instead of replacing the newer one. The check and the
                // assignment hold releaseTrack's lock, so a stop releases what was assigned.
                synchronized(this) {
                    if (session != generation) { local.release(); return@thread }
                    track = local
                }

                local.write(clip.samples, 0, clip.samples.size, AudioTrack.WRITE_BLOCKING)
                // With 48000 samples, 0.5 gives index 24000 and 1.0 is held at 47999.
                fun headAt(requestedFraction: Float): Int =
                    (requestedFraction.coerceIn(0f, 1f) * clip.samples.size).toInt()
                        .coerceIn(0, maxOf(0, clip.samples.size - 1))

                var startSample = headAt(startFraction)
                if (startSample > 0) check(local.setPlaybackHeadPosition(startSample) == AudioTrack.SUCCESS)
                // Later head readings are taken relative to this base, so they count samples
                // played since the last start or seek.
                var headBase = local.playbackHeadPosition
                local.play()

                var scrubbing = false
                while (session == generation) {
                    // The track is paused before the head moves; a scrubbing seek leaves it paused
                    // until a non-scrubbing seek arrives.
                    takeSeek()?.let { seek ->
                        if (local.playState == AudioTrack.PLAYSTATE_PLAYING) local.pause()
                        startSample = headAt(seek.fraction)
                        check(local.setPlaybackHeadPosition(startSample) == AudioTrack.SUCCESS)
                        headBase = local.playbackHeadPosition
                        scrubbing = seek.scrubbing
                        if (!scrubbing) local.play()
                    }
                    // The head is an unsigned 32-bit count held in an Int, so the difference is
                    // masked to stay non-negative across wrap-around.
                    val raw = (local.playbackHeadPosition - headBase).toLong() and 0xFFFF_FFFFL
                    val sent = (startSample + raw).coerceAtMost(clip.samples.size.toLong())
                    onProgress((sent.toFloat() / maxOf(1, clip.sourceLength)).coerceIn(0f, 1f))
                    // Ends only when not scrubbing, the whole clip has been heard and no seek is
                    // waiting, so a late seek can still restart playback.
                    if (!scrubbing && sent >= clip.samples.size && pendingSeek == null) break
                    Thread.sleep(20)
                }
            } catch (_: Exception) {
            } finally {
                // A stale session leaves the track and the finished callback to whichever call
                // superseded it; an exception ends the session the same way as completion.
                if (session == generation) {
                    releaseTrack()
                    onFinished()
                }
            }
        }
    }

    /**
     * Streams the event through the noise filter chunk by chunk, reading the
     * current cutoffs again for every chunk.
     */
    fun playWithLiveFilter(
        event: ShortArray,
        sourceRate: Int,
        onProgress: (Float) -> Unit,
        onFinished: () -> Unit,
        startFraction: Float = 0f,
        noiseCutoffsDb: () -> FloatArray,
    ) {
        stop()
        val session = ++generation
        val playbackRate = sourceRate / EXPANSION_FACTOR
        thread(name = "BatLiveSpectralGate", isDaemon = true) {
            // With no samples there is nothing to play, and event.lastIndex below would be -1.
            if (event.isEmpty()) {
                if (session == generation) { releaseTrack(); onFinished() }
                return@thread
            }
            try {
                val startSample = (startFraction.coerceIn(0f, 1f) * event.size).toInt()
                    .coerceIn(0, event.lastIndex)

                // The gain is estimated once from the centred source, so every
                // chunk is amplified by the same factor.
                var sourceMean = 0.0
                for (sample in event) sourceMean += sample
                sourceMean /= event.size
                var sourcePeak = 1.0
                for (sample in event) sourcePeak = maxOf(sourcePeak, abs(sample - sourceMean))
                // Starting the peak at 1 keeps the division finite; a peak deviation of 6500 gives
                // 26000 / 6500 = 4, while any peak under 3250 is held at 8.
                val filterGain = minOf(8.0, 26_000.0 / sourcePeak)
                val stream = PlaybackNoiseFilter.Stream(event.size, { event[it] - sourceMean }, startSample)
                stream.next(noiseCutoffsDb())
                val local = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(playbackRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                    .setBufferSizeInBytes(maxOf(4096, AudioTrack.getMinBufferSize(
                        playbackRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                synchronized(this) {
                    if (session != generation) {
                        local.release()
                        return@thread
                    }
                    track = local
                }
                local.play()

                val gated = ShortArray(1024)
                var rendered = 0
                val total = event.size - startSample
                while (rendered < total && session == generation) {
                    // Cutoffs are read afresh for each chunk so changes take effect during
                    // playback; at most 1024 samples of each chunk are used.
                    val sourceChunk = stream.next(noiseCutoffsDb())
                    val count = minOf(gated.size, total - rendered)
                    for (i in 0 until count) {
                        val amplified = sourceChunk[i] * filterGain
                        gated[i] = amplified.toInt().coerceIn(-32768, 32767).toShort()
                    }
                    var pushed = 0
                    while (pushed < count && session == generation) {
                        val wrote = local.write(gated, pushed, count - pushed, AudioTrack.WRITE_BLOCKING)
                        // A zero or negative result stops the inner loop, and the check below then
                        // ends rendering.
                        if (wrote <= 0) break
                        pushed += wrote
                    }
                    if (pushed < count) break
                    rendered += count
                    // The stream track's head counts from zero, so startSample maps it back to an
                    // event index.
                    val heard = (startSample + (local.playbackHeadPosition.toLong() and 0xFFFF_FFFFL))
                        .coerceAtMost(event.size.toLong())
                    onProgress((heard.toFloat() / event.size).coerceIn(0f, 1f))
                }
                // Drain only the samples genuinely accepted by this track; its
                // playback head counts from zero at the start of this stream.
                while (session == generation &&
                    (local.playbackHeadPosition.toLong() and 0xFFFF_FFFFL) < rendered
                ) {
                    val heard = (startSample + (local.playbackHeadPosition.toLong() and 0xFFFF_FFFFL))
                        .coerceAtMost(event.size.toLong())
                    onProgress((heard.toFloat() / event.size).coerceIn(0f, 1f))
                    Thread.sleep(20)
                }
                // Reached after a full render or a failed write, but not when superseded.
                if (session == generation) onProgress(1f)
            } catch (_: Exception) {
            } finally {
                if (session == generation) {
                    releaseTrack()
                    onFinished()
                }
            }
        }
    }

    fun stop() {
        // Bumping the counter first makes running workers stale, so one that checks afterwards
        // skips onFinished.
        generation++
        pendingSeek = null
        releaseTrack()
    }

    /**
     * Reads and clears under the same lock as seekTo, so a seek set concurrently is not lost
     * between the read and the clear.
     */
    @Synchronized private fun takeSeek(): SeekRequest? = pendingSeek.also { pendingSeek = null }

    /** Full clip for one-shot playback. Centres the capture before amplification. */
    private fun prepareFullClip(event: ShortArray, noiseCutoffsDb: FloatArray?): ExpandedClip {
        // Subtracting the mean keeps a constant offset from being amplified; an empty event uses 0
        // to avoid dividing by zero.
        val dc = if (event.isEmpty()) 0.0 else event.sumOf { it.toDouble() } / event.size
        val processed = if (noiseCutoffsDb != null && noiseCutoffsDb.isNotEmpty()) {
            val centred = DoubleArray(event.size) { event[it] - dc }
            PlaybackNoiseFilter.apply(centred, noiseCutoffsDb)
        } else {
            DoubleArray(event.size) { event[it] - dc }
        }.map { it.toInt().coerceIn(-32768, 32767).toShort() }.toShortArray()
        // A peak of 13000 gives a gain of 2; a silent clip divides by zero to infinity and is held
        // at 8.
        val peak = processed.maxOfOrNull { abs(it.toInt()) } ?: 1
        val gain = minOf(8f, 26_000f / peak)
        for (i in processed.indices) {
            processed[i] = (processed[i] * gain).toInt().coerceIn(-32768, 32767).toShort()
        }
        return ExpandedClip(processed, 0, event.size)
    }

    /**
     * Shares its lock with the check-and-assign in both play paths, so a new track is either
     * refused there or assigned and then released here; stop errors are ignored so release still
     * runs.
     */
    @Synchronized private fun releaseTrack() {
        track?.let {
            try { it.stop() } catch (_: Exception) {}
            it.release()
        }
        track = null
    }

    private data class SeekRequest(val fraction: Float, val scrubbing: Boolean)
}
