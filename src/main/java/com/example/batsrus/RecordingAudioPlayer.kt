/*
 * Plays 16-bit mono PCM at 48 kHz in one of two ways: the source is low-pass filtered and
 * decimated, then played from a static track, or it is streamed block by block through a
 * heterodyne processor. Every play first calls stop and then takes a new generation number. The
 * worker thread compares that number with the current one to quit once it is superseded, and only
 * a current worker releases the track and calls onFinished. Tracks are published and released
 * under the instance monitor, so a stop on another thread always sees the published track. Changes
 * to the tuning frequency reach the live processor.
 */
package com.example.batsrus

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.sin

class RecordingAudioPlayer {

    /**
     * Incremented by stop and again by each play. A worker whose captured value differs has been
     * superseded.
     */
    @Volatile private var generation = 0
    @Volatile private var track: AudioTrack? = null
    @Volatile private var heterodyneProcessor: HeterodyneProcessor? = null

    /**
     * The setter forwards the new value to a running heterodyne processor, so retuning takes
     * effect during playback.
     */
    var tuningFrequencyHz: Float = 45_000f
        set(value) {
            field = value
            heterodyneProcessor?.setTuningFrequencyHz(value)
        }

    fun playNormal(
        samples: ShortArray,
        sourceRate: Int,
        onProgress: (Float) -> Unit,
        onFinished: () -> Unit,
    ) {
        stop()
        val thisGeneration = ++generation
        thread(start = true, isDaemon = true, name = "BatNormalPlayback") {
            try {
                val playable = downsampleNormal(samples, sourceRate)
                playStatic(playable, OUTPUT_RATE, thisGeneration, onProgress)
            } catch (_: Exception) {
            } finally {
                finish(thisGeneration, onFinished)
            }
        }
    }

    fun playHeterodyne(
        samples: ShortArray,
        sourceRate: Int,
        frequencyHz: Float,
        onProgress: (Float) -> Unit,
        onFinished: () -> Unit,
        startFraction: Float = 0f,
    ) {
        stop()
        // Set before the thread starts, so the processor built inside the thread reads this
        // frequency.
        tuningFrequencyHz = frequencyHz
        val thisGeneration = ++generation
        thread(start = true, isDaemon = true, name = "BatHetPlayback") {
            var processor: HeterodyneProcessor? = null
            try {
                processor = HeterodyneProcessor(sourceRate).apply {
                    setTuningFrequencyHz(this@RecordingAudioPlayer.tuningFrequencyHz)
                }
                heterodyneProcessor = processor
                val minimum = AudioTrack.getMinBufferSize(
                    OUTPUT_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                val active = buildTrack(
                    sampleRate = OUTPUT_RATE,
                    bufferSize = maxOf(minimum * 2, 16_384),
                    mode = AudioTrack.MODE_STREAM,
                )
                // A stop or newer play may have happened while the track was built; release it
                // instead of publishing it. Under releaseTrack's lock, so a stop releases what was
                // published.
                synchronized(this) {
                    if (thisGeneration != generation) {
                        active.release()
                        return@thread
                    }
                    track = active
                }
                active.play()

                // Integer ratio of source to output rate, for example 192,000 / 48,000 = 4. It is
                // used to map output frames back to source samples.
                val decimation = sourceRate / OUTPUT_RATE
                // Start on a source sample aligned to the output decimation.
                val firstSourceSample =
                    (((samples.size * startFraction.coerceIn(0f, 1f)).toInt() / decimation) * decimation)
                        .coerceIn(0, samples.size)
                // Example: 100,003 samples, startFraction 0.5 and decimation 4 give 50,001, then
                // 50,001 / 4 * 4 = 50,000 as the start.
                var position = firstSourceSample
                var submitted = 0L
                while (position < samples.size && thisGeneration == generation) {
                    val count = minOf(SOURCE_BLOCK_SAMPLES, samples.size - position)
                    val block = processor.process(samples, position, count)
                    if (block.isNotEmpty()) {
                        val written = active.write(block, 0, block.size, AudioTrack.WRITE_BLOCKING)
                        // A negative result is an AudioTrack error code, so streaming stops.
                        if (written < 0) break
                        submitted += written
                    }
                    position += count
                    // Progress counts frames already played, not frames queued. Example: start
                    // 50,000, head 10,000 and decimation 4 give 90,000 / 100,003 ≈ 0.9.
                    onProgress(
                        (
                            (
                                firstSourceSample +
                                    active.playbackHeadPosition.toLong() * decimation
                                ).toFloat() / maxOf(1, samples.size)
                        ).coerceIn(0f, 1f)
                    )
                }
                // Waits until the track has played every frame written, which for mono is the
                // number of shorts submitted.
                while (
                    thisGeneration == generation &&
                    active.playState == AudioTrack.PLAYSTATE_PLAYING &&
                    active.playbackHeadPosition.toLong() < submitted
                ) {
                    onProgress(
                        (
                            (
                                firstSourceSample + active.playbackHeadPosition.toLong() * decimation
                            ).toFloat() / maxOf(1, samples.size)
                        ).coerceIn(0f, 1f)
                    )
                    Thread.sleep(20)
                }
            } catch (_: Exception) {
            } finally {
                // Cleared only if still this worker's processor, because a newer playback may have
                // installed its own.
                if (heterodyneProcessor === processor) heterodyneProcessor = null
                finish(thisGeneration, onFinished)
            }
        }
    }

    fun stop() {
        // Bumping the generation makes running workers leave their loops and skip finish.
        generation++
        heterodyneProcessor = null
        releaseTrack()
    }

    /**
     * Removes the clip's mean, then runs a 127-tap FIR over a circular history. It computes the
     * filter only on every decimation-th input sample, which is where phase is 0.
     */
    private fun downsampleNormal(samples: ShortArray, sourceRate: Int): ShortArray {
        require(BatAudioRates.isSupported(sourceRate)) {
            "Unsupported normal-playback input rate: $sourceRate"
        }
        require(sourceRate % OUTPUT_RATE == 0) {
            "Normal-playback input rate must be a multiple of 48000"
        }
        if (samples.isEmpty()) return ShortArray(0)
        val decimation = sourceRate / OUTPUT_RATE
        val coefficients = lowPassCoefficients(sourceRate)
        val history = DoubleArray(coefficients.size)
        var historyIndex = 0
        // Ceiling division. Example: 10 samples with decimation 4 give outputs at inputs 0, 4 and
        // 8, so the size is 3.
        val output = ShortArray((samples.size + decimation - 1) / decimation)
        var outputIndex = 0
        var phase = 0
        // The mean is taken over the whole clip, so a DC offset does not pass through the filter.
        val dc = samples.sumOf { it.toLong() }.toDouble() / samples.size

        for (sample in samples) {
            history[historyIndex] = sample.toDouble() - dc
            if (phase == 0) {
                var acc = 0.0
                // Walks backward from the newest sample and wraps at index 0, pairing coefficient
                // k with the sample k steps back.
                var valueIndex = historyIndex
                for (coefficient in coefficients) {
                    acc += coefficient * history[valueIndex]
                    valueIndex--
                    if (valueIndex < 0) valueIndex = history.lastIndex
                }
                // Clamped to the 16-bit range before the narrowing conversion.
                output[outputIndex++] = acc.coerceIn(-32768.0, 32767.0).toInt().toShort()
            }
            historyIndex = (historyIndex + 1) % history.size
            phase = (phase + 1) % decimation
        }
        return if (outputIndex == output.size) output else output.copyOf(outputIndex)
    }

    /**
     * Builds a Hamming-windowed sinc low-pass with the cutoff as a fraction of the source rate.
     * Example: 20,000 / 384,000 ≈ 0.052, centred on tap 63.
     */
    private fun lowPassCoefficients(sourceRate: Int): DoubleArray {
        val taps = DoubleArray(NORMAL_FILTER_TAPS)
        val cutoff = NORMAL_LOW_PASS_HZ / sourceRate.toDouble()
        var sum = 0.0
        val center = (NORMAL_FILTER_TAPS - 1) / 2
        for (index in taps.indices) {
            val offset = index - center
            val sinc = if (offset == 0) {
                2.0 * cutoff
            } else {
                sin(2.0 * kotlin.math.PI * cutoff * offset) / (kotlin.math.PI * offset)
            }
            val hamming = 0.54 - 0.46 * cos(2.0 * kotlin.math.PI * index / (taps.size - 1))
            taps[index] = sinc * hamming
            sum += taps[index]
        }
        // Normalising so the taps sum to 1 gives unity gain at DC.
        for (index in taps.indices) taps[index] /= sum
        return taps
    }

    /**
     * A static track holds the whole clip, so the buffer is two bytes per 16-bit sample.
     */
    private fun playStatic(
        samples: ShortArray,
        sampleRate: Int,
        thisGeneration: Int,
        onProgress: (Float) -> Unit,
    ) {
        if (samples.isEmpty()) return
        val active = buildTrack(
            sampleRate = sampleRate,
            bufferSize = samples.size * 2,
            mode = AudioTrack.MODE_STATIC,
        )
        // Same publish-or-release check as the heterodyne path, under the monitor that
        // releaseTrack also holds.
        synchronized(this) {
            if (thisGeneration != generation) {
                active.release()
                return
            }
            track = active
        }
        active.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
        active.play()
        // Polls every 20 ms until the track reaches the end, stops playing or is superseded.
        while (
            thisGeneration == generation &&
            active.playState == AudioTrack.PLAYSTATE_PLAYING &&
            active.playbackHeadPosition < samples.size
        ) {
            onProgress((active.playbackHeadPosition.toFloat() / samples.size).coerceIn(0f, 1f))
            Thread.sleep(20)
        }
    }

    private fun buildTrack(sampleRate: Int, bufferSize: Int, mode: Int): AudioTrack {
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(mode)
            .build()
    }

    private fun finish(thisGeneration: Int, onFinished: () -> Unit) {
        // A stale worker returns here, so it neither releases the newer track nor calls the newer
        // callback.
        if (thisGeneration != generation) return
        releaseTrack()
        onFinished()
    }

    @Synchronized
    private fun releaseTrack() {
        track?.let {
            try {
                // A failing stop is ignored so that release still runs.
                it.stop()
            } catch (_: Exception) {
            }
            it.release()
        }
        track = null
    }

    companion object {
        /**
         * The output rate is fixed. Normal playback requires the source rate to be a multiple of
         * it.
         */
        private const val OUTPUT_RATE = 48_000
        private const val NORMAL_LOW_PASS_HZ = 20_000.0
        private const val NORMAL_FILTER_TAPS = 127
        private const val SOURCE_BLOCK_SAMPLES = 4_096
    }
}
