/*
 * Holds the measured features from one recording's analysis and turns them into two localized text
 * lines. metricLine gives the peak frequency, pulse count, interval and call length, and uses an
 * "unknown" string for any count or time that is zero or negative. detailLine gives the bandwidth,
 * slope and concentration. Both return a fixed message when the recording is not bat-like.
 */
package com.example.batsrus

import android.content.Context

data class RecordingSummary(
    val batLike: Boolean,
    val pulseCount: Int,
    val peakFrequencyHz: Float,
    val intervalMs: Float,
    val durationMs: Float,
    val bandwidthHz: Float,
    val slopeKhzPerMs: Float,
    val concentration: Float,
    val suggestion: String,
    val feedingBuzzPossible: Boolean = false,
    val dubious: Boolean = false,
    val dubiousReason: String = ""
) {
    fun metricLine(context: Context): String {
        if (!batLike) return context.getString(R.string.no_bat_train)
        val pulses = if (pulseCount > 0) {
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            context.resources.getQuantityString(R.plurals.pulse_count, pulseCount, pulseCount)
        } else {
            context.getString(R.string.pulse_count_unknown)
        }
        val interval = if (intervalMs > 0f) context.getString(R.string.interval_ms, intervalMs) else context.getString(R.string.interval_unknown)
        val call = if (durationMs > 0f) context.getString(R.string.call_ms, durationMs) else context.getString(R.string.call_unknown)
        // The peak is passed in kHz, so 45 000 Hz becomes 45.0.
        return context.getString(R.string.metric_line, peakFrequencyHz / 1000f, pulses, interval, call)
    }

    fun detailLine(context: Context): String {
        if (!batLike) return context.getString(R.string.broadband_activity)
        // Without a measured call duration the detail figures are not shown. Otherwise a
        // concentration of 0.8 is passed as 80 and a bandwidth of 30 000 Hz as 30.0.
        if (durationMs <= 0f) return context.getString(R.string.detail_unknown)
        return context.getString(
            R.string.detail_line,
            bandwidthHz / 1000f,
            slopeKhzPerMs,
            concentration * 100f
        )
    }
}
