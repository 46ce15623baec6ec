package com.example.batsrus

/**
 * Result of analysing audio for bat calls.
 */
data class BatAnalysis(
    val detected: Boolean,
    /** Peak frequency, Hz. */
    val peakFrequencyHz: Float,
    val peakDb: Float,
    val noiseFloorDb: Float,
    val thresholdDb: Float,
    /** Peak power minus background, dB (positive = louder). */
    val riseAboveBackgroundDb: Float = 0f,
    /** True when an impulse was rejected. */
    val rejectedImpulse: Boolean = false,
    /** True while the background level is still being learned. */
    val learning: Boolean = false,
    /** Number of call pulses. */
    val pulseCount: Int = 0,
    /** Mean gap between pulses in ms. */
    val pulseIntervalMs: Float = 0f,
    val likelyCommonPip: Boolean = false,
    val suppressedCommonPip: Boolean = false,
    val likelyHorseshoe: Boolean = false,
    val likelyLargeBat: Boolean = false,
)
