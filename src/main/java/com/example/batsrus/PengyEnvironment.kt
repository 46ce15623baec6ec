package com.example.batsrus

data class PengyEnvironment(
    val temperatureC: Float,
    val humidityPercent: Float,
    val raining: Boolean,
)
