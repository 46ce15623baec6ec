/*
 * Picks the time shown for a recording: the time encoded in its file name when that is present and
 * a valid date, or else the file's modification time. Both are formatted for the given locale.
 */
package com.example.batsrus

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Date
import java.util.Locale

object RecordingTimestamp {
    // Matches "bat-yyyyMMdd-HHmmss" in file names, at the start or after a dash
    private val filenameTime = Regex("""(?:^|-)bat-(\d{8})-(\d{6})(?=-|\.)""")
    /**
     * STRICT resolving with uuuu rejects impossible dates such as month 13, so parsing fails and
     * the modification time is used instead.
     */
    private val encodedFormat = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss", Locale.ROOT)
        .withResolverStyle(ResolverStyle.STRICT)

    fun display(name: String, modifiedMillis: Long, locale: Locale = Locale.getDefault()): String {
        // Names starting with imported- always use the modification time, even when they contain a
        // bat- stamp.
        if (!name.startsWith("imported-", ignoreCase = true)) {
            val encoded = filenameTime.find(name)?.let { "${it.groupValues[1]}-${it.groupValues[2]}" }
            encoded?.let { runCatching { LocalDateTime.parse(it, encodedFormat) }.getOrNull() }
                ?.let { return it.format(DateTimeFormatter.ofPattern("dd MMM uuuu  HH:mm:ss", locale)) }
        }
        return SimpleDateFormat("dd MMM yyyy  HH:mm:ss", locale).format(Date(modifiedMillis))
    }
}
