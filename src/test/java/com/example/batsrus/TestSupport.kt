package com.example.batsrus

import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Instant
import kotlin.math.PI
import kotlin.math.sin

/** A train of 5 ms calls at one frequency, one call every [intervalMs], over light noise. */
fun batTrain(sampleRate: Int, seconds: Double, frequencyHz: Double, intervalMs: Double = 100.0): ShortArray {
    val random = java.util.Random(1)
    val samples = ShortArray((sampleRate * seconds).toInt()) { (random.nextGaussian() * 40).toInt().toShort() }
    val callLength = sampleRate / 200
    var start = sampleRate / 50
    while (start + callLength < samples.size) {
        for (i in 0 until callLength) {
            val envelope = sin(PI * i / callLength).let { it * it }
            samples[start + i] = (samples[start + i] + 10_000 * envelope * sin(2 * PI * frequencyHz * i / sampleRate)).toInt().toShort()
        }
        start += (sampleRate * intervalMs / 1000).toInt()
    }
    return samples
}

/** The frequency of the loudest bin of the summed spectra. */
fun dominantFrequencyHz(samples: ShortArray, sampleRate: Int): Float {
    val sum = DoubleArray(FftProcessor.FFT_SIZE / 2)
    FftProcessor { spectrum -> spectrum.forEachIndexed { bin, db -> sum[bin] += Math.pow(10.0, db / 10.0) } }
        .addSamples(samples, samples.size)
    return sum.indices.maxBy { sum[it] } * sampleRate.toFloat() / FftProcessor.FFT_SIZE
}

/** Saves samples the way the app saves an event, and gives the file. */
fun savedWav(samples: ShortArray, sampleRate: Int, metadata: PengyRecordingMetadata = PengyRecordingMetadata()): File {
    val saved = RecordingRepository.save(RuntimeEnvironment.getApplication(), samples, sampleRate, metadata, dubious = false)
    return File(Uri.parse(saved.uri).path!!)
}

/** Runs the main looper until the condition holds, for at most [seconds] of real time. */
fun idleUntil(seconds: Int = 20, condition: () -> Boolean): Boolean {
    // Instant reads the machine's clock; System.currentTimeMillis is Robolectric's here.
    val end = Instant.now().plusSeconds(seconds.toLong())
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (Instant.now().isAfter(end)) return false
        Thread.sleep(5)
    }
    return true
}
