/*
 * Binds each saved recording to a reusable row and loads its preview on a pool of two background
 * threads. Checked state lives in the caller's set of URIs, which the adapter changes in place
 * before it calls back. Loaded previews go into an in-memory map. A set of in-flight URIs stops a
 * second load of the same recording while one is running. Each result is posted back to the row
 * only if that row still shows the same recording. Calling close stops the pool.
 */
package com.example.batsrus

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

internal class RecordingAdapter(
    private val context: Context,
    private val recordings: List<SavedRecording>,
    private val selected: MutableSet<String>,
    private val onSelectionChanged: () -> Unit,
    private val onOpen: (SavedRecording) -> Unit,
) : BaseAdapter() {
    private val executor = Executors.newFixedThreadPool(2)
    private val memoryCache = ConcurrentHashMap<String, RecordingPreview>()
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    override fun getCount(): Int = recordings.size

    override fun getItem(position: Int): SavedRecording = recordings[position]

    /**
     * Ids are list positions, so they are not tied to a particular recording.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
    ): View {
        // A recycled view is reused only if it is a RecordingRow; any other view is replaced with
        // a new row.
        val row = convertView as? RecordingRow ?: RecordingRow(context)
        val recording = getItem(position)
        row.bind(
            recording = recording,
            preview = memoryCache[recording.uri],
            checked = recording.uri in selected,
            onChecked = { checked ->
                if (checked) {
                    selected += recording.uri
                } else {
                    selected -= recording.uri
                }
                onSelectionChanged()
            },
            onOpen = { onOpen(recording) },
        )
        // A load starts only when nothing is cached and add returns true, so each URI has at most
        // one task. A failed load is not cached and its URI is removed from the in-flight set, so
        // a later bind retries it.
        if (memoryCache[recording.uri] == null && inFlight.add(recording.uri)) {
            executor.execute {
                val preview = try {
                    RecordingPreviewCache.loadOrCreate(context, recording)
                } catch (_: Exception) {
                    // A failed load becomes a null preview, and the row is still told about it.
                    null
                }
                if (preview != null) {
                    memoryCache[recording.uri] = preview
                }
                inFlight.remove(recording.uri)
                // The row may have been recycled for another recording meanwhile.
                row.post {
                    if (row.recordingUri == recording.uri) {
                        row.showPreview(preview)
                    }
                }
            }
        }
        return row
    }

    fun close() {
        // Interrupts running loads and drops queued ones.
        executor.shutdownNow()
    }
}
