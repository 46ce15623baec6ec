package com.example.batsrus

data class PengyLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMetres: Float,
)
