/*
 * Two ways a recording can be played back.
 */
package com.example.batsrus

internal enum class RecordingPlaybackMode {
    HETERODYNE,
    TIME_EXPANSION,
}
