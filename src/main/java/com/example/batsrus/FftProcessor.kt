/*
 * Turns a stream of 16-bit samples into decibel magnitude spectra, using 2048-sample Hann-windowed
 * frames that overlap by half. addSamples buffers scaled samples, and each time a frame fills it
 * computes the spectrum and passes FFT_SIZE/2 values to onSpectrum synchronously. The second half
 * of the frame is then shifted down so the next frame reuses it. The transform is an in-place
 * iterative radix-2 FFT over scratch arrays that are reused for every frame, so each instance
 * serves a single stream.
 */
package com.example.batsrus

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.sin

class FftProcessor(private val onSpectrum: (FloatArray) -> Unit) {
    companion object {
        const val FFT_SIZE = 2048
        const val HOP_SIZE = 1024
    }

    /**
     * Symmetric Hann window, zero at both ends because the denominator is FFT_SIZE - 1.
     */
    private val window = DoubleArray(FFT_SIZE) { index ->
        0.5 - 0.5 * cos((2.0 * PI * index) / (FFT_SIZE - 1))
    }
    private val input = DoubleArray(FFT_SIZE)
    private val real = DoubleArray(FFT_SIZE)
    private val imaginary = DoubleArray(FFT_SIZE)
    private var inputCount = 0

    fun addSamples(samples: ShortArray, count: Int) {
        var offset = 0
        while (offset < count) {
            // Copies only up to the frame's end and loops for the rest. A 4096-sample block from
            // empty yields 3 spectra; the next block, starting at 1024 buffered, yields 4.
            val copied = minOf(FFT_SIZE - inputCount, count - offset)
            for (index in 0 until copied) {
                // Dividing by 32768 maps shorts into the range -1 up to just under 1.
                input[inputCount + index] = samples[offset + index] / 32768.0
            }
            inputCount += copied
            offset += copied
            if (inputCount == FFT_SIZE) {
                calculateSpectrum()
                // Keeps the newer half as the start of the next frame, giving the 1024-sample hop.
                System.arraycopy(input, HOP_SIZE, input, 0, HOP_SIZE)
                inputCount = HOP_SIZE
            }
        }
    }

    private fun calculateSpectrum() {
        for (index in 0 until FFT_SIZE) {
            real[index] = input[index] * window[index]
            imaginary[index] = 0.0
        }
        fft(real, imaginary)
        // A fresh array for each frame, so the callback may keep it. Bin i sits at i × sampleRate
        // / 2048 Hz, about 23.4 Hz per bin at 48000 Hz.
        val magnitudes = FloatArray(FFT_SIZE / 2)
        // Because the Hann window halves a sine's peak, a full-scale sine reads about 0.5, roughly
        // -6 dB.
        val normalisation = 2.0 / FFT_SIZE
        for (index in magnitudes.indices) {
            val value = hypot(real[index], imaginary[index]) * normalisation
            // The 1e-7 floor caps the output at -140 dB and avoids log10 of zero.
            magnitudes[index] = (20.0 * log10(maxOf(value, 1.0e-7))).toFloat()
        }
        // Copies bin 1 into the DC bin so a DC offset does not appear in the spectrum.
        magnitudes[0] = magnitudes[1]
        onSpectrum(magnitudes)
    }

    private fun fft(real: DoubleArray, imaginary: DoubleArray) {
        val size = real.size
        var j = 0
        // Bit-reversal permutation: j steps through the bit-reversed value of i by carrying from
        // the top bit down, which needs a power-of-two size.
        for (i in 1 until size) {
            var bit = size shr 1
            while ((j and bit) != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                var temporary = real[i]
                real[i] = real[j]
                real[j] = temporary
                temporary = imaginary[i]
                imaginary[i] = imaginary[j]
                imaginary[j] = temporary
            }
        }

        var length = 2
        while (length <= size) {
            // Butterfly stages of doubling length. The twiddle factor starts at 1 and is advanced
            // by multiplying by the root at angle -2π/length, which gives a forward transform.
            val angle = -2.0 * PI / length
            val rootReal = cos(angle)
            val rootImaginary = sin(angle)
            for (start in 0 until size step length) {
                var wReal = 1.0
                var wImaginary = 0.0
                val half = length / 2
                for (offset in 0 until half) {
                    val even = start + offset
                    val odd = even + half
                    val oddReal = real[odd] * wReal - imaginary[odd] * wImaginary
                    val oddImaginary = real[odd] * wImaginary + imaginary[odd] * wReal
                    real[odd] = real[even] - oddReal
                    imaginary[odd] = imaginary[even] - oddImaginary
                    real[even] += oddReal
                    imaginary[even] += oddImaginary
                    val nextReal = wReal * rootReal - wImaginary * rootImaginary
                    wImaginary = wReal * rootImaginary + wImaginary * rootReal
                    wReal = nextReal
                }
            }
            length = length shl 1
        }
    }
}
