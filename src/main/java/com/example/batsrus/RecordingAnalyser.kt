package com.example.batsrus

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.pow

object RecordingAnalyser {
    private const val LOW_HZ = 8_000f
    private const val HIGH_HZ = 130_000f
    private const val PULSE_ABOVE_FLOOR_DB = 15f
    private const val BANDWIDTH_BELOW_PEAK_DB = 20f
    private const val CONCENTRATION_HALF_WIDTH_HZ = 6_000f
    private const val REQUIRED_PULSES = 3
    private const val MAX_PULSE_MS = 80f
    private const val BUZZ_INTERVAL_MS = 30f
    private const val BUZZ_INTERVALS = 3
    private const val THUMBNAIL_ROWS = 256
    private const val FEW_PULSES = "FEWER THAN $REQUIRED_PULSES CALL PULSES"

    private class Pulse(val firstFrame: Int, var lastFrame: Int, var strongestFrame: Int, var peakDb: Float)

    fun analyse(samples: ShortArray, sampleRate: Int): AnalysedRecording {
        val spectra = mutableListOf<FloatArray>()
        FftProcessor { spectra += it }.addSamples(samples, samples.size)
        if (spectra.isEmpty()) return AnalysedRecording(spectra, noBatTrain(0, FEW_PULSES))

        // The detector is primed on the recording itself until its learning period has passed, as
        // DemoPlayback primes it, then the pulse and train state is cleared for the real pass.
        val detector = BatDetector(sampleRate, FftProcessor.FFT_SIZE)
        repeat(sampleRate * 2 / FftProcessor.HOP_SIZE + 1) { detector.analyse(spectra[it % spectra.size]) }
        detector.resetDetection()
        val detection = spectra.map(detector::analyse).firstOrNull { it.detected }

        val binWidth = sampleRate.toFloat() / FftProcessor.FFT_SIZE
        val lowBin = (LOW_HZ / binWidth).toInt().coerceIn(1, spectra[0].lastIndex)
        val highBin = (minOf(HIGH_HZ, sampleRate / 2f) / binWidth).toInt().coerceIn(lowBin, spectra[0].lastIndex)
        val peakBins = spectra.map { spectrum -> (lowBin..highBin).maxBy { spectrum[it] } }
        val floorDb = spectra.map { it.copyOfRange(lowBin, highBin + 1).sorted()[(highBin - lowBin + 1) / 2] }
            .sorted()[spectra.size / 2]

        // A pulse is a run of frames whose band peak stands clear of the recording's median floor.
        val pulses = mutableListOf<Pulse>()
        spectra.forEachIndexed { frame, spectrum ->
            val peakDb = spectrum[peakBins[frame]]
            if (peakDb < floorDb + PULSE_ABOVE_FLOOR_DB) return@forEachIndexed
            val last = pulses.lastOrNull()
            if (last != null && last.lastFrame == frame - 1) {
                last.lastFrame = frame
                if (peakDb > last.peakDb) {
                    last.strongestFrame = frame
                    last.peakDb = peakDb
                }
            } else {
                pulses += Pulse(frame, frame, frame, peakDb)
            }
        }
        val frameMs = FftProcessor.HOP_SIZE * 1_000f / sampleRate
        val intervals = pulses.zipWithNext { first, second -> (second.firstFrame - first.firstFrame) * frameMs }
        val feedingBuzz = intervals.windowed(BUZZ_INTERVALS).any { window -> window.all { it < BUZZ_INTERVAL_MS } }
        val longestMs = pulses.maxOfOrNull { (it.lastFrame - it.firstFrame + 1) * frameMs } ?: 0f
        val dubiousReason = when {
            pulses.size < REQUIRED_PULSES -> FEW_PULSES
            longestMs > MAX_PULSE_MS -> "CONTINUOUS TONE"
            else -> ""
        }
        if (detection == null) {
            return AnalysedRecording(spectra, noBatTrain(pulses.size, dubiousReason))
        }

        // The call's shape is measured on the strongest pulse.
        val strongest = pulses.maxByOrNull { it.peakDb }
        val spectrum = spectra[strongest?.strongestFrame ?: 0]
        val peakBin = peakBins[strongest?.strongestFrame ?: 0]
        var lowEdge = peakBin
        var highEdge = peakBin
        val edgeDb = spectrum[peakBin] - BANDWIDTH_BELOW_PEAK_DB
        while (lowEdge > lowBin && spectrum[lowEdge - 1] >= edgeDb) lowEdge--
        while (highEdge < highBin && spectrum[highEdge + 1] >= edgeDb) highEdge++
        val bandwidthHz = (highEdge - lowEdge + 1) * binWidth
        val durationMs = strongest?.let { (it.lastFrame - it.firstFrame + 1) * frameMs } ?: 0f
        // A pulse seen in one frame has no measurable sweep, so it is taken as a downward sweep
        // across its bandwidth.
        val sweepHz = strongest?.takeIf { it.lastFrame > it.firstFrame }
            ?.let { (peakBins[it.lastFrame] - peakBins[it.firstFrame]) * binWidth }
            ?: -bandwidthHz
        val slopeKhzPerMs = if (durationMs > 0f) sweepHz / 1000f / durationMs else 0f
        var total = 0.0
        var neighbourhood = 0.0
        val halfWidthBins = (CONCENTRATION_HALF_WIDTH_HZ / binWidth).toInt()
        for (bin in lowBin..highBin) {
            val energy = 10.0.pow(spectrum[bin] / 10.0)
            total += energy
            if (abs(bin - peakBin) <= halfWidthBins) neighbourhood += energy
        }
        val concentration = if (total > 0.0) (neighbourhood / total).toFloat() else 0f

        val frequencyHz = detection.peakFrequencyHz
        val species = BatCatalogue.suggest(frequencyHz, durationMs, bandwidthHz, slopeKhzPerMs) ?: when {
            detection.likelyHorseshoe -> "HORSESHOE"
            detection.likelyLargeBat -> "LARGE BAT POSSIBLE — SPECIES UNCERTAIN"
            detection.likelyCommonPip -> "PIPISTRELLE-TYPE — COMMON POSSIBLE"
            frequencyHz >= 60_000f -> "HIGH-FREQUENCY BAT — SPECIES UNCERTAIN"
            else -> "SPECIES UNCERTAIN"
        }
        return AnalysedRecording(
            spectra,
            RecordingSummary(
                batLike = true,
                pulseCount = pulses.size,
                peakFrequencyHz = frequencyHz,
                intervalMs = detection.pulseIntervalMs,
                durationMs = durationMs,
                bandwidthHz = bandwidthHz,
                slopeKhzPerMs = slopeKhzPerMs,
                concentration = concentration,
                suggestion = if (feedingBuzz) "FEEDING BUZZ POSSIBLE • $species" else species,
                feedingBuzzPossible = feedingBuzz,
                dubious = dubiousReason.isNotEmpty(),
                dubiousReason = dubiousReason,
            )
        )
    }

    /**
     * One column a spectrum, time to the right and frequency upwards, each row the loudest of its
     * bins.
     */
    fun renderThumbnail(spectra: List<FloatArray>): Bitmap {
        val bins = spectra.firstOrNull()?.size ?: THUMBNAIL_ROWS
        val binsPerRow = maxOf(1, bins / THUMBNAIL_ROWS)
        val rows = maxOf(1, bins / binsPerRow)
        val bitmap = Bitmap.createBitmap(maxOf(1, spectra.size), rows, Bitmap.Config.ARGB_8888)
        spectra.forEachIndexed { column, spectrum ->
            for (row in 0 until rows) {
                val first = row * binsPerRow
                var loudest = spectrum[first]
                for (bin in first until first + binsPerRow) loudest = maxOf(loudest, spectrum[bin])
                bitmap.setPixel(column, rows - 1 - row, SpectrogramPalette.colourFor(loudest))
            }
        }
        return bitmap
    }

    private fun noBatTrain(pulseCount: Int, dubiousReason: String) = RecordingSummary(
        batLike = false,
        pulseCount = pulseCount,
        peakFrequencyHz = 0f,
        intervalMs = 0f,
        durationMs = 0f,
        bandwidthHz = 0f,
        slopeKhzPerMs = 0f,
        concentration = 0f,
        suggestion = "NO BAT TRAIN",
        dubious = dubiousReason.isNotEmpty(),
        dubiousReason = dubiousReason,
    )
}
