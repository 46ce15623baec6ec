package com.example.batsrus

import android.os.SystemClock
import com.example.batsrus.stubs.ShadowBatMicUsbManager
import com.example.batsrus.stubs.UsbMicStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NativeUsbCaptureTest {
    private val context = RuntimeEnvironment.getApplication()
    private val ready = CopyOnWriteArrayList<String>()
    private val messages = CopyOnWriteArrayList<String>()
    private val capture = NativeUsbCapture(
        context,
        onReady = { rate, name -> ready += "$name $rate" },
        onStatus = { messages += it },
        onError = { messages += it },
    )

    @Before
    fun plugIn() = UsbMicStandIn.reset()

    private val packetsRead = AtomicLong()

    /**
     * Runs the clock on to at most 16 packets past what was read or dropped (eight to a block), so
     * the mic never runs further ahead than the capture's queue holds. Started before the mic opens,
     * so that the mic follows this clock from its first packet and not the machine's.
     */
    private val clock = thread(start = false) {
        while (!Thread.currentThread().isInterrupted) {
            val started = UsbMicStandIn.streamStartedAt()
            val gone = packetsRead.get() + capture.droppedSampleBlocks * 8
            if (started >= 0 && SystemClock.elapsedRealtime() < started + gone + 16) SystemClock.sleep(1) else Thread.yield()
        }
    }

    @After
    fun stop() {
        clock.interrupt()
        capture.stop()
    }

    /** Reads eight 1 ms packets at a time. */
    private fun readTransfers(transfers: Int, each: (ShortArray, Int) -> Unit) {
        val transfer = ShortArray(8 * 240)
        repeat(transfers) {
            val count = capture.read(transfer)
            if (count < 0) return
            packetsRead.addAndGet(count / 240L)
            each(transfer, count)
        }
    }

    @Test
    fun theMicIsOpenedAndStreamsTheWavInOrderUntilUnplugged() {
        val calls = batTrain(240_000, 0.48, 45_000.0)
        UsbMicStandIn.setWav(savedWav(calls, 240_000))
        UsbMicStandIn.attach(true)
        clock.start()
        capture.start()
        assertEquals(listOf("${UsbMicStandIn.PRODUCT_NAME} 240000"), ready)

        val heard = ShortArray(calls.size)
        var position = 0
        readTransfers(calls.size / 1920) { packet, count ->
            packet.copyInto(heard, position, 0, count)
            position += count
        }
        assertArrayEquals(calls, heard)

        UsbMicStandIn.unplug()
        assertTrue(idleUntil { context.getString(R.string.batmic_unplugged) in messages })
    }

    @Test
    fun theControlsReadBackWhatWasSet() {
        UsbMicStandIn.setVersion(2, 1, 0, 9)
        UsbMicStandIn.setEnvironment(-2f, 45.5f, true)
        UsbMicStandIn.attach(true)
        capture.start()
        assertTrue(capture.setGain(2, true))
        assertEquals(PengyControls(0, 2, true, true, true), capture.readPengyControls())
        assertTrue(capture.setGain(3, false))
        assertEquals(PengyControls(0, 3, true, true, false), capture.readPengyControls())
        assertTrue(capture.setPengySetting(1))
        assertEquals(1, capture.readPengyControls().setting)
        assertEquals(false, capture.setGain(5, false))
        assertEquals(false, capture.setPengySetting(2))
        assertEquals("2.1.0.9", capture.readFirmwareVersion())
        assertEquals(PengyEnvironment(-2f, 45.5f, true), capture.readEnvironment())
    }

    @Test
    fun withoutPermissionTheDialogIsAnsweredAndTheMicOpens() {
        UsbMicStandIn.attach(false)
        capture.start()
        assertEquals(listOf(context.getString(R.string.usb_permission_required, UsbMicStandIn.PRODUCT_NAME)), messages)
        assertTrue(capture.protectFromLifecycleStop)
        assertTrue(ShadowBatMicUsbManager.dialogShown())
        ShadowBatMicUsbManager.tapOk()
        // The permission result carries the device, so the receiver opens the mic without a resume.
        assertTrue(idleUntil { ready.isNotEmpty() })
        assertEquals(listOf("${UsbMicStandIn.PRODUCT_NAME} 240000"), ready)
        assertEquals(1, messages.size)
    }

    private fun phoneCheck(pauseMillis: Long): UsbDiagnosticRun {
        UsbMicStandIn.attach(true)
        clock.start()
        capture.start()
        val sources = CopyOnWriteArrayList<Int>()
        val run = UsbDiagnosticRun(capture, restoreSource = 0, onSourceChanged = { sources += it }, onFinished = {})
        run.start()
        // The run waits in the machine's time while reading runs the clock on, so the test stream may
        // start late: the pause counts from the switch, and reading goes on until the run ends.
        var read = 0
        var transfers = 0
        while (run.running && read++ < 20_000) readTransfers(1) { samples, count ->
            run.accept(samples, count)
            // A phone's reader pauses for a moment; past what the capture's queue holds, packets are lost.
            if (sources.size > 1 && ++transfers == 600) {
                SystemClock.sleep(pauseMillis)
                Thread.sleep(pauseMillis)
            }
        }
        assertTrue(idleUntil { !run.running })
        assertEquals(listOf(0, 1, 0), sources)
        assertEquals(0, UsbMicStandIn.setting())
        return run
    }

    @Test
    fun thePhoneCheckPassesOnTheTestStream() {
        val run = phoneCheck(pauseMillis = 100)
        assertEquals(UsbDiagnosticRun.Verdict.PASSED, run.verdict)
        assertEquals(0L, run.queueDrops)
        assertEquals(30, run.elapsedSeconds)
        assertEquals(240_000f, run.measuredSampleRate.toFloat(), 5_000f)
        assertTrue(run.verifier.snapshot().hasFullSweep())
    }

    @Test
    fun thePhoneCheckFailsWhenPacketsGoMissing() {
        val run = phoneCheck(pauseMillis = 300)
        assertEquals(UsbDiagnosticRun.Verdict.ERRORS, run.verdict)
        assertTrue(run.queueDrops > 0)
        assertTrue(run.verifier.snapshot().missingPackets > 0)
    }
}
