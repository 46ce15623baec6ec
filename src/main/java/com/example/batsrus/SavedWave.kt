/*
 * Pairs a wave's URI string with a location string and holds no logic.
 */
package com.example.batsrus

data class SavedWave(val uri: String, val location: String)
