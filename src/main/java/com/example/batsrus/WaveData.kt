/*
 * Pairs a recording's 16-bit samples with their sample rate and optional metadata.
 */
package com.example.batsrus

class WaveData(
    val sampleRate: Int,
    val samples: ShortArray,
    val metadata: PengyRecordingMetadata?,
)
