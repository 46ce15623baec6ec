package com.example.batsrus

data class PengyControls(
    val setting: Int,
    val gainShift: Int,
    val gainSupported: Boolean,
    val boostSupported: Boolean,
    val boostEnabled: Boolean,
)
