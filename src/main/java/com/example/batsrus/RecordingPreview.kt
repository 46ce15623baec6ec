/*
 * Holds a preview bitmap with its summary and an optional metadata line and location.
 */
package com.example.batsrus

import android.graphics.Bitmap

data class RecordingPreview(
    val bitmap: Bitmap,
    val summary: RecordingSummary,
    val metadataLine: String = "",
    val location: PengyLocation? = null,
)
