/*
 * Gates noise in a sample array by short-time Fourier processing. Hann-windowed frames of 2048
 * samples advance 1024 samples at a time; each frame is transformed, every frequency bin is scaled
 * by a gain set by its level against a per-bin decibel cutoff, and the frame is transformed back
 * and overlap-added. apply drives one Stream across the whole input and joins its half-frame
 * outputs. Stream carries per-bin gains and the previous frame's second half from one next call to
 * the following one, so calls must run in order on consecutive frames.
 */
package com.example.batsrus

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.sin

/**
 * A small time-frequency noise gate applied to audio for playback.
 */
object PlaybackNoiseFilter {
    private const val SIZE = 2048
    private const val HOP = SIZE / 2

    fun apply(source: DoubleArray, cutoffsDb: FloatArray): DoubleArray {
        // Empty input is returned as the same array, not a copy.
        if (source.isEmpty()) return source

        val filter = Stream(source.size, { source[it] })
        // Prime the overlap buffer; the first half-hop output is discarded.
        filter.next(cutoffsDb)
        val output = DoubleArray(source.size)
        var outputIndex = 0
        // Each call after priming yields HOP samples, so 3000 samples need three more calls, and
        // the last one copies only 952.
        while (outputIndex < output.size) {
            val frame = filter.next(cutoffsDb)
            val toCopy = minOf(HOP, output.size - outputIndex)
            frame.copyInto(output, outputIndex, 0, toCopy)
            outputIndex += toCopy
        }
        return output
    }

    class Stream(
        private val sampleCount: Int,
        private val sampleAt: (Int) -> Double,
        startSample: Int = 0
    ) {
        /**
         * Hann window with zero ends, used both for analysis and as the synthesis weight.
         */
        private val window = DoubleArray(SIZE) { i ->
            0.5 - 0.5 * cos(2.0 * Math.PI * i / (SIZE - 1))
        }
        private val re = DoubleArray(SIZE)
        private val im = DoubleArray(SIZE)
        /**
         * Gains start at 1, so the first frame is smoothed from full pass-through.
         */
        private val previousGain = DoubleArray(SIZE / 2 + 1) { 1.0 }
        private val overlap = DoubleArray(HOP)
        private val overlapWeight = DoubleArray(HOP)
        /**
         * Starting one hop before startSample makes the first call's output cover the hop before
         * startSample, which apply discards.
         */
        private var start = startSample - HOP

        fun next(cutoffsDb: FloatArray?): DoubleArray {
            for (i in 0 until SIZE) {
                val input = start + i
                // Indices outside the input read as zero, padding both ends.
                re[i] = (if (input in 0 until sampleCount) sampleAt(input) else 0.0) * window[i]
                im[i] = 0.0
            }
            transform(re, im, inverse = false)

            val fastAttack = 0.9
            val releaseSmoothing = 0.75
            for (bin in 0..SIZE / 2) {
                // Bins beyond the cutoff array reuse its last value, and an empty array falls back
                // to -65 dB. A null array makes every target 1.
                val cutoff = cutoffsDb?.let {
                    if (bin in it.indices) it[bin] else it.lastOrNull() ?: -65f
                }
                val target = if (cutoff == null) {
                    1.0
                } else {
                    // Bin magnitude scaled by 2^-24 before conversion to decibels.
                    val magnitude = (hypot(re[bin], im[bin]) * 5.960464477539063e-8).coerceAtLeast(1e-7)
                    val db = 20.0 * log10(magnitude)
                    val decibelsAboveGate = db - cutoff
                    // Between 0 and 3 dB above the cutoff, the gain follows a smoothstep curve:
                    // 1.5 dB gives x = 0.5 and a target of 0.5.
                    when {
                        decibelsAboveGate <= 0.0 -> 0.0
                        decibelsAboveGate >= 3.0 -> 1.0
                        else -> {
                            val x = decibelsAboveGate / 3.0
                            x * x * (3.0 - 2.0 * x)
                        }
                    }
                }
                val previous = previousGain[bin]
                // Gains rise fast and fall slowly. Going from 0 toward 1, one frame reaches 0.9;
                // going from 1 toward 0, it drops only to 0.25.
                val smoothing = if (target > previous) fastAttack else releaseSmoothing
                val gain = previous + (target - previous) * smoothing
                previousGain[bin] = gain
                re[bin] *= gain
                im[bin] *= gain
                // The mirrored bin gets the same gain, so the spectrum stays conjugate-symmetric
                // and the inverse output stays real. Bins 0 and SIZE/2 are their own mirrors.
                if (bin != 0 && bin != SIZE / 2) {
                    val reverse = SIZE - bin
                    re[reverse] *= gain
                    im[reverse] *= gain
                }
            }

            transform(re, im, inverse = true)
            val output = DoubleArray(HOP)
            for (i in 0 until HOP) {
                val currentWeight = window[i]
                val currentWeightSquared = currentWeight * currentWeight
                // Dividing by the summed squared window weights undoes the windowing. The guard
                // covers positions where both weights are zero, such as index 0 on the first call.
                val denominator = overlapWeight[i] + currentWeightSquared
                output[i] = if (denominator > 1e-9) {
                    (overlap[i] + re[i] * currentWeight) / denominator
                } else {
                    0.0
                }
                val second = i + HOP
                val secondWeight = window[second]
                // This frame's second half is kept with its weight, to be combined with the next
                // frame's first half, which covers the same samples.
                overlap[i] = re[second] * secondWeight
                overlapWeight[i] = secondWeight * secondWeight
            }
            start += HOP
            return output
        }
    }

    /**
     * Iterative radix-2 Cooley-Tukey FFT, done in place. n must be a power of two, as SIZE is.
     */
    private fun transform(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
        val n = re.size
        var j = 0
        // j counts in bit-reversed order: clearing the high set bits and then setting the next one
        // adds one from the top. Swapping only when i < j exchanges each pair once.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                val t = re[i]; re[i] = re[j]; re[j] = t
                val u = im[i]; im[i] = im[j]; im[j] = u
            }
        }
        var length = 2
        while (length <= n) {
            // The inverse uses the positive angle. The twiddle factor advances by complex
            // multiplication, not by a fresh cos and sin at each step.
            val angle = if (inverse) 2.0 * Math.PI / length else -2.0 * Math.PI / length
            val wLenRe = cos(angle)
            val wLenIm = sin(angle)
            for (start in 0 until n step length) {
                var wRe = 1.0
                var wIm = 0.0
                for (offset in 0 until length / 2) {
                    val i = start + offset
                    val k = i + length / 2
                    val vRe = re[k] * wRe - im[k] * wIm
                    val vIm = re[k] * wIm + im[k] * wRe
                    re[k] = re[i] - vRe
                    im[k] = im[i] - vIm
                    re[i] += vRe
                    im[i] += vIm
                    val nextRe = wRe * wLenRe - wIm * wLenIm
                    wIm = wRe * wLenIm + wIm * wLenRe
                    wRe = nextRe
                }
            }
            length = length shl 1
        }
        if (inverse) {
            // Scaling by 1/n only on the inverse makes a forward pass followed by an inverse pass
            // return the input.
            for (i in 0 until n) {
                re[i] /= n
                im[i] /= n
            }
        }
    }
}
