package com.example.batsrus

/**
 * Bundles the spectra of a recording with its summary.
 */
data class AnalysedRecording(
    val spectra: List<FloatArray>,
    val summary: RecordingSummary,
)
