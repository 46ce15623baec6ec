/*
 * Holds one recording's capture settings and optional location and environment readings. It
 * converts them to and from a versioned JSON document and to a one-line summary for display.
 * toJson always writes the schema tag, version, privacy block and the capture, heterodyne and
 * detection sections, and adds location and environment only when they are present. fromJson
 * reverses that layout and returns null for a different schema or for any parse failure.
 */
package com.example.batsrus

import android.content.Context
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

/**
 * The defaults give each new instance a random UUID and the current instant in ISO-8601 form.
 */
data class PengyRecordingMetadata(
    val recordingId: String = UUID.randomUUID().toString(),
    val createdUtc: String = Instant.now().toString(),
    val location: PengyLocation? = null,
    val environment: PengyEnvironment? = null,
    val sourceSetting: Int = 0,
    val digitalGain: Int = 16,
    val analogueBoost: Boolean = false,
    val heterodyneEnabled: Boolean = false,
    val heterodyneFrequencyHz: Float = 0f,
    val detectedFrequencyHz: Float = 0f,
    val detectionSuggestion: String = ""
) {
    fun toJson(): String {
        val root = JSONObject()
        root.put("schema", "uk.scbp.pengybat.recording")
        root.put("version", 1)
        root.put("recordingId", recordingId)
        root.put("createdUtc", createdUtc)

        // The privacy block is written even when location is null, so a reader always finds it.
        val privacy = JSONObject()
        privacy.put("storedLocation", "private-exact")
        privacy.put("recommendedPublicDecimalPlaces", 2)
        root.put("privacy", privacy)

        location?.let {
            root.put("location", JSONObject().apply {
                put("latitude", it.latitude)
                put("longitude", it.longitude)
                put("accuracyMetres", it.accuracyMetres.toDouble())
            })
        }

        environment?.let {
            root.put("environment", JSONObject().apply {
                put("temperatureC", it.temperatureC.toDouble())
                put("humidityPercent", it.humidityPercent.toDouble())
                put("raining", it.raining)
            })
        }

        root.put("capture", JSONObject().apply {
            // Only 0 maps to "ADC". Any other setting, not just 1, is written as "STEP", and
            // fromJson reads that back as 1.
            put("source", if (sourceSetting == 0) "ADC" else "STEP")
            put("digitalGain", digitalGain)
            put("analogueBoost", analogueBoost)
        })
        root.put("heterodyne", JSONObject().apply {
            put("enabled", heterodyneEnabled)
            put("frequencyHz", heterodyneFrequencyHz.toDouble())
        })
        root.put("detection", JSONObject().apply {
            put("frequencyHz", detectedFrequencyHz.toDouble())
            put("suggestion", detectionSuggestion)
        })

        return root.toString()
    }

    fun displayLine(context: Context): String {
        val parts = mutableListOf<String>()
        // Boost doubles the gain shown: digitalGain 16 with boost gives "GAIN ×32 (BOOST)", and
        // without boost gives "GAIN ×16".
        val effectiveGain = digitalGain * if (analogueBoost) 2 else 1
        parts += "GAIN ×$effectiveGain" + if (analogueBoost) " (BOOST)" else ""
        location?.let {
            parts += context.getString(
                R.string.gps_format,
                it.latitude,
                it.longitude,
                it.accuracyMetres
            )
        }
        environment?.let {
            parts += context.getString(
                R.string.environment_format,
                it.temperatureC,
                it.humidityPercent,
                context.getString(if (it.raining) R.string.rain else R.string.dry)
            )
        }
        return parts.joinToString(" • ")
    }

    companion object {
        /**
         * runCatching is inline, so the return null on a schema mismatch leaves fromJson directly.
         * Any exception, such as reading a location object without latitude through getDouble,
         * also yields null rather than a partial object.
         */
        fun fromJson(json: String): PengyRecordingMetadata? = runCatching {
            val root = JSONObject(json)
            if (root.optString("schema") != "uk.scbp.pengybat.recording") return null

            val locationObj = root.optJSONObject("location")
            val envObj = root.optJSONObject("environment")
            // A missing capture, heterodyne or detection section falls back to an empty object, so
            // its fields take the opt defaults below instead of failing.
            val captureObj = root.optJSONObject("capture") ?: JSONObject()
            val heterodyneObj = root.optJSONObject("heterodyne") ?: JSONObject()
            val detectionObj = root.optJSONObject("detection") ?: JSONObject()

            // An absent recordingId or createdUtc becomes an empty string from optString, not the
            // constructor's random UUID and current time. An absent frequencyHz reads as NaN from
            // optDouble.
            PengyRecordingMetadata(
                recordingId = root.optString("recordingId"),
                createdUtc = root.optString("createdUtc"),
                location = locationObj?.let {
                    // Latitude and longitude are required, while accuracy defaults to 0.
                    PengyLocation(
                        latitude = it.getDouble("latitude"),
                        longitude = it.getDouble("longitude"),
                        accuracyMetres = it.optDouble("accuracyMetres", 0.0).toFloat()
                    )
                },
                environment = envObj?.let {
                    // Once an environment object is present, both readings are required and
                    // raining defaults to false.
                    PengyEnvironment(
                        temperatureC = it.getDouble("temperatureC").toFloat(),
                        humidityPercent = it.getDouble("humidityPercent").toFloat(),
                        raining = it.optBoolean("raining")
                    )
                },
                sourceSetting = if (captureObj.optString("source") == "STEP") 1 else 0,
                digitalGain = captureObj.optInt("digitalGain", 16),
                analogueBoost = captureObj.optBoolean("analogueBoost"),
                heterodyneEnabled = heterodyneObj.optBoolean("enabled"),
                heterodyneFrequencyHz = heterodyneObj.optDouble("frequencyHz").toFloat(),
                detectedFrequencyHz = detectionObj.optDouble("frequencyHz").toFloat(),
                detectionSuggestion = detectionObj.optString("suggestion")
            )
        }.getOrNull()
    }
}
