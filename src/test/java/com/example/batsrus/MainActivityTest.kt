package com.example.batsrus

import android.net.Uri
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var clock: RealTimeClock
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun mic() = UsbMicStandIn.reset()

    @After
    fun close() {
        controller.pause().stop().destroy()
        clock.close()
    }

    /** Every text shown since the start, in order, however briefly. */
    private val shown = mutableListOf<String>()

    private fun start(speed: Double) {
        clock = RealTimeClock.start(speed)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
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
        val from = shown.size
        action()
        assertTrue(shown.drop(from).toString(), idleUntil(seconds) { shown.drop(from).any(match) })
    }

    private fun views(view: View = controller.get().window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    private fun click(label: String) = views().filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()

    private fun click(label: Int) = click(context.getString(label))

    private fun waitForText(seconds: Int = 30, match: (String) -> Boolean) =
        assertTrue(texts().toString(), idleUntil(seconds) { texts().any(match) || shown.any(match) })

    private fun list() = views().filterIsInstance<ListView>().single()

    @Test
    fun listeningFindsTheBatsAndSavesTheEventIntoTheLibrary() {
        UsbMicStandIn.setWav(savedWav(batTrain(240_000, 2.0, 45_000.0), 240_000))
        File(Uri.parse(RecordingRepository.list(context).single().uri).path!!).delete()
        UsbMicStandIn.attach(false)
        start(speed = 2.0)
        waitForText { it == context.getString(R.string.usb_permission_required, UsbMicStandIn.PRODUCT_NAME) }
        // The dialog covers the app while the user taps OK.
        controller.pause()
        ShadowBatMicUsbManager.tapOk()
        controller.resume()
        waitForText { it == context.getString(R.string.direct_status, UsbMicStandIn.PRODUCT_NAME, 240) }
        waitForText { it.startsWith("FIRMWARE 1.2.0.7 • GAIN ×16 • 18.3 °C") }
        waitForText { it.startsWith("45.0 kHz • BAT TRAIN 45.0 kHz") }
        waitForText { it.startsWith("SAVED bat-") && it.endsWith("-HETOFF-G16.wav") }

        val saved = RecordingRepository.list(context).single()
        val wave = RecordingRepository.read(context, saved)
        assertEquals(5 * 240_000, wave.samples.size)
        assertEquals(PengyEnvironment(18.25f, 62.5f, false), wave.metadata!!.environment)
        assertEquals(45_000f, wave.metadata!!.detectedFrequencyHz, 500f)
        assertEquals(2, list().adapter.count)
    }

    @Test
    fun theMicControlsChangeTheNextRecordingAndARefusalIsShown() {
        UsbMicStandIn.attach(true)
        start(speed = 2.0)
        waitForText { it == context.getString(R.string.gain_format, 16) }
        // GAIN ×16 steps round to ×1; boost and the STEP source follow.
        click("GAIN ×16")
        waitForText { it == context.getString(R.string.gain_format, 1) }
        views().filterIsInstance<CheckBox>().first { it.text == "BOOST" }.performClick()
        click(R.string.step)
        waitForText { it.startsWith("FIRMWARE 1.2.0.7 • GAIN ×2 (BOOST)") && it.endsWith("STEP") }

        click(R.string.manual_record)
        waitForText { it.startsWith("SAVED ") }
        val saved = RecordingRepository.list(context).single()
        assertTrue(saved.name, saved.name.matches(Regex("""(dubious-)?bat-\d{8}-\d{6}-HETOFF-G1\.wav""")))
        val metadata = RecordingRepository.read(context, saved).metadata!!
        assertEquals(1, metadata.sourceSetting)
        assertTrue(metadata.analogueBoost)

        UsbMicStandIn.unplug()
        waitForText { it == context.getString(R.string.batmic_unplugged) }
        click(R.string.adc)
        waitForText { it == context.getString(R.string.ep0_setting_failed) }
    }

    @Test
    fun thePhoneCheckRunsAndIsCancelledWithTheSourceRestored() {
        UsbMicStandIn.attach(true)
        start(speed = 2.0)
        waitForText { it.endsWith("ADC") }
        click(R.string.phone_check_run)
        waitForText { it.startsWith(context.getString(R.string.phone_check_running, 0).dropLast(7)) }
        click(R.string.phone_check_stop)
        waitForText { it.startsWith(context.getString(R.string.phone_check_cancelled)) }
        assertEquals(0, UsbMicStandIn.setting())
    }

    @Test
    fun theDemoShowsItsDetectionsAndPlaysItsEventSlowed() {
        start(speed = 50.0)
        waitForText { it == context.getString(R.string.batmic_not_found) }
        ShadowSpeaker.reset()
        waitForNewText(action = { click(R.string.demo) }) { it == context.getString(R.string.demo_status) }
        assertEquals(
            listOf(R.string.demo_running, R.string.demo_bat_format, R.string.demo_playing, R.string.demo_status)
                .map { context.getString(it, 46.03125f) },
            shown.filter { it.startsWith("DEMO") }.distinct()
        )
        assertEquals(192_000 / 16, ShadowSpeaker.lastRate())
        assertEquals(5 * 192_000, ShadowSpeaker.written().size)
    }

    @Test
    fun anOpenedRecordingPlaysInEveryModeWithSeekAndTuning() {
        savedWav(batTrain(240_000, 1.0, 45_000.0), 240_000)
        start(speed = 3.0)
        val row = list().adapter.getView(1, null, list())
        row.performClick()
        waitForText { it.startsWith("OPEN: bat-") }

        val stopped: (String) -> Boolean = { it == context.getString(R.string.playback_reset) }
        ShadowSpeaker.reset()
        waitForNewText(action = { click(R.string.play_x1) }, match = stopped)
        assertEquals(48_000, ShadowSpeaker.lastRate())
        assertEquals(48_000, ShadowSpeaker.written().size)

        ShadowSpeaker.reset()
        waitForNewText(action = { click(R.string.play_div16) }) { it.startsWith("PLAYING ÷16") }
        val seek = views().filterIsInstance<SeekBar>().first()
        waitForNewText(action = {
            seek.progress = 900
            shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 900, true)
            shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        }) { it.startsWith("PLAYING ÷16 9") }
        waitForNewText(action = {}, match = stopped)
        assertEquals(15_000, ShadowSpeaker.lastRate())

        ShadowSpeaker.reset()
        waitForNewText(action = { click(R.string.playback_x16) }, match = stopped)
        assertEquals(240_000, ShadowSpeaker.written().size)

        ShadowSpeaker.reset()
        waitForNewText(action = { click(R.string.play_het) }) { it.startsWith("PLAYING HET 45.0 kHz") }
        waitForNewText(action = { click(R.string.plus_1k) }, match = stopped)
        val heard = ShadowSpeaker.written()
        assertEquals(1_000f, dominantFrequencyHz(heard.copyOfRange(heard.size * 3 / 4, heard.size), 48_000), 50f)
    }

    @Test
    fun deletingTheSelectionRemovesRecordingsAndPreviewsButNeverTheDemo() {
        savedWav(ShortArray(24_000), 240_000)
        start(speed = 1.0)
        val adapter = list().adapter
        for (position in 0 until adapter.count) {
            views(adapter.getView(position, null, list())).filterIsInstance<CheckBox>().single().performClick()
        }
        waitForText { it == context.getString(R.string.selected_count, 2) }
        assertTrue(idleUntil { File(context.cacheDir, "pengybat-recordings").list()?.size == 4 })
        click(R.string.delete)
        waitForText { it == context.resources.getQuantityString(R.plurals.recordings_deleted, 1, 1) }
        assertEquals(emptyList<SavedRecording>(), RecordingRepository.list(context))
        assertEquals(1, list().adapter.count)
        assertEquals(2, File(context.cacheDir, "pengybat-recordings").list()!!.size)
        assertFalse(texts().contains(context.getString(R.string.selected_count, 2)))
    }
}
