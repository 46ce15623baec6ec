/*
 * Maps a decibel level to an opaque packed colour for spectrogram drawing, through four linear
 * bands.
 */
package com.example.batsrus

import android.graphics.Color

object SpectrogramPalette {

    fun colourFor(decibels: Float): Int {
        val floorDecibels = -82f
        // Levels from -82 dB up to -18 dB span 0 to 1 and are clamped outside that; for example
        // -50 dB gives 0.5, which lands in the third band as pure cyan.
        val level = ((decibels - floorDecibels) / 64f).coerceIn(0f, 1f)
        return when {
            // Sequential palette: silence = black, weak background = blue,
            // stronger energy = cyan/green/yellow, and near-ceiling peaks = red.
            level < 0.25f -> Color.rgb(0, 0, (level / 0.25f * 255f).toInt())
            level < 0.50f -> Color.rgb(0, ((level - 0.25f) / 0.25f * 255f).toInt(), 255)
            level < 0.75f -> {
                val red = ((level - 0.50f) / 0.25f * 255f).toInt()
                Color.rgb(red, 255, 255 - red)
            }
            else -> Color.rgb(255, 255 - ((level - 0.75f) / 0.25f * 255f).toInt(), 0)
        }
    }
}
