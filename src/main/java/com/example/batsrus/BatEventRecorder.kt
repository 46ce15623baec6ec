/*
 * Keeps a rolling ring buffer of the most recent audio and, when triggered, starts a fixed-length
 * event capture that begins with that buffered context. Callers pass every block through
 * addSamples. While an event is active, the block is appended to it and streamed to
 * onEventAudioSamples. When the event array fills, it goes to onEventComplete and a half-second
 * cooldown starts, during which non-manual triggers are refused. trigger, cancelActiveEvent and
 * addSamples share the ring and event state without locking, so calls must come from one thread or
 * be ordered by the caller.
 */
package com.example.batsrus

class BatEventRecorder(
    sampleRate: Int,
    preTriggerSeconds: Int = 1,
    eventSeconds: Int = 5,
    private val onEventStarted: (Float, Boolean) -> Unit,
    private val onEventComplete: (ShortArray, Float, Boolean) -> Unit,
    private val onEventAudioStarted: (ShortArray, Float) -> Unit = { _, _ -> },
    private val onEventAudioSamples: (ShortArray, Int) -> Unit = { _, _ -> },
) {
    // Ring of the latest preTriggerSeconds of audio. preWrite is the next slot to overwrite, and
    // preCount grows until it equals the ring size.
    private val preTrigger = ShortArray(preTriggerSeconds * sampleRate)
    private val eventLength = eventSeconds * sampleRate
    private var preWrite = 0
    private var preCount = 0
    private var event: ShortArray? = null
    private var eventWrite = 0
    private var eventFrequencyHz = 0f
    private var eventHeterodyneEnabled = false
    private var cooldownSamples = 0
    // Cooldown is counted in samples: at 48000 Hz it is 24000, half a second.
    private val cooldownLength = sampleRate / 2

    val isRecording: Boolean get() = event != null

    fun clearPreTrigger() {
        preWrite = 0
        preCount = 0
    }

    fun trigger(frequencyHz: Float, heterodyneEnabled: Boolean, manual: Boolean = false): Boolean {
        if (event != null || !manual && cooldownSamples > 0) return false
        val started = ShortArray(eventLength)
        // Once the ring is full, preWrite points at the oldest sample, so reading starts there;
        // before that, samples sit in order from slot 0. For a full ring of 4 with preWrite 1, the
        // order is 1, 2, 3, 0.
        val firstContextIndex = if (preCount == preTrigger.size) preWrite else 0
        repeat(preCount) { index ->
            started[index] = preTrigger[(firstContextIndex + index) % preTrigger.size]
        }
        event = started
        eventWrite = preCount
        eventFrequencyHz = frequencyHz
        eventHeterodyneEnabled = heterodyneEnabled
        onEventStarted(frequencyHz, heterodyneEnabled)
        onEventAudioStarted(
            ShortArray(preCount) { index ->
                preTrigger[(firstContextIndex + index) % preTrigger.size]
            },
            frequencyHz,
        )
        return true
    }

    fun cancelActiveEvent(): Boolean {
        val cancelled = event != null
        event = null
        eventWrite = 0
        // Cancelling also clears the cooldown, so an automatic trigger is accepted straight away.
        cooldownSamples = 0
        return cancelled
    }

    fun addSamples(samples: ShortArray, count: Int) {
        var completedEvent: ShortArray? = null
        var completedFrequencyHz = 0f
        var completedHeterodyneEnabled = false
        event?.let { active ->
            val copied = minOf(count, active.size - eventWrite)
            System.arraycopy(samples, 0, active, eventWrite, copied)
            if (copied > 0) {
                onEventAudioSamples(samples, copied)
            }
            eventWrite += copied
            if (eventWrite == active.size) {
                completedEvent = active
                completedFrequencyHz = eventFrequencyHz
                completedHeterodyneEnabled = eventHeterodyneEnabled
                event = null
                eventWrite = 0
                cooldownSamples = cooldownLength
            }
        }

        // Every block enters the ring, including blocks taken by an event, so a later trigger gets
        // fresh context.
        for (index in 0 until count) {
            preTrigger[preWrite] = samples[index]
            preWrite = (preWrite + 1) % preTrigger.size
            if (preCount < preTrigger.size) preCount += 1
        }
        cooldownSamples = maxOf(0, cooldownSamples - count)

        // Runs after the ring and cooldown are updated, so a trigger made inside the callback
        // already sees the cooldown and is refused unless manual.
        completedEvent?.let {
            onEventComplete(it, completedFrequencyHz, completedHeterodyneEnabled)
        }
    }
}
