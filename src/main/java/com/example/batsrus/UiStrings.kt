/*
 * Turns recording data into localized Android strings. The source label comes from an exhaustive
 * when over the kind. The heterodyne and gain states are parsed from markers in the file name. The
 * species suggestion is matched from fixed English text to a resource.
 */
package com.example.batsrus

import android.content.Context

fun SavedRecording.localizedSourceLabel(context: Context): String =
    context.getString(
        when (kind) {
            RecordingKind.FIELD -> R.string.field
            RecordingKind.DUBIOUS -> R.string.dubious
            RecordingKind.IMPORTED -> R.string.imported
            RecordingKind.DEMO -> R.string.demo_label
        }
    )

fun SavedRecording.localizedHeterodyneState(context: Context): String = context.getString(
    when {
        // "-HETON" is tested first, so a name containing both markers reports on.
        name.contains("-HETON", ignoreCase = true) -> R.string.het_on
        name.contains("-HETOFF", ignoreCase = true) -> R.string.het_off
        else -> R.string.het_unknown
    }
)

fun SavedRecording.localizedGainState(context: Context): String {
    // Digits must be followed by a hyphen or dot, so "x-G12-HETON.wav" gives 12, while a trailing
    // "-G12" with nothing after it gives unknown.
    val gain = Regex("-G(\\d+)(?:-|\\.)", RegexOption.IGNORE_CASE)
        .find(name)
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
    return if (gain != null) context.getString(R.string.gain_format, gain)
    else context.getString(R.string.gain_unknown)
}

fun RecordingSummary.localizedSuggestion(context: Context): String {
    // The English feeding-buzz prefix is stripped so the exact-match lookup still works; the
    // localized buzz text is re-added from feedingBuzzPossible instead.
    val englishSuggestion = suggestion.removePrefix("FEEDING BUZZ POSSIBLE • ")
    // Matching is exact and case-sensitive; any other text falls back to the uncertain resource.
    val resource = when (englishSuggestion) {
        "PIPISTRELLE-TYPE — COMMON POSSIBLE" -> R.string.suggestion_common
        "SOPRANO PIPISTRELLE" -> R.string.suggestion_soprano
        "HORSESHOE" -> R.string.suggestion_horseshoe
        "BARBASTELLE-TYPE POSSIBLE" -> R.string.suggestion_barbastelle
        "OPEN-AIR BAT — NOCTULE/LEISLER'S/SEROTINE POSSIBLE" -> R.string.suggestion_open_air
        "LOW PIPISTRELLE-TYPE — NATHUSIUS' POSSIBLE" -> R.string.suggestion_nathusius
        "LARGE BAT POSSIBLE — SPECIES UNCERTAIN" -> R.string.suggestion_large
        "HIGH-FREQUENCY BAT — SPECIES UNCERTAIN" -> R.string.suggestion_high_frequency
        "NO BAT TRAIN" -> R.string.no_bat_train
        else -> R.string.suggestion_uncertain
    }
    val species = context.getString(resource)
    return if (feedingBuzzPossible) "${context.getString(R.string.feeding_buzz_possible)} • $species"
    else species
}
