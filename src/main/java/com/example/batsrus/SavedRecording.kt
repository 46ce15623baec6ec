/*
 * Describes one saved recording by URI, name, modification time, size and kind, and derives
 * display strings from the kind and from tags in the file name; only DEMO recordings report that
 * they cannot be deleted.
 */
package com.example.batsrus

data class SavedRecording(
    val uri: String,
    val name: String,
    val modifiedMillis: Long,
    val sizeBytes: Long,
    val kind: RecordingKind = RecordingKind.FIELD,
) {
    val canDelete: Boolean get() = kind != RecordingKind.DEMO
    val sourceLabel: String get() = when (kind) {
        RecordingKind.FIELD -> "FIELD"
        RecordingKind.DUBIOUS -> "DUBIOUS"
        RecordingKind.IMPORTED -> "IMPORTED"
        RecordingKind.DEMO -> "DEMO"
    }
    val heterodyneState: String get() = when {
        name.contains("-HETON", ignoreCase = true) -> "HET ON"
        name.contains("-HETOFF", ignoreCase = true) -> "HET OFF"
        else -> "HET UNKNOWN"
    }
    /**
     * Takes the digits after "-G" only when a hyphen or dot follows them, so "x-G12.wav" gives
     * "GAIN ×12".
     */
    val gainState: String get() =
        Regex("""-G(\d+)(?:-|\.)""", RegexOption.IGNORE_CASE)
            .find(name)
            ?.groupValues
            ?.getOrNull(1)
            ?.let { "GAIN ×$it" }
            ?: "GAIN UNKNOWN"
}
