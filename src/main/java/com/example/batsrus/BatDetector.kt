/*
 * Finds bat calls in a stream of per-frame spectra, with levels in dB per FFT bin, by comparing
 * each bin with a slowly adapting per-bin baseline and a smoothed median noise floor. Each analyse
 * call finds the strongest rise between 20 kHz and the usable top bin. Runs of candidate frames
 * are grouped into pulses, and pulses are grouped into trains by start interval and frequency. A
 * second tracker, LowFrequencyTrain, does the same for 8–20 kHz. The first call, and any call
 * where the spectrum size changes, only seeds the baseline. All state lives in fields, so frames
 * must arrive in time order from a single stream.
 */
package com.example.batsrus

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.pow

/**
 * Bin width is sampleRate / fftSize. Every analyse call changes the shared pulse, train, baseline
 * and cooldown state.
 */
class BatDetector(
    private val sampleRate: Int,
    private val fftSize: Int
) {
    /**
     * The defaults mean "nothing found": analyse treats frequencyHz 0, peakDb -140 and
     * riseAboveBackgroundDb 0 as absent and reports values from the current frame instead.
     */
    private data class TrainResult(
        val detected: Boolean = false,
        val frequencyHz: Float = 0f,
        val intervalMs: Float = 0f,
        val pulseCount: Int = 0,
        val peakDb: Float = -140f,
        val riseAboveBackgroundDb: Float = 0f,
        val likelyCommonPip: Boolean = false,
        val suppressedCommonPip: Boolean = false,
        val likelyHorseshoe: Boolean = false,
        val likelyLargeBat: Boolean = false
    )

    /**
     * Clears pulse and train progress in both bands. The baseline, noise floor, framesSeen and
     * common-pip cooldown are kept, so no new learning period starts.
     */
    fun resetDetection() {
        resetPulse()
        resetTrain()
        lowFrequencyTrain.reset()
    }

    /**
     * Steps in order: update the floor, find the high-band peak and its concentration, run the
     * low-band tracker, advance or close the high-band pulse, then let the baseline follow the
     * frame. The baseline update comes last so this frame's peak is measured against the old
     * baseline.
     */
    fun analyse(spectrum: FloatArray): BatAnalysis {
        // The coerceIn calls below need lastIndex of at least 1, so shorter spectra get a fixed
        // empty result.
        if (spectrum.size < 2) return BatAnalysis(
            false, 0f, -140f, -140f, -88f, 0f, false, false, 0, 0f,
            false, false, false, false
        )

        // For example, 384000 Hz with fftSize 2048 gives 187.5 Hz per bin: hetLow is 106 and
        // hardwareHigh is 693.
        val binWidth = sampleRate.toFloat() / fftSize
        val largeBatLow = (LARGE_BAT_LOW_HZ / binWidth).toInt().coerceIn(1, spectrum.lastIndex)
        val lowFrequencyBin = (LOW_FREQUENCY_HZ / binWidth).toInt()
        val largeBatHigh = lowFrequencyBin.coerceIn(largeBatLow, spectrum.lastIndex)
        val hetLow = lowFrequencyBin.coerceIn(1, spectrum.lastIndex)
        // The top is capped at Nyquist. Coercing it to at least hetLow keeps every scan range
        // non-empty, even for short spectra.
        val hardwareHigh = (minOf(MAXIMUM_FREQUENCY_HZ, sampleRate / 2f) / binWidth)
            .toInt().coerceIn(hetLow, spectrum.lastIndex)
        val broadbandCount = hardwareHigh - hetLow + 1

        // This runs on the first call, because baseline starts empty, and whenever the bin count
        // changes. It rebuilds the scratch array and restarts learning.
        if (baseline.size != spectrum.size) {
            baseline = spectrum.copyOf()
            // Scratch space for the median of either band.
            noiseSamples = FloatArray(maxOf(broadbandCount, largeBatHigh - largeBatLow + 1))
            noiseFloorDb = medianLevel(spectrum, hetLow, hardwareHigh)
            framesSeen = 1
            resetPulse()
            resetTrain()
            lowFrequencyTrain.reset()
            commonPipCooldownFrames = 0
            return BatAnalysis(
                false, 45_000f, noiseFloorDb, noiseFloorDb,
                max(MINIMUM_PEAK_DBFS, noiseFloorDb + SIGNAL_ABOVE_FLOOR_DB),
                0f, false, true, 0, 0f, false, false, false, false
            )
        }

        // The floor moves 6% of the way toward each frame's median: from -100 with a frame median
        // of -90, it becomes -99.4.
        val frameFloor = medianLevel(spectrum, hetLow, hardwareHigh)
        noiseFloorDb += FLOOR_SMOOTHING * (frameFloor - noiseFloorDb)

        // The peak is chosen by rise over baseline, not by absolute level, so steady tones already
        // in the baseline are skipped. With equal rises, the lowest bin wins, because the
        // comparison is strict.
        var bestBin = hetLow
        var bestRise = spectrum[hetLow] - baseline[hetLow]
        var peakDb = spectrum[hetLow]
        for (bin in hetLow..hardwareHigh) {
            val rise = spectrum[bin] - baseline[bin]
            if (rise > bestRise) {
                bestBin = bin
                bestRise = rise
                peakDb = spectrum[bin]
            }
        }

        // Concentration is the share of above-baseline linear power within ±6 kHz of the best bin,
        // out of all such power in the band. Broadband clicks spread their power and score low.
        val halfWidthBins = (CONCENTRATION_HALF_WIDTH_HZ / binWidth).toInt()
        var peakEnergy = 0.0
        var neighbourhoodEnergy = 0.0
        for (bin in hetLow..hardwareHigh) {
            // dB values are converted to linear power before subtracting. Bins below baseline add
            // nothing instead of cancelling other bins.
            val energy = max(
                0.0,
                10.0.pow(spectrum[bin] / 10.0) -
                    10.0.pow(baseline[bin] / 10.0)
            )
            peakEnergy += energy
            if (abs(bin - bestBin) <= halfWidthBins) neighbourhoodEnergy += energy
        }

        val concentration =
            if (peakEnergy > 0.0) (neighbourhoodEnergy / peakEnergy).toFloat() else 0f
        // With a floor of -115 the threshold is -100, the minimum; with a floor of -95 it is -86.
        val thresholdDb = max(MINIMUM_PEAK_DBFS, noiseFloorDb + SIGNAL_ABOVE_FLOOR_DB)

        val signalCandidate =
            peakDb >= thresholdDb && bestRise >= SIGNAL_ABOVE_LOCAL_BACKGROUND_DB
        val broadbandCandidate =
            signalCandidate && concentration < MIN_SPECTRAL_CONCENTRATION
        // Frames are 1024 samples apart.
        val learning = framesSeen < sampleRate * LEARNING_SECONDS / FftProcessor.HOP_SIZE
        // If HOP_SIZE is 1024, learning at 384 kHz lasts 750 frames. No pulse or low-band
        // candidate is accepted until then.
        val pulseCandidate = !learning && signalCandidate && !broadbandCandidate

        // This median is taken over the 8–20 kHz bins only and acts as the local background for
        // the low band.
        val largeBatFloorDb = medianLevel(spectrum, largeBatLow, largeBatHigh)
        var largeBatBin = largeBatLow
        var largeBatRise = spectrum[largeBatLow] - baseline[largeBatLow]
        var largeBatPeakDb = spectrum[largeBatLow]
        for (bin in largeBatLow..largeBatHigh) {
            val rise = spectrum[bin] - baseline[bin]
            if (rise > largeBatRise) {
                largeBatBin = bin
                largeBatRise = rise
                largeBatPeakDb = spectrum[bin]
            }
        }

        val largeBatHalfWidthBins = (LARGE_BAT_CONCENTRATION_HALF_WIDTH_HZ / binWidth).toInt()
        var largeBatTotalEnergy = 0.0
        var largeBatNeighbourhoodEnergy = 0.0
        // The total runs up to hardwareHigh, so ultrasonic energy in the same frame lowers the
        // low-band concentration.
        for (bin in largeBatLow..hardwareHigh) {
            val energy = max(
                0.0,
                10.0.pow(spectrum[bin] / 10.0) -
                    10.0.pow(baseline[bin] / 10.0)
            )
            largeBatTotalEnergy += energy
            if (abs(bin - largeBatBin) <= largeBatHalfWidthBins) largeBatNeighbourhoodEnergy += energy
        }

        val largeBatConcentration =
            if (largeBatTotalEnergy > 0.0) (largeBatNeighbourhoodEnergy / largeBatTotalEnergy).toFloat() else 0f
        // The low band needs at least -82 dB, 12 dB over its local median, and an 18 dB rise over
        // baseline.
        val largeBatSignal =
            largeBatPeakDb >= max(LARGE_BAT_MINIMUM_DBFS, largeBatFloorDb + SIGNAL_ABOVE_LOCAL_BACKGROUND_DB) &&
                largeBatRise >= LARGE_BAT_RISE_DB
        val largeBatCandidate =
            !learning && largeBatSignal && largeBatConcentration >= LARGE_BAT_MIN_CONCENTRATION
        // This is called on every frame so the low-band pulse timing stays in step with
        // framesSeen. Its result is kept unless the high band reports below.
        var result = lowFrequencyTrain.analyse(
            candidate = largeBatCandidate,
            frame = framesSeen,
            frequencyHz = largeBatBin * binWidth,
            riseDb = largeBatRise,
            peakDb = largeBatPeakDb
        )
        // The cooldown counts down once per frame, whatever the frame contains.
        if (commonPipCooldownFrames > 0) commonPipCooldownFrames--
        var detected = TrainResult()

        // Consecutive candidate frames form one pulse. The pulse keeps the frequency, level and
        // rise of its largest-rise frame.
        if (pulseCandidate) {
            val frequency = bestBin * binWidth
            if (!pulseActive) {
                pulseActive = true
                pulseStartFrame = framesSeen
                pulseLastFrame = framesSeen
                pulseQuietFrames = 0
                pulsePeakRise = bestRise
                pulsePeakDb = peakDb
                pulsePeakFrequencyHz = frequency
            } else {
                pulseLastFrame = framesSeen
                pulseQuietFrames = 0
                if (bestRise > pulsePeakRise) {
                    pulsePeakRise = bestRise
                    pulsePeakDb = peakDb
                    pulsePeakFrequencyHz = frequency
                }
            }
            // Every candidate frame may add constant-frequency evidence, which registerPulse
            // checks when the pulse closes.
            addHighCfEvidence(frequency, concentration, peakDb, bestRise)
        } else if (pulseActive) {
            // A pulse ends after two non-candidate frames, so a single-frame dropout is bridged.
            pulseQuietFrames++
            if (pulseQuietFrames >= QUIET_FRAMES_TO_END_PULSE) {
                val frameCount = pulseLastFrame - pulseStartFrame + 1
                // At 384 kHz with a 1024 hop, this is 30 frames (80 ms). Longer pulses are dropped
                // without touching the train.
                val maxPulseFrames = max(
                    1,
                    ceil(
                        sampleRate * HORSESHOE_MAX_PULSE_MILLISECONDS /
                            (FftProcessor.HOP_SIZE * 1_000f)
                    ).toInt()
                )
                if (frameCount in 1..maxPulseFrames) {
                    detected = registerPulse(
                        pulseStartFrame,
                        pulsePeakFrequencyHz,
                        pulsePeakRise,
                        frameCount
                    )
                }
                resetPulse()
            }
        }

        // A high-band detection, or a suppressed common-pip train, replaces the low-band result
        // for this frame.
        if (detected.detected || detected.suppressedCommonPip) {
            result = detected
        }

        // Short pulses must not enter the baseline; otherwise beats quickly
        // make the real bat signature look ordinary.
        for (bin in spectrum.indices) {
            val alpha = if (spectrum[bin] > baseline[bin]) BASELINE_RISE_RATE
            else BASELINE_FALL_RATE
            // A bin 30 dB above baseline raises it by only 0.06 dB, while a bin 30 dB below lowers
            // it by 2.4 dB.
            baseline[bin] += alpha * (spectrum[bin] - baseline[bin])
        }

        // framesSeen advances only after every frame index above has been used. In the result, a
        // missing frequency, level, rise or interval falls back to this frame's peak or the last
        // train interval. Pulse count is the largest of the three counts.
        framesSeen++

        return BatAnalysis(
            result.detected,
            if (result.frequencyHz > 0f) result.frequencyHz else bestBin * binWidth,
            if (result.peakDb > -140f) result.peakDb else peakDb,
            noiseFloorDb,
            thresholdDb,
            if (result.riseAboveBackgroundDb > 0f)
                result.riseAboveBackgroundDb
            else bestRise,
            broadbandCandidate ||
                (largeBatSignal && !largeBatCandidate),
            learning,
            maxOf(
                result.pulseCount,
                trainPulseCount,
                lowFrequencyTrain.pulseCount
            ),
            if (result.intervalMs > 0f)
                result.intervalMs
            else maxOf(trainLastIntervalMs, lowFrequencyTrain.lastIntervalMs),
            result.likelyCommonPip,
            result.suppressedCommonPip,
            result.likelyHorseshoe,
            result.likelyLargeBat
        )
    }

    /**
     * Called once per closed pulse. A steady high constant-frequency pulse reports at once and
     * clears the train. Otherwise the pulse is checked against the running train, and detection
     * happens when REQUIRED_PULSES pulses line up.
     */
    private fun registerPulse(
        startFrame: Int,
        frequencyHz: Float,
        riseAboveBackgroundDb: Float,
        durationFrames: Int
    ): TrainResult {
        // At 384 kHz with a 1024 hop this is 3 frames. The coerce keeps it at no less than 2.
        val framesIn8Milliseconds = max(
            2,
            ceil(sampleRate * HORSESHOE_MIN_CF_MILLISECONDS /
                (FftProcessor.HOP_SIZE * 1_000f)).toInt()
        )
        // When no frame gave evidence, min is +∞ and max is -∞. The drift is then -∞, but the
        // frame-count test already fails.
        val cfDrift = pulseHighCfMaximumHz - pulseHighCfMinimumHz
        if (
            pulseHighCfFrames >= framesIn8Milliseconds &&
            cfDrift <= HORSESHOE_MAX_CF_DRIFT_HZ
        ) {
            resetTrain()
            return TrainResult(
                detected = true,
                frequencyHz = pulseHighCfFrequencySumHz / pulseHighCfFrames,
                peakDb = pulseHighCfPeakDb,
                riseAboveBackgroundDb = pulseHighCfPeakRiseDb,
                likelyHorseshoe = true
            )
        }

        // At 384 kHz with a 1024 hop this is 18 frames. Pulses over 50 ms end any train.
        val maxPulseFrames = max(1, (sampleRate * MAX_PULSE_MILLISECONDS / (FftProcessor.HOP_SIZE * 1_000f)).toInt())
        if (durationFrames > maxPulseFrames) {
            resetTrain()
            return TrainResult()
        }

        // A pulse with no train before it becomes the first pulse of a new one.
        if (trainPulseCount == 0 || trainPreviousStartFrame < 0) {
            startTrain(startFrame, frequencyHz, riseAboveBackgroundDb)
            return TrainResult()
        }

        // Intervals run from start to start: 30 frames at 384 kHz with a 1024 hop is 80 ms.
        val intervalMilliseconds =
            (startFrame - trainPreviousStartFrame) * FftProcessor.HOP_SIZE * 1_000f / sampleRate
        // Pulses under 40 ms after the previous start are ignored. The train keeps its old start
        // frame.
        if (intervalMilliseconds < MIN_TRAIN_INTERVAL_MS) {
            return TrainResult(intervalMs = intervalMilliseconds)
        }

        val meanFrequency = trainFrequencySumHz / trainPulseCount
        val frequencyDifference = abs(frequencyHz - meanFrequency)
        val intervalChange = abs(intervalMilliseconds - trainLastIntervalMs)
        // The interval-change test applies only once the train holds two pulses, because before
        // that trainLastIntervalMs is 0.
        val continuesTrain = intervalMilliseconds <= MAX_TRAIN_INTERVAL_MS &&
            frequencyDifference <= MAX_TRAIN_FREQUENCY_DIFFERENCE_HZ &&
            (trainPulseCount < 2 || intervalChange <= MAX_INTERVAL_CHANGE_MS)

        // A mismatched pulse does not discard itself: it starts a fresh train.
        if (!continuesTrain) {
            startTrain(startFrame, frequencyHz, riseAboveBackgroundDb)
            return TrainResult(intervalMs = intervalMilliseconds)
        }

        trainPulseCount++
        trainPreviousStartFrame = startFrame
        trainFrequencySumHz += frequencyHz
        trainIntervalSumMs += intervalMilliseconds
        trainRiseSumDb += riseAboveBackgroundDb
        trainLastIntervalMs = intervalMilliseconds

        if (trainPulseCount < REQUIRED_PULSES) {
            return TrainResult(intervalMs = intervalMilliseconds)
        }

        val finalFrequency = trainFrequencySumHz / trainPulseCount
        // N pulses give N-1 intervals. Starts at frames 0, 30 and 61 (384 kHz) give 80 and 82.67
        // ms, a mean of 81.3 ms.
        val finalInterval = trainIntervalSumMs / max(1, trainPulseCount - 1)
        val finalRise = trainRiseSumDb / trainPulseCount
        // A train whose mean rise is under 24 dB reports its frequency and interval but no
        // detection.
        if (finalRise < MIN_TRAIN_MEAN_RISE_DB) {
            resetTrain()
            return TrainResult(
                frequencyHz = finalFrequency,
                intervalMs = finalInterval
            )
        }

        // A 45 kHz train at 81 ms falls inside both ranges. The first such train is detected and
        // starts a cooldown; later ones during the cooldown are flagged as suppressed instead.
        val commonPip = finalFrequency in COMMON_PIP_LOW_HZ..COMMON_PIP_HIGH_HZ &&
            finalInterval in COMMON_PIP_MIN_INTERVAL_MS..COMMON_PIP_MAX_INTERVAL_MS
        val suppressed = commonPip && commonPipCooldownFrames > 0
        if (commonPip && !suppressed) {
            // At 384 kHz with a 1024 hop this is 22500 frames.
            commonPipCooldownFrames = sampleRate * COMMON_PIP_SAVE_INTERVAL_SECONDS / FftProcessor.HOP_SIZE
        }
        resetTrain()
        // pulsePeakDb and pulsePeakRise still hold the closing pulse, because analyse calls
        // resetPulse only after this returns.
        return TrainResult(
            detected = !suppressed,
            frequencyHz = finalFrequency,
            intervalMs = finalInterval,
            peakDb = pulsePeakDb,
            riseAboveBackgroundDb = pulsePeakRise,
            likelyCommonPip = commonPip,
            suppressedCommonPip = suppressed
        )
    }

    /**
     * Makes the given pulse the only member of a train. Interval sums start at zero until a second
     * pulse arrives.
     */
    private fun startTrain(startFrame: Int, frequencyHz: Float, rise: Float) {
        trainPulseCount = 1
        trainPreviousStartFrame = startFrame
        trainFrequencySumHz = frequencyHz
        trainIntervalSumMs = 0f
        trainRiseSumDb = rise
        trainLastIntervalMs = 0f
    }

    /**
     * The infinite and -140 starting values make the first frame's values win every later
     * comparison.
     */
    private fun resetPulse() {
        pulseActive = false
        pulseStartFrame = 0
        pulseLastFrame = 0
        pulseQuietFrames = 0
        pulsePeakRise = Float.NEGATIVE_INFINITY
        pulsePeakDb = -140f
        pulsePeakFrequencyHz = 0f
        pulseHighCfFrames = 0
        pulseHighCfFrequencySumHz = 0f
        pulseHighCfMinimumHz = Float.POSITIVE_INFINITY
        pulseHighCfMaximumHz = Float.NEGATIVE_INFINITY
        pulseHighCfPeakDb = -140f
        pulseHighCfPeakRiseDb = Float.NEGATIVE_INFINITY
    }

    /**
     * A frame counts as evidence only at 70 kHz or above, with concentration of at least 0.68 and
     * a rise of at least 18 dB. The frame count, frequency sum, min/max spread and strongest frame
     * feed the check in registerPulse.
     */
    private fun addHighCfEvidence(
        frequencyHz: Float,
        concentration: Float,
        peakDb: Float,
        rise: Float
    ) {
        if (frequencyHz < HORSESHOE_LOW_HZ ||
            concentration < HORSESHOE_MIN_CONCENTRATION ||
            rise < HORSESHOE_MIN_RISE_DB
        ) return

        pulseHighCfFrames++
        pulseHighCfFrequencySumHz += frequencyHz
        pulseHighCfMinimumHz = minOf(pulseHighCfMinimumHz, frequencyHz)
        pulseHighCfMaximumHz = maxOf(pulseHighCfMaximumHz, frequencyHz)
        if (rise > pulseHighCfPeakRiseDb) {
            pulseHighCfPeakRiseDb = rise
            pulseHighCfPeakDb = peakDb
        }
    }

    /**
     * A previous start of -1 marks that no pulse has been registered.
     */
    private fun resetTrain() {
        trainPulseCount = 0
        trainPreviousStartFrame = -1
        trainFrequencySumHz = 0f
        trainIntervalSumMs = 0f
        trainRiseSumDb = 0f
        trainLastIntervalMs = 0f
    }

    /**
     * Uses the shared scratch array, which analyse sizes for the wider band. Returns the element
     * at count/2, which is the upper middle value when the count is even.
     */
    private fun medianLevel(spectrum: FloatArray, firstBin: Int, lastBin: Int): Float {
        var count = 0
        for (bin in firstBin..lastBin) noiseSamples[count++] = spectrum[bin]
        noiseSamples.sort(fromIndex = 0, toIndex = count)
        return noiseSamples[count / 2]
    }

    /**
     * Frequencies are in Hz, times in ms or s as named, and levels in dB against the spectrum's
     * own scale.
     */
    companion object {
        private const val LOW_FREQUENCY_HZ = 20_000f
        private const val MAXIMUM_FREQUENCY_HZ = 130_000f
        private const val SIGNAL_ABOVE_FLOOR_DB = 9f
        private const val SIGNAL_ABOVE_LOCAL_BACKGROUND_DB = 12f
        private const val MINIMUM_PEAK_DBFS = -100f
        private const val FLOOR_SMOOTHING = 0.06f
        private const val LEARNING_SECONDS = 2
        private const val MAX_PULSE_MILLISECONDS = 50f
        private const val QUIET_FRAMES_TO_END_PULSE = 2
        private const val REQUIRED_PULSES = 3
        private const val MIN_TRAIN_INTERVAL_MS = 40f
        private const val MAX_TRAIN_INTERVAL_MS = 220f
        private const val MAX_TRAIN_FREQUENCY_DIFFERENCE_HZ = 12_000f
        private const val MAX_INTERVAL_CHANGE_MS = 20f
        private const val MIN_TRAIN_MEAN_RISE_DB = 24f

        private const val LARGE_BAT_LOW_HZ = 8_000f
        private const val LARGE_BAT_HIGH_HZ = 20_000f
        private const val LARGE_BAT_CONCENTRATION_HALF_WIDTH_HZ = 2_500f
        private const val LARGE_BAT_MIN_CONCENTRATION = 0.68f
        private const val LARGE_BAT_MINIMUM_DBFS = -82f
        private const val LARGE_BAT_RISE_DB = 18f
        private const val LARGE_BAT_MAX_PULSE_MS = 60f
        private const val LARGE_BAT_REQUIRED_PULSES = 3
        private const val LARGE_BAT_MIN_INTERVAL_MS = 60f
        private const val LARGE_BAT_MAX_INTERVAL_MS = 800f
        private const val LARGE_BAT_MAX_INTERVAL_CHANGE_MS = 120f
        private const val LARGE_BAT_MAX_FREQUENCY_DIFFERENCE_HZ = 4_000f
        private const val LARGE_BAT_MIN_MEAN_RISE_DB = 26f

        private const val COMMON_PIP_LOW_HZ = 40_000f
        private const val COMMON_PIP_HIGH_HZ = 52_000f
        private const val COMMON_PIP_MIN_INTERVAL_MS = 65f
        private const val COMMON_PIP_MAX_INTERVAL_MS = 130f
        private const val COMMON_PIP_SAVE_INTERVAL_SECONDS = 60

        private const val HORSESHOE_LOW_HZ = 70_000f
        private const val CONCENTRATION_HALF_WIDTH_HZ = 6_000f
        private const val MIN_SPECTRAL_CONCENTRATION = 0.55f

        private const val HORSESHOE_MIN_CONCENTRATION = 0.68f
        private const val HORSESHOE_MIN_RISE_DB = 18f
        private const val HORSESHOE_MIN_CF_MILLISECONDS = 8f
        private const val HORSESHOE_MAX_PULSE_MILLISECONDS = 80f
        private const val HORSESHOE_MAX_CF_DRIFT_HZ = 7_000f

        /**
         * These are per-frame fractions, used by the baseline update in analyse.
         */
        private const val BASELINE_RISE_RATE = 0.002f
        private const val BASELINE_FALL_RATE = 0.08f
    }

    /**
     * Per-bin slow average of the spectrum in dB. Its size also decides when analyse
     * re-initialises.
     */
    private var baseline = FloatArray(0)
    private var noiseSamples = FloatArray(0)
    private var noiseFloorDb = -100f
    /**
     * Frame index used as the time base for pulse starts and intervals in both bands.
     */
    private var framesSeen = 0

    private var pulseActive = false
    private var pulseStartFrame = 0
    private var pulseLastFrame = 0
    private var pulseQuietFrames = 0
    private var pulsePeakRise = Float.NEGATIVE_INFINITY
    private var pulsePeakDb = -140f
    /**
     * Evidence gathered over the frames of the current high-band pulse by addHighCfEvidence.
     */
    private var pulseHighCfFrames = 0
    private var pulseHighCfFrequencySumHz = 0f
    private var pulseHighCfMinimumHz = Float.POSITIVE_INFINITY
    private var pulseHighCfMaximumHz = Float.NEGATIVE_INFINITY
    private var pulseHighCfPeakDb = -140f
    private var pulseHighCfPeakRiseDb = Float.NEGATIVE_INFINITY

    private var pulsePeakFrequencyHz = 0f

    /**
     * Running sums for the current high-band train. The means divide by trainPulseCount, or by one
     * less for intervals.
     */
    private var trainPulseCount = 0
    private var trainPreviousStartFrame = -1
    private var trainFrequencySumHz = 0f
    private var trainIntervalSumMs = 0f
    private var trainRiseSumDb = 0f
    private var trainLastIntervalMs = 0f
    /**
     * Frames left during which a matching common-pip train is suppressed instead of detected.
     */
    private var commonPipCooldownFrames = 0
    private val lowFrequencyTrain = LowFrequencyTrain()

    /**
     * Its own pulseActive, resetPulse, resetTrain and startTrain shadow the outer ones, so calls
     * inside it touch only low-band state. It still reads the outer sampleRate.
     */
    private inner class LowFrequencyTrain {
        // The outer analyse reads these for its count and interval fallbacks.
        var pulseCount = 0
            private set
        var lastIntervalMs = 0f
            private set

        private var pulseActive = false
        private var pulseStartFrame = 0
        private var pulseLastFrame = 0
        private var quietFrames = 0
        private var pulsePeakFrequencyHz = 0f
        private var pulsePeakRiseDb = Float.NEGATIVE_INFINITY
        private var pulsePeakDb = -140f

        private var previousStartFrame = -1
        private var frequencySumHz = 0f
        private var intervalSumMs = 0f
        private var riseSumDb = 0f

        // Returns an empty result on every frame except the one where a pulse closes after two
        // quiet frames.
        fun analyse(
            candidate: Boolean,
            frame: Int,
            frequencyHz: Float,
            riseDb: Float,
            peakDb: Float
        ): TrainResult {
            if (candidate) {
                if (!pulseActive) {
                    pulseActive = true
                    pulseStartFrame = frame
                    pulseLastFrame = frame
                    quietFrames = 0
                    pulsePeakFrequencyHz = frequencyHz
                    pulsePeakRiseDb = riseDb
                    pulsePeakDb = peakDb
                } else {
                    pulseLastFrame = frame
                    quietFrames = 0
                    if (riseDb > pulsePeakRiseDb) {
                        pulsePeakRiseDb = riseDb
                        pulsePeakFrequencyHz = frequencyHz
                        pulsePeakDb = peakDb
                    }
                }
                return TrainResult()
            }

            if (!pulseActive) return TrainResult()
            quietFrames++
            if (quietFrames < QUIET_FRAMES_TO_END_PULSE) return TrainResult()

            // At 384 kHz with a 1024 hop, 22 frames is 58.7 ms and is kept; 23 frames is 61.3 ms
            // and ends the train.
            val durationMs =
                (pulseLastFrame - pulseStartFrame + 1) * FftProcessor.HOP_SIZE * 1_000f / sampleRate
            val result = if (durationMs <= LARGE_BAT_MAX_PULSE_MS) {
                register(
                    pulseStartFrame,
                    pulsePeakFrequencyHz,
                    pulsePeakRiseDb,
                    pulsePeakDb
                )
            } else {
                resetTrain()
                TrainResult()
            }
            resetPulse()
            return result
        }

        // Called from the outer resetDetection and whenever the spectrum size changes.
        fun reset() {
            resetPulse()
            resetTrain()
        }

        // Follows the same train rules as registerPulse, with wider low-band limits: 60–800 ms
        // intervals, 4 kHz frequency spread and 120 ms interval change.
        private fun register(
            startFrame: Int,
            frequencyHz: Float,
            riseDb: Float,
            peakDb: Float
        ): TrainResult {
            if (pulseCount == 0 || previousStartFrame < 0) {
                startTrain(startFrame, frequencyHz, riseDb)
                return TrainResult()
            }

            val intervalMs =
                (startFrame - previousStartFrame) * FftProcessor.HOP_SIZE * 1_000f / sampleRate
            // Too-close pulses are ignored and leave the train as it was.
            if (intervalMs < LARGE_BAT_MIN_INTERVAL_MS) return TrainResult(intervalMs = intervalMs)

            val meanFrequency = frequencySumHz / pulseCount
            val continuesTrain =
                intervalMs <= LARGE_BAT_MAX_INTERVAL_MS &&
                    abs(frequencyHz - meanFrequency) <=
                    LARGE_BAT_MAX_FREQUENCY_DIFFERENCE_HZ &&
                    (pulseCount < 2 ||
                        abs(intervalMs - lastIntervalMs) <=
                        LARGE_BAT_MAX_INTERVAL_CHANGE_MS)

            if (!continuesTrain) {
                startTrain(startFrame, frequencyHz, riseDb)
                return TrainResult(intervalMs = intervalMs)
            }

            pulseCount++
            previousStartFrame = startFrame
            frequencySumHz += frequencyHz
            intervalSumMs += intervalMs
            riseSumDb += riseDb
            lastIntervalMs = intervalMs

            // After a third matching pulse, the train is scored and always cleared.
            if (pulseCount < LARGE_BAT_REQUIRED_PULSES) return TrainResult(intervalMs = intervalMs)

            val finalFrequency = frequencySumHz / pulseCount
            val finalInterval = intervalSumMs / max(1, pulseCount - 1)
            val finalRise = riseSumDb / pulseCount
            // Detection needs a mean rise of at least 26 dB. The reported level and rise come from
            // the last pulse only.
            val detected = finalRise >= LARGE_BAT_MIN_MEAN_RISE_DB
            resetTrain()
            return TrainResult(
                detected = detected,
                frequencyHz = finalFrequency,
                intervalMs = finalInterval,
                pulseCount = if (detected) LARGE_BAT_REQUIRED_PULSES else 0,
                peakDb = peakDb,
                riseAboveBackgroundDb = riseDb,
                likelyLargeBat = detected
            )
        }

        private fun startTrain(
            startFrame: Int,
            frequencyHz: Float,
            riseDb: Float
        ) {
            pulseCount = 1
            previousStartFrame = startFrame
            frequencySumHz = frequencyHz
            intervalSumMs = 0f
            riseSumDb = riseDb
            lastIntervalMs = 0f
        }

        // The start, last-frame and frequency fields are left as they are, because the next pulse
        // overwrites them when it starts.
        private fun resetPulse() {
            pulseActive = false
            quietFrames = 0
            pulsePeakRiseDb = Float.NEGATIVE_INFINITY
            pulsePeakDb = -140f
        }

        // Clears pulseCount and lastIntervalMs, which the outer result reads.
        private fun resetTrain() {
            pulseCount = 0
            previousStartFrame = -1
            frequencySumHz = 0f
            intervalSumMs = 0f
            riseSumDb = 0f
            lastIntervalMs = 0f
        }
    }
}
