/*
 * Builds one list row for a saved recording in code: a preview image, a column of three text lines
 * and a selection checkbox, styled as a dark rounded card. A caller creates the row once and calls
 * bind for each recording it shows. bind stores the URI, fills the title, rewires the checkbox and
 * open handlers, then passes the preview to showPreview. showPreview can be called again on its
 * own, so a row first shown without a preview can be updated once one exists. linkGpsCoordinates
 * turns the coordinate text in the detail line into a tappable geo: link.
 */
package com.example.batsrus

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.Gravity
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

internal class RecordingRow(context: Context) : LinearLayout(context) {
    /**
     * Set on each bind, so a reused row reports the recording it currently shows.
     */
    var recordingUri: String? = null
        private set

    private val previewImage = ImageView(context)
    private val title = TextView(context)
    private val metrics = TextView(context)
    private val suggestion = TextView(context)
    private val check = CheckBox(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(5), dp(4), dp(5), dp(4))
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(7).toFloat()
            setColor(Color.rgb(20, 21, 24))
            setStroke(dp(1), Color.rgb(58, 60, 66))
        }
        previewImage.scaleType = ImageView.ScaleType.FIT_XY
        previewImage.setBackgroundColor(Color.BLACK)
        // The image box is a fixed 300 by 104 dp, and FIT_XY stretches the bitmap to fill it
        // whatever its aspect ratio.
        addView(previewImage, LayoutParams(dp(300), dp(104)))

        val text = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(10), 0, dp(8), 0)
        }
        title.setTextColor(Color.WHITE)
        title.textSize = 13f
        title.setTypeface(title.typeface, Typeface.BOLD)
        metrics.setTextColor(Color.LTGRAY)
        metrics.textSize = 12f
        suggestion.setTextColor(Color.rgb(115, 230, 155))
        suggestion.textSize = 12f
        text.addView(title)
        text.addView(metrics)
        text.addView(suggestion)
        // Zero width with weight 1 lets the text column take all the space left between the
        // fixed-width image and the checkbox.
        addView(text, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

        check.setTextColor(Color.WHITE)
        check.text = context.getString(R.string.select)
        addView(check, LayoutParams(dp(96), LayoutParams.WRAP_CONTENT))
    }

    fun bind(
        recording: SavedRecording,
        preview: RecordingPreview?,
        checked: Boolean,
        onChecked: (Boolean) -> Unit,
        onOpen: () -> Unit
    ) {
        recordingUri = recording.uri
        title.text = formatTitle(recording)
        // The listener is cleared before isChecked is set, so restoring the state of a reused row
        // does not fire the previous recording's onChecked callback.
        check.setOnCheckedChangeListener(null)
        check.isChecked = checked
        check.setOnCheckedChangeListener { _, value -> onChecked(value) }
        setOnClickListener { onOpen() }
        previewImage.setOnClickListener { onOpen() }
        suggestion.setOnClickListener { onOpen() }
        showPreview(preview)
    }

    fun showPreview(preview: RecordingPreview?) {
        // A null preview shows a placeholder and clears the image, text and link handling, so a
        // reused row keeps nothing from its last recording.
        if (preview == null) {
            previewImage.setImageDrawable(null)
            metrics.text = context.getString(R.string.analysing_preview)
            suggestion.text = ""
            suggestion.movementMethod = null
            return
        }
        previewImage.setImageBitmap(preview.bitmap)
        metrics.text = preview.summary.metricLine(context)
        // The suggestion and the metadata line are joined by a newline, and any blank one is
        // skipped; if both are blank the text is empty.
        val details = listOf(
            preview.summary.localizedSuggestion(context),
            preview.metadataLine
        ).filterNot { it.isBlank() }.joinToString("\n")
        suggestion.text = linkGpsCoordinates(context, details, preview.location)
        // Link taps are handled only when a location exists, since that is the only case in which
        // linkGpsCoordinates can add a span.
        suggestion.movementMethod = if (preview.location == null) null else LinkMovementMethod.getInstance()
        // Green for bat-like summaries and red otherwise; this replaces the colour set in init.
        suggestion.setTextColor(if (preview.summary.batLike) Color.rgb(115, 230, 155) else Color.rgb(245, 130, 120))
    }

    private fun formatTitle(recording: SavedRecording): String {
        if (recording.kind == RecordingKind.DEMO) {
            // Demo titles show only the size in decimal megabytes, so 2 500 000 bytes passes 2.5
            // to the format.
            return context.getString(R.string.demo_title_format, recording.sizeBytes / 1_000_000.0)
        }
        // The time comes from the file name when it encodes one, and from the modification time
        // otherwise.
        val stamp = RecordingTimestamp.display(recording.name, recording.modifiedMillis)
        return context.getString(
            R.string.recording_list_title,
            recording.localizedSourceLabel(context),
            stamp,
            recording.localizedHeterodyneState(context),
            recording.localizedGainState(context),
            context.getString(R.string.size_mb, recording.sizeBytes / 1_000_000.0)
        )
    }

    /**
     * Converts dp to pixels; at density 2.75, dp(5) is 13.75, which rounds to 14.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
}

/**
 * Links the GPS part of the text, as the metadata line writes it, to a geo: address. The text is
 * returned as it is when no location is known or its coordinates are not in it.
 */
internal fun linkGpsCoordinates(context: Context, text: String, location: PengyLocation?): CharSequence {
    if (location == null) return text
    val coordinates = context.getString(
        R.string.gps_format,
        location.latitude,
        location.longitude,
        location.accuracyMetres
    )
    // The location is formatted with the same gps_format string so that it can be found verbatim
    // in the text. Any difference in digits or separators gives no match, and the text is returned
    // unlinked. Only the first occurrence is linked.
    val start = text.indexOf(coordinates)
    if (start < 0) return text
    // The geo: URI carries the point twice, once as the position and again as the q query.
    return SpannableString(text).apply {
        setSpan(
            URLSpan("geo:${location.latitude},${location.longitude}?q=${location.latitude},${location.longitude}"),
            start,
            start + coordinates.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
}
