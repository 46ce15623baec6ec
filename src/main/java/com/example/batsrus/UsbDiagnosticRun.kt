/*
 * Runs a timed USB audio check on a daemon thread while accept feeds samples in from the capture
 * path, both guarded by sampleLock. The worker switches to setting 0 and settles for one second.
 * It then records a drop baseline, enters RUNNING and switches to setting 1. It monitors for up to
 * 30 seconds and then derives a verdict. A finally block always tries to restore the prior source.
 * The volatile fields let other threads poll progress and the result.
 */
package com.example.batsrus

import android.os.SystemClock
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Switches the Pengy source and checks the incoming USB audio with a packet verifier,
 * then restores the previous source.
 */
class UsbDiagnosticRun(
    private val capture: NativeUsbCapture,
    private val restoreSource: Int,
    private val onSourceChanged: (Int) -> Unit,
    private val onFinished: (Boolean) -> Unit,
) {
    enum class Phase { PREPARING, RUNNING, FINISHED }
    enum class Verdict { PASSED, ERRORS, NO_DATA, INSUFFICIENT, CANCELLED, START_FAILED, STREAM_STOPPED }

    val verifier = UsbPacketVerifier(240)
    @Volatile var phase = Phase.PREPARING; private set
    @Volatile var running = false; private set
    @Volatile var elapsedSeconds = 0; private set
    @Volatile var verdict: Verdict? = null; private set
    @Volatile var queueDrops = 0L; private set
    @Volatile var measuredSampleRate = 0; private set
    @Volatile var restoreFailed = false; private set
    @Volatile private var cancelled = false
    @Volatile private var lastAudioAt = 0L
    private var firstMarkerAt = 0L
    private var queueBaseline = 0L
    private val sampleLock = Any()

    fun accept(samples: ShortArray, count: Int) {
        synchronized(sampleLock) {
            // During PREPARING, samples only refresh lastAudioAt and are not verified.
            if (!running || phase == Phase.FINISHED) return
            lastAudioAt = SystemClock.elapsedRealtime()
            if (phase == Phase.RUNNING) {
                verifier.add(samples, count)
                // The first marker time anchors the span used for the rate and timing checks.
                if (firstMarkerAt == 0L && verifier.snapshot().markers > 0) firstMarkerAt = lastAudioAt
            }
        }
    }

    /**
     * This only raises a flag; the worker notices it on its next 50 ms or 100 ms poll.
     */
    fun cancel() { cancelled = true }

    fun start() {
        // A run cannot be started twice or restarted after finishing.
        if (running || phase == Phase.FINISHED) return
        running = true
        // This resets the stall clock so stale timestamps cannot trip the 2 s check.
        lastAudioAt = SystemClock.elapsedRealtime()
        thread(name = "PengyUsbDiagnostic", isDaemon = true) {
            try {
                if (!capture.setPengySetting(0)) { verdict = Verdict.START_FAILED; return@thread }
                onSourceChanged(0)
                val settleUntil = SystemClock.elapsedRealtime() + 1_000L
                while (!cancelled && SystemClock.elapsedRealtime() < settleUntil) Thread.sleep(50L)
                if (cancelled) { verdict = Verdict.CANCELLED; return@thread }
                // Only drops after this point count against the run.
                queueBaseline = capture.droppedSampleBlocks
                val runStartedAt = SystemClock.elapsedRealtime()
                phase = Phase.RUNNING
                if (!capture.setPengySetting(1)) { verdict = Verdict.START_FAILED; return@thread }
                onSourceChanged(1)
                while (!cancelled) {
                    val now = SystemClock.elapsedRealtime()
                    val elapsedMs = now - runStartedAt
                    elapsedSeconds = (elapsedMs / 1000L).toInt().coerceAtMost(30)
                    queueDrops = (capture.droppedSampleBlocks - queueBaseline).coerceAtLeast(0L)
                    // More than 2 s without any accept call ends the run as STREAM_STOPPED.
                    if (now - lastAudioAt > 2_000L) { verdict = Verdict.STREAM_STOPPED; break }
                    if (elapsedMs >= 30_000L) break
                    Thread.sleep(100L)
                }
                if (cancelled) verdict = Verdict.CANCELLED
                // An early verdict skips analysis, but the finally block still restores the
                // source.
                if (verdict != null) return@thread
                val snapshot = synchronized(sampleLock) {
                    // Setting FINISHED under the lock guarantees no accept adds packets after the
                    // snapshot.
                    phase = Phase.FINISHED
                    queueDrops = (capture.droppedSampleBlocks - queueBaseline).coerceAtLeast(0L)
                    verifier.snapshot()
                }
                val markerSpanMs = when {
                    firstMarkerAt > 0L -> SystemClock.elapsedRealtime() - firstMarkerAt
                    else -> 0L
                }
                if (markerSpanMs > 0L) {
                    // For example, 30,000 packets over a 30,000 ms span gives 240,000.
                    measuredSampleRate = (snapshot.packets * 240_000L / markerSpanMs).toInt()
                }
                // Any corruption or queue drop fails; incomplete coverage or timing drift
                // is reported as insufficient.
                verdict = when {
                    snapshot.hasErrors() || queueDrops > 0 -> Verdict.ERRORS
                    snapshot.markers == 0L -> Verdict.NO_DATA
                    // Packets should roughly equal elapsed milliseconds: 29,500 over 30,000 ms
                    // passes, but 28,900 does not.
                    !snapshot.hasFullSweep() || markerSpanMs < 25_000L ||
                        abs(snapshot.packets - markerSpanMs) > 1_000L -> Verdict.INSUFFICIENT
                    else -> Verdict.PASSED
                }
            } catch (e: Exception) {
                // Any exception outside cancellation is reported as a stopped stream.
                verdict = if (cancelled) Verdict.CANCELLED else Verdict.STREAM_STOPPED
            } finally {
                synchronized(sampleLock) { phase = Phase.FINISHED }
                // A throwing restore counts as a failed restore.
                val restored = runCatching { capture.setPengySetting(restoreSource) }.getOrDefault(false)
                restoreFailed = !restored
                if (restored) onSourceChanged(restoreSource)
                running = false
                // The callback receives the restore outcome, not the verdict.
                onFinished(restored)
            }
        }
    }
}
