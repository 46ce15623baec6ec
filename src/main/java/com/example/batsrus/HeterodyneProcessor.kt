package com.example.batsrus

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Mixes the recording with a tuning oscillator, keeps the difference band with a fourth-order
 * Butterworth low-pass and decimates to 48 kHz, so a 45 kHz call tuned at 40 kHz is heard at 5 kHz.
 * The tuning may change between blocks; the oscillator phase runs on across them.
 */
class HeterodyneProcessor(private val sourceRate: Int) {
    private val decimation = maxOf(1, sourceRate / OUTPUT_RATE)
    private val sections = listOf(Biquad(0.5412), Biquad(1.3066))
    @Volatile private var tuningFrequencyHz = 45_000f
    private var oscillatorPhase = 0.0
    private var decimationPhase = 0

    fun setTuningFrequencyHz(frequencyHz: Float) {
        tuningFrequencyHz = frequencyHz
    }

    fun process(samples: ShortArray, offset: Int, count: Int): ShortArray {
        val step = 2.0 * PI * tuningFrequencyHz / sourceRate
        val output = ShortArray(count / decimation + 1)
        var written = 0
        for (index in offset until offset + count) {
            // The factor 2 restores the level that mixing splits between the sum and difference.
            var value = samples[index] * 2.0 * cos(oscillatorPhase)
            oscillatorPhase = (oscillatorPhase + step) % (2.0 * PI)
            for (section in sections) value = section.filter(value)
            if (decimationPhase == 0) output[written++] = value.coerceIn(-32768.0, 32767.0).toInt().toShort()
            decimationPhase = (decimationPhase + 1) % decimation
        }
        return output.copyOf(written)
    }

    /**
     * One low-pass section in transposed direct form II.
     */
    private inner class Biquad(quality: Double) {
        private val b0: Double
        private val b1: Double
        private val b2: Double
        private val a1: Double
        private val a2: Double
        private var z1 = 0.0
        private var z2 = 0.0

        init {
            val w0 = 2.0 * PI * CUTOFF_HZ / sourceRate
            val alpha = sin(w0) / (2.0 * quality)
            val a0 = 1.0 + alpha
            b1 = (1.0 - cos(w0)) / a0
            b0 = b1 / 2.0
            b2 = b0
            a1 = -2.0 * cos(w0) / a0
            a2 = (1.0 - alpha) / a0
        }

        fun filter(input: Double): Double {
            val output = b0 * input + z1
            z1 = b1 * input - a1 * output + z2
            z2 = b2 * input - a2 * output
            return output
        }
    }

    companion object {
        private const val OUTPUT_RATE = 48_000
        private const val CUTOFF_HZ = 12_000.0
    }
}
