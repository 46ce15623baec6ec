/*
 * Holds watch-mode preferences as an immutable value, with defaults for any omitted field.
 */
package com.example.batsrus

data class WatchSettings(
    val volumePercent: Int = 70,
    val heartbeatMinutes: Int = 1,
    val spokenHeartbeat: Boolean = false,
    val headphonesOnly: Boolean = false,
    val popupNewBat: Boolean = false,
    val popupSeconds: Int = 30,
    val popupUndim: Boolean = false,
)
