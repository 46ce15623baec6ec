/*
 * Plays the demo recording from RecordingRepository on a background thread at real-time pace. The
 * audio goes through FftProcessor for spectra and detection, and through BatEventRecorder to
 * capture one event. Each start bumps a generation counter, and every callback checks it, so after
 * stop or a newer start the old thread's output is silenced and its loop ends at the next block.
 * The detector is first primed with the recording's final second. Blocks of 4096 samples then pass
 * through the FFT, a possible fallback trigger and the recorder, followed by a flush phase that
 * repeats the last second while the event is still filling. onFinished reports whether an event
 * completed, plus any failure message.
 */
package com.example.batsrus

import android.content.Context
import android.os.SystemClock
import kotlin.concurrent.thread

class DemoPlayback(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Volatile because the worker thread reads these fields while the caller's thread writes them.
     */
    @Volatile
    var playing: Boolean = false
        private set
    @Volatile
    private var generation = 0

    fun start(
        onStarted: (Int) -> Unit,
        onSpectrum: (FloatArray, BatAnalysis) -> Unit,
        onEventStarted: (Float) -> Unit,
        onEventComplete: (ShortArray, Int, Float) -> Unit,
        onFinished: (Boolean, String?) -> Unit,
    ) {
        if (playing) return
        generation += 1
        // The worker compares this captured value with generation before every callback to tell
        // whether it is still the current run.
        val generationAtStart = generation
        playing = true
        thread(name = "PengyBatDemo", isDaemon = true) {
            var eventPlayed = false
            var failureMessage: String? = null
            try {
                val demo = RecordingRepository.demo(appContext)
                val wave = RecordingRepository.read(appContext, demo)
                val detector = BatDetector(wave.sampleRate, FftProcessor.FFT_SIZE)
                primeDetector(detector, wave)
                // A stop during priming ends the thread here, and the finally block then skips
                // onFinished because the generation has changed.
                if (generationAtStart != generation) return@thread
                onStarted(wave.sampleRate)
                var wasDetected = false
                var wasEventTriggered = false
                val recorder = BatEventRecorder(
                    sampleRate = wave.sampleRate,
                    onEventStarted = { frequency, _ ->
                        if (generationAtStart == generation) onEventStarted(frequency)
                    },
                    onEventComplete = { event, frequency, _ ->
                        if (generationAtStart == generation) {
                            eventPlayed = true
                            onEventComplete(event, wave.sampleRate, frequency)
                        }
                    },
                )
                val processor = FftProcessor { magnitudes ->
                    val analysis = detector.analyse(magnitudes)
                    if (generationAtStart == generation) onSpectrum(magnitudes, analysis)
                    // Triggers only on the rising edge of a detection, and at most once per
                    // playback. wasEventTriggered records whether the recorder actually accepted
                    // the trigger.
                    if (analysis.detected && !wasDetected && !wasEventTriggered) {
                        recorder.trigger(analysis.peakFrequencyHz, heterodyneEnabled = false)
                        wasEventTriggered = recorder.isRecording
                    }
                    wasDetected = analysis.detected
                }

                val block = ShortArray(4096)
                val startedAtMillis = SystemClock.elapsedRealtime()
                var position = 0
                while (position < wave.samples.size && generationAtStart == generation) {
                    val count = minOf(block.size, wave.samples.size - position)
                    wave.samples.copyInto(block, startIndex = position, endIndex = position + count)
                    // The FFT runs before recorder.addSamples, so a detection in this block starts
                    // the event first and the block lands in the event as well as the ring.
                    processor.addSamples(block, count)
                    // Falls back to a fixed-frequency event once a second has played without a detection.
                    if (!wasEventTriggered && position >= wave.sampleRate) {
                        recorder.trigger(65_000f, heterodyneEnabled = false)
                        wasEventTriggered = recorder.isRecording
                    }
                    recorder.addSamples(block, count)
                    position += count
                    waitForRealTime(startedAtMillis, position, wave.sampleRate)
                }

                // Keeps feeding the last second of audio until the running event is complete.
                var flushedSamples = 0
                // For a wave shorter than a second, flushStart is 0 and the whole wave is cycled.
                val flushStart = maxOf(0, wave.samples.size - wave.sampleRate)
                // The flush gives up after one second of extra audio even if the event has not
                // filled, so onFinished can then report no event.
                while (recorder.isRecording && flushedSamples < wave.sampleRate && generationAtStart == generation) {
                    // Each pass takes the next block of the last second, which starts again on a demo
                    // shorter than a second.
                    val from = flushStart + flushedSamples % (wave.samples.size - flushStart)
                    val count = minOf(block.size, wave.samples.size - from)
                    wave.samples.copyInto(block, startIndex = from, endIndex = from + count)
                    processor.addSamples(block, count)
                    recorder.addSamples(block, count)
                    // position keeps growing, so pacing stays measured from the original start
                    // time.
                    position += count
                    flushedSamples += count
                    waitForRealTime(startedAtMillis, position, wave.sampleRate)
                }
            } catch (exception: Exception) {
                // Uses a string resource when the exception carries no message.
                failureMessage = exception.message ?: appContext.getString(R.string.demo_failed_short)
            } finally {
                // Only the current generation clears playing and reports, so an old thread
                // finishing late cannot turn playing off under a newer run.
                if (generationAtStart == generation) {
                    playing = false
                    onFinished(eventPlayed, failureMessage)
                }
            }
        }
    }

    fun stop() {
        // Does not wait for the thread; it only invalidates it, so the worker may finish its
        // current block before it notices.
        generation += 1
        playing = false
    }

    private fun primeDetector(detector: BatDetector, wave: WaveData) {
        // Takes the last second, or the whole wave if it is shorter. Feeding it twice lets a short
        // context still fill a frame: 1500 samples buffer on the first pass, and the second pass
        // completes 2048 and yields one spectrum.
        val contextStart = maxOf(0, wave.samples.size - wave.sampleRate)
        val context = wave.samples.copyOfRange(contextStart, wave.samples.size)
        if (context.isEmpty()) return
        val processor = FftProcessor { detector.analyse(it) }
        repeat(2) { processor.addSamples(context, context.size) }
    }

    private fun waitForRealTime(startedAtMillis: Long, processedSamples: Int, sampleRate: Int) {
        // Target time comes from the sample count: 96000 samples at 48000 Hz is 2000 ms after
        // start. Sleeping happens only when ahead, so lag is absorbed by skipping sleeps.
        val targetElapsedMillis = startedAtMillis + processedSamples * 1_000L / sampleRate
        val remainingMillis = targetElapsedMillis - SystemClock.elapsedRealtime()
        if (remainingMillis > 0L) SystemClock.sleep(remainingMillis)
    }
}
