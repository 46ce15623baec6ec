/*
 * Drives MainActivity end to end under Robolectric. UsbMicStandIn serves as the USB mic,
 * ShadowSpeaker collects the audio written, and RealTimeClock runs time at a chosen speed. Each
 * test calls start, which builds the activity and records every text change into shown.
 * waitForText and waitForNewText then idle until a matching text appears, while reveal and click
 * act on a control only once it is fully in sight. @Before resets the mic, and @After tears the
 * activity down before closing the clock, so every test must have run start.
 */
package com.example.batsrus

import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.example.batsrus.stubs.RealTimeClock
import com.example.batsrus.stubs.ShadowBatMicUsbManager
import com.example.batsrus.stubs.ShadowSpeaker
import com.example.batsrus.stubs.UsbMicStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import kotlin.math.abs

/** On a phone held in landscape, as the manifest keeps it; robolectric.properties has text measured as a phone does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp-land")
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set in start and replaced partway through the playback test; close stops it.
     */
    private lateinit var clock: RealTimeClock
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Each test begins with the mic reset, so it is absent until the test attaches it.
     */
    @Before
    fun mic() = UsbMicStandIn.reset()

    @After
    fun close() {
        // Both lateinit fields must be set, so a test that never called start fails here.
        controller.pause().stop().destroy()
        clock.close()
    }

    /** Every text shown since the start, in order, however briefly. */
    private val shown = mutableListOf<String>()

    private fun start(speed: Double) {
        // Time runs at this multiple of real time, for example 2.0 when listening and 50.0 for the
        // demo.
        clock = RealTimeClock.start(speed)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Watchers go only on the TextViews present right after setup. Each change is appended to
        // shown, so a text that is overwritten a moment later is still seen.
        views().filterIsInstance<TextView>().forEach { view ->
            view.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(text: Editable) {
                    shown += text.toString()
                }
            })
        }
    }

    /** Waits for a text shown after this call. */
    private fun waitForNewText(seconds: Int = 30, action: () -> Unit, match: (String) -> Boolean) {
        // Only texts appended after this point count, so an identical earlier text cannot satisfy
        // the wait.
        val from = shown.size
        action()
        // On timeout, the failure message lists the texts shown since the action.
        assertTrue(shown.drop(from).toString(), idleUntil(seconds) { shown.drop(from).any(match) })
    }

    /**
     * The view and all its descendants, depth first, with each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** The views on the screen and the controls, which the list detaches while its rows fill the screen. */
    private fun views() = (views(controller.get().window.decorView) + views(list().adapter.getView(0, null, list()))).distinct()

    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    /** Scrolls a view into sight as a user would, and fails when it cannot show whole, with room for its text. */
    private fun <T : View> reveal(view: T): T {
        // A detached control is brought back by scrolling the list to its top.
        if (!view.isAttachedToWindow) list().setSelection(0)
        shadowOf(Looper.getMainLooper()).idle()
        // Scrolls at once, then idles again so layout settles before the view is measured.
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        shadowOf(Looper.getMainLooper()).idle()
        val seen = Rect()
        // Whole means the view is laid out and its visible rect matches its size exactly, so
        // nothing is clipped.
        val whole = view.width > 0 && view.getGlobalVisibleRect(seen) && seen.width() == view.width && seen.height() == view.height
        // Roomy means every word fits on its own between the paddings, so no word is broken or cut
        // off; views without text pass.
        val roomy = (view as? TextView)?.let { text -> text.text.split(Regex("\\s+")).all { text.paint.measureText(it) <= text.width - text.totalPaddingLeft - text.totalPaddingRight } } ?: true
        assertTrue("$view at $seen", whole && roomy)
        return view
    }

    private fun click(view: View) = reveal(view).performClick()

    /**
     * The first TextView whose text equals the label exactly; first throws if there is none.
     */
    private fun find(label: String) = views().filterIsInstance<TextView>().first { it.text.toString() == label }

    private fun click(label: String) = click(find(label))

    /**
     * A resource label is resolved to its string before the search.
     */
    private fun click(label: Int) = click(context.getString(label))

    /** The library row at this position, scrolled into sight, its texts with room beside the thumbnail. */
    private fun row(position: Int): View {
        val list = list()
        // Adapter positions count the header views first, so the row is offset by
        // headerViewsCount.
        list.setSelection(list.headerViewsCount + position)
        shadowOf(Looper.getMainLooper()).idle()
        // The child index is the adapter position less the first visible position.
        val row = list.getChildAt(list.headerViewsCount + position - list.firstVisiblePosition)
        views(row).filterIsInstance<TextView>().forEach { reveal(it) }
        return reveal(row)
    }

    /**
     * Counts library rows without the headers; the demo counts as a row.
     */
    private fun rows() = list().adapter.count - list().headerViewsCount

    /**
     * Passes on a text on screen now or on any text ever shown, so a status that has already gone
     * by still matches.
     */
    private fun waitForText(seconds: Int = 30, match: (String) -> Boolean) =
        assertTrue(texts().toString(), idleUntil(seconds) { texts().any(match) || shown.any(match) })

    /**
     * Fails unless exactly one ListView is on screen.
     */
    private fun list() = views(controller.get().window.decorView).filterIsInstance<ListView>().single()

    @Test
    fun listeningFindsTheBatsAndSavesTheEventIntoTheLibrary() {
        // The mic will stream this 2.0 train at 240 kHz.
        UsbMicStandIn.setWav(savedWav(batTrain(240_000, 2.0, 45_000.0), 240_000))
        // savedWav also stores the file in the library. Deleting it leaves only the event this
        // test saves, which single() checks below.
        File(Uri.parse(RecordingRepository.list(context).single().uri).path!!).delete()
        // Attached without permission, so the app must ask first.
        UsbMicStandIn.attach(false)
        start(speed = 2.0)
        waitForText { it == context.getString(R.string.usb_permission_required, UsbMicStandIn.PRODUCT_NAME) }
        // The dialog covers the app while the user taps OK.
        controller.pause()
        ShadowBatMicUsbManager.tapOk()
        controller.resume()
        // The status names the mic and shows the rate as 240.
        waitForText { it == context.getString(R.string.direct_status, UsbMicStandIn.PRODUCT_NAME, 240) }
        waitForText { it.startsWith("FIRMWARE 1.2.0.7 • GAIN ×16 • 18.3 °C") }
        // Packets lost on a busy machine may move the peak by a bin.
        waitForText { Regex("BAT TRAIN ([\\d.]+) kHz").find(it)?.let { found -> abs(found.groupValues[1].toFloat() - 45f) < 0.3f } == true }
        // The saved name ends with heterodyne off and gain 16.
        waitForText { it.startsWith("SAVED bat-") && it.endsWith("-HETOFF-G16.wav") }

        val saved = RecordingRepository.list(context).single()
        val wave = RecordingRepository.read(context, saved)
        // The event is 5 × 240,000 samples, five seconds at the mic's rate.
        assertEquals(5 * 240_000, wave.samples.size)
        // The metadata keeps the raw 18.25 °C, which the status line rounds to 18.3.
        assertEquals(PengyEnvironment(18.25f, 62.5f, false), wave.metadata!!.environment)
        assertEquals(45_000f, wave.metadata!!.detectedFrequencyHz, 500f)
        // Two rows: the saved event and the demo.
        assertEquals(2, rows())
    }

    @Test
    fun theMicControlsChangeTheNextRecordingAndARefusalIsShown() {
        // Attached with permission already granted.
        UsbMicStandIn.attach(true)
        start(speed = 2.0)
        waitForText { it == context.getString(R.string.gain_format, 16) }
        // GAIN ×16 steps round to ×1; boost and the STEP source follow.
        click("GAIN ×16")
        waitForText { it == context.getString(R.string.gain_format, 1) }
        click("BOOST")
        click(R.string.step)
        // With BOOST on top of ×1 the line reads ×2 (BOOST), and the source moves to STEP.
        waitForText { it.startsWith("FIRMWARE 1.2.0.7 • GAIN ×2 (BOOST)") && it.endsWith("STEP") }

        click(R.string.manual_record)
        waitForText { it.startsWith("SAVED ") }
        val saved = RecordingRepository.list(context).single()
        // The name may carry a dubious- prefix. It records G1, the gain setting, and not the
        // boosted ×2.
        assertTrue(saved.name, saved.name.matches(Regex("""(dubious-)?bat-\d{8}-\d{6}-HETOFF-G1\.wav""")))
        val metadata = RecordingRepository.read(context, saved).metadata!!
        // Source setting 1 is the STEP chosen above.
        assertEquals(1, metadata.sourceSetting)
        assertTrue(metadata.analogueBoost)

        UsbMicStandIn.unplug()
        waitForText { it == context.getString(R.string.batmic_unplugged) }
        // Once the mic is unplugged, changing the source cannot reach it, and the failure is
        // shown.
        click(R.string.adc)
        waitForText { it == context.getString(R.string.ep0_setting_failed) }
    }

    @Test
    fun thePhoneCheckRunsAndIsCancelledWithTheSourceRestored() {
        UsbMicStandIn.attach(true)
        start(speed = 2.0)
        // A status ending in ADC means the mic is open on that source.
        waitForText { it.endsWith("ADC") }
        click(R.string.phone_check_run)
        // dropLast(7) trims the formatted tail, so the match holds whatever follows.
        waitForText { it.startsWith(context.getString(R.string.phone_check_running, 0).dropLast(7)) }
        click(R.string.phone_check_stop)
        waitForText { it.startsWith(context.getString(R.string.phone_check_cancelled)) }
        // Cancelling puts the mic back on source 0.
        assertEquals(0, UsbMicStandIn.setting())
    }

    @Test
    fun theDemoShowsItsDetectionsAndPlaysItsEventSlowed() {
        // No mic is attached, so the app reports it missing before the demo is started.
        start(speed = 50.0)
        waitForText { it == context.getString(R.string.batmic_not_found) }
        // Reset so that only the demo's audio is counted.
        ShadowSpeaker.reset()
        waitForNewText(action = { click(R.string.demo) }) { it == context.getString(R.string.demo_status) }
        // The four DEMO lines appear in this order, each once. 46.03125 fills the detection line's
        // format, and String.format ignores the extra argument for the other lines.
        assertEquals(
            listOf(R.string.demo_running, R.string.demo_bat_format, R.string.demo_playing, R.string.demo_status)
                .map { context.getString(it, 46.03125f) },
            shown.filter { it.startsWith("DEMO") }.distinct()
        )
        // 192,000 / 16 = 12,000 Hz: the demo plays at a sixteenth of its rate.
        assertEquals(192_000 / 16, ShadowSpeaker.lastRate())
        // All 5 × 192,000 samples of the event are written.
        assertEquals(5 * 192_000, ShadowSpeaker.written().size)
    }

    @Test
    fun anOpenedRecordingPlaysInEveryModeWithSeekAndTuning() {
        // Stored in the library before start; this test opens it from row 1.
        savedWav(batTrain(240_000, 1.0, 45_000.0), 240_000)
        start(speed = 3.0)
        click(row(1))
        waitForText { it.startsWith("OPEN: bat-") }

        val stopped: (String) -> Boolean = { it == context.getString(R.string.playback_reset) }
        ShadowSpeaker.reset()
        waitForNewText(action = { click(R.string.play_x1) }, match = stopped)
        // ×1 plays at 48 kHz and writes 48,000 samples.
        assertEquals(48_000, ShadowSpeaker.lastRate())
        assertEquals(48_000, ShadowSpeaker.written().size)

        ShadowSpeaker.reset()
        waitForNewText(action = { click(R.string.play_div16) }) { it.startsWith("PLAYING ÷16") }
        val seek = reveal(views().filterIsInstance<SeekBar>().first())
        // Progress 900, followed by a finished drag, restarts ÷16 from there, and the status then
        // begins PLAYING ÷16 9.
        waitForNewText(action = {
            seek.progress = 900
            shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 900, true)
            shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        }) { it.startsWith("PLAYING ÷16 9") }
        waitForNewText(action = {}, match = stopped)
        // 240,000 / 16 = 15,000 Hz.
        assertEquals(15_000, ShadowSpeaker.lastRate())

        ShadowSpeaker.reset()
        waitForNewText(action = { click(R.string.playback_x16) }, match = stopped)
        // ×16 writes 240,000 samples.
        assertEquals(240_000, ShadowSpeaker.written().size)

        // STOP ends the demo's ÷16 playback too, and the demo line says the demo finished.
        ShadowSpeaker.reset()
        waitForNewText(action = { click(R.string.demo) }) { it == context.getString(R.string.demo_playing) }
        assertTrue(idleUntil { ShadowSpeaker.written().isNotEmpty() })
        // STOP is pressed while the demo is playing.
        click(R.string.stop_div16)
        val demoWritten = ShadowSpeaker.written().size
        // Idles one second without a match, to see whether anything more gets written.
        idleUntil(1) { false }
        assertTrue(texts().toString(), context.getString(R.string.demo_status) in texts() && context.getString(R.string.demo_playing) !in texts())
        assertEquals(demoWritten, ShadowSpeaker.written().size)

        // From here the clock runs at real time, so that +1k and STOP land within the heterodyne's one second.
        clock.close()
        clock = RealTimeClock.start(1.0)
        ShadowSpeaker.reset()
        // +1k is brought into view first, so that its click lands while the heterodyne plays.
        val plus = reveal(find(context.getString(R.string.plus_1k)))
        waitForNewText(action = { click(R.string.play_het) }) { it.startsWith("PLAYING HET 45.0 kHz") }
        waitForNewText(action = { plus.performClick() }, match = stopped)
        val heard = ShadowSpeaker.written()
        // Tuned to 45.0 kHz, the call beats near zero. +1k moves the tuning by 1 kHz, so the last
        // quarter of what was heard is a 1 kHz tone.
        assertEquals(1_000f, dominantFrequencyHz(heard.copyOfRange(heard.size * 3 / 4, heard.size), 48_000), 50f)

        // STOP silences ÷16 and HET midway, and the screen says so.
        val stop = reveal(find(context.getString(R.string.stop_div16)))
        for (mode in listOf(R.string.play_div16, R.string.play_het)) {
            ShadowSpeaker.reset()
            waitForNewText(action = { click(mode) }) { it.startsWith("PLAYING") }
            // After STOP, the only new text allowed is the reset line.
            val from = shown.size
            stop.performClick()
            val written = ShadowSpeaker.written().size
            // Idles one second without a match before counting again.
            idleUntil(1) { false }
            assertEquals(listOf(context.getString(R.string.playback_reset)), shown.drop(from))
            assertEquals(written, ShadowSpeaker.written().size)
            // ÷16 writes its whole clip at once; HET streams, so it stops short of its 48,000 samples.
            if (mode == R.string.play_het) assertTrue(written.toString(), written < 48_000)
        }
    }

    @Test
    fun deletingTheSelectionRemovesRecordingsAndPreviewsButNeverTheDemo() {
        // A short silent recording of 24,000 samples at 240 kHz, listed beside the demo.
        savedWav(ShortArray(24_000), 240_000)
        start(speed = 1.0)
        // Ticks every row's checkbox, the demo's included.
        for (position in 0 until rows()) click(views(row(position)).filterIsInstance<CheckBox>().single())
        waitForText { it == context.getString(R.string.selected_count, 2) }
        // Previews are made in the cache: four files for the two rows.
        assertTrue(idleUntil { File(context.cacheDir, "pengybat-recordings").list()?.size == 4 })
        click(R.string.delete)
        // Only one recording is deleted, because the demo is kept.
        waitForText { it == context.resources.getQuantityString(R.plurals.recordings_deleted, 1, 1) }
        assertEquals(emptyList<SavedRecording>(), RecordingRepository.list(context))
        assertEquals(1, rows())
        // Two of the four cache files are left after the deletion.
        assertEquals(2, File(context.cacheDir, "pengybat-recordings").list()!!.size)
        // The selection count is cleared from the screen.
        assertFalse(texts().contains(context.getString(R.string.selected_count, 2)))
    }
}
