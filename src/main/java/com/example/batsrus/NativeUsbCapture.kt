/*
 * Captures mono 16-bit audio from a USB Audio Class microphone and controls it through vendor
 * control transfers. start() picks the best isochronous input endpoint, asks for permission if
 * needed, and then open() claims the interface and starts a native streaming thread. That thread
 * delivers blocks through the static onNativeSamples callback into a bounded queue, which read()
 * drains into caller buffers. An empty end-of-stream block in the queue wakes the reader on stop,
 * detach or stream end. The control methods share the open connection and are synchronized with
 * open() and closeConnection(), so a transfer never runs while the connection is being replaced.
 */
package com.example.batsrus

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

class NativeUsbCapture(
    context: Context,
    private val onReady: (sampleRate: Int, deviceName: String) -> Unit,
    private val onStatus: (String) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val appContext = context.applicationContext
    private val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
    private val permissionAction = "${appContext.packageName}.USB_PERMISSION"
    /**
     * Holds at most MAX_QUEUED_BLOCKS (24) blocks; queueSamples drops the oldest block when the
     * queue is full rather than blocking the native thread.
     */
    private val sampleQueue = ArrayBlockingQueue<ShortArray>(MAX_QUEUED_BLOCKS)
    /**
     * Sentinel that read() treats as end of stream; queueSamples ignores empty arrays, so real
     * audio can never be mistaken for it.
     */
    private val endOfStream = ShortArray(0)

    @Volatile private var started = false
    @Volatile private var stopping = false
    @Volatile private var streaming = false
    @Volatile private var receiverRegistered = false
    @Volatile private var connection: UsbDeviceConnection? = null
    @Volatile private var claimedInterface: UsbInterface? = null
    @Volatile private var currentDeviceId: Int? = null
    @Volatile private var streamThread: Thread? = null

    /**
     * Partly consumed block and position, kept between read() calls so a block larger than the
     * caller's buffer is handed out across several calls.
     */
    private var readBlock: ShortArray? = null
    private var readOffset = 0
    @Volatile var lastPacketElapsedRealtime = 0L
        private set
    @Volatile var droppedSampleBlocks = 0L
        private set
    @Volatile var waitingForPermission = false
        private set
    /**
     * Set to Long.MAX_VALUE while a permission dialog is pending, then to now plus
     * PERMISSION_GRACE_MS once it resolves, so the system dialog's effect on the lifecycle does
     * not stop capture.
     */
    @Volatile private var lifecycleProtectionUntil = 0L

    val protectFromLifecycleStop: Boolean
        get() = waitingForPermission || SystemClock.elapsedRealtime() < lifecycleProtectionUntil

    /**
     * Idempotent until stop() clears started; stopping is reset here so a restart after stop() can
     * open a device again.
     */
    fun start() {
        if (started) return
        started = true
        stopping = false
        registerReceiver()

        // Each device gives at most one target (its highest rate); devices whose name contains
        // "bat" come first, then higher rates. For example, a "BatMic" at 192000 wins over another
        // device at 384000.
        val target = usbManager.deviceList.values
            .mapNotNull(::findTarget)
            .sortedWith(
                compareByDescending<Target> { it.displayName.contains("bat", ignoreCase = true) }
                    .thenByDescending { it.sampleRate }
            )
            .firstOrNull()

        if (target == null) {
            onStatus(appContext.getString(R.string.batmic_not_found))
            return
        }
        tryTarget(target)
    }

    /**
     * Covers a grant that arrived while no broadcast reached the receiver: if the best device now
     * has permission, it is opened directly and the grace window restarts.
     */
    fun resumeAfterSystemDialog() {
        if (!started || stopping || streaming) return
        val target = usbManager.deviceList.values
            .mapNotNull(::findTarget)
            .sortedWith(
                compareByDescending<Target> { it.displayName.contains("bat", ignoreCase = true) }
                    .thenByDescending { it.sampleRate }
            )
            .firstOrNull() ?: return
        if (usbManager.hasPermission(target.device)) {
            waitingForPermission = false
            lifecycleProtectionUntil = SystemClock.elapsedRealtime() + PERMISSION_GRACE_MS
            open(target.device)
        }
    }

    /**
     * Fills destination from queued blocks and returns the number of samples copied, or -1 when
     * nothing was copied. A zero-length destination also gives -1.
     */
    fun read(destination: ShortArray): Int {
        var copied = 0
        while (copied < destination.size) {
            if (stopping) break

            var current = readBlock
            if (current == null || readOffset >= current.size) {
                // Waits up to 500 ms per poll; a timeout keeps waiting while streaming is true, so
                // a brief gap in packets does not end the read.
                current = sampleQueue.poll(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                if (current == null) {
                    if (!streaming) break
                    continue
                }
                // The end-of-stream sentinel ends this call at once, returning whatever was
                // already copied.
                if (current.isEmpty()) break
                readBlock = current
                readOffset = 0
            }

            // Example: 1000 samples wanted, 600 already copied, block of 768 at offset 500 gives
            // min(400, 268) = 268, after which the next block is polled.
            val count = minOf(destination.size - copied, current.size - readOffset)
            current.copyInto(destination, copied, readOffset, readOffset + count)
            copied += count
            readOffset += count
        }
        return if (copied > 0) copied else -1
    }

    /**
     * Accepts only 0 or 1; success means the no-data vendor transfer returned 0. Without an open
     * connection it returns false.
     */
    @Synchronized
    fun setPengySetting(setting: Int): Boolean {
        if (setting !in 0..1) return false
        val opened = connection ?: return false
        return opened.controlTransfer(
            PENGY_SET_REQUEST_TYPE,
            PENGY_SET_SETTING_REQUEST,
            setting,
            0,
            null,
            0,
            CONTROL_TRANSFER_TIMEOUT_MS,
        ) == 0
    }

    @Synchronized
    fun readPengyControls(): PengyControls {
        // Out-of-range or failed replies fall back: setting to 0, gain to 4 with gainSupported
        // false, and boost to unsupported and disabled.
        val setting = getByte(PENGY_GET_SETTING_REQUEST)?.takeIf { it in 0..1 } ?: 0
        val gain = getByte(PENGY_GET_GAIN_REQUEST)?.takeIf { it in 0..4 }
        val boost = getByte(PENGY_GET_BOOST_REQUEST)?.takeIf { it in 0..1 }
        return PengyControls(
            setting = setting,
            gainShift = gain ?: 4,
            gainSupported = gain != null,
            boostSupported = boost != null,
            boostEnabled = boost == 1,
        )
    }

    @Synchronized
    fun readFirmwareVersion(): String? {
        // Needs exactly four bytes; a reply of all 0xff bytes is treated as no version.
        val opened = connection ?: return null
        val data = ByteArray(4)
        val read = opened.controlTransfer(
            PENGY_GET_REQUEST_TYPE,
            PENGY_GET_VERSION_REQUEST,
            0,
            0,
            data,
            data.size,
            CONTROL_TRANSFER_TIMEOUT_MS,
        )
        if (read != data.size || data.all { it == 0xff.toByte() }) return null
        return data.reversed().joinToString(".") { (it.toInt() and 0xff).toString() }
    }

    @Synchronized
    fun setGain(gainShift: Int, boost: Boolean): Boolean {
        if (gainShift !in 0..4) return false
        val opened = connection ?: return false
        val boostSupported = getByte(PENGY_GET_BOOST_REQUEST)?.takeIf { it in 0..1 } != null
        if (boost && !boostSupported) return false

        if (!boost && boostSupported &&
            controlOut(opened, PENGY_SET_BOOST_REQUEST, 0) != 0
        ) {
            return false
        }
        if (controlOut(opened, PENGY_SET_GAIN_REQUEST, gainShift) != 0) return false
        return !boost || controlOut(opened, PENGY_SET_BOOST_REQUEST, 1) == 0
    }

    @Synchronized
    fun readEnvironment(): PengyEnvironment? {
        // Reads five bytes: little-endian temperature and humidity in hundredths, then a rain
        // flag. Short reads or values outside -50..100 °C or 0..100 % give null.
        val opened = connection ?: return null
        val data = ByteArray(5)
        val read = opened.controlTransfer(
            PENGY_GET_REQUEST_TYPE,
            PENGY_GET_ENVIRONMENT_REQUEST,
            0,
            0,
            data,
            data.size,
            CONTROL_TRANSFER_TIMEOUT_MS,
        )
        if (read != data.size) return null

        val rawTemperature = (data[0].toInt() and 0xff) or
            ((data[1].toInt() and 0xff) shl 8)
        val rawHumidity = (data[2].toInt() and 0xff) or
            ((data[3].toInt() and 0xff) shl 8)
        // The temperature is signed through toShort, for example bytes 0x9c, 0xff give 0xff9c,
        // which is -100, giving -1.00 °C. Humidity stays unsigned, so 0x88, 0x13 give 5000, giving
        // 50.00 %.
        val temperatureCelsius = rawTemperature.toShort() / 100.0f
        val humidityPercent = rawHumidity / 100.0f
        if (temperatureCelsius !in -50.0f..100.0f || humidityPercent !in 0.0f..100.0f) {
            return null
        }
        return PengyEnvironment(
            temperatureC = temperatureCelsius,
            humidityPercent = humidityPercent,
            raining = data[4].toInt() != 0,
        )
    }

    @Synchronized
    private fun getByte(request: Int): Int? {
        val opened = connection ?: return null
        val data = ByteArray(1)
        val read = opened.controlTransfer(
            PENGY_GET_REQUEST_TYPE,
            request,
            0,
            0,
            data,
            data.size,
            CONTROL_TRANSFER_TIMEOUT_MS,
        )
        return if (read == data.size) data[0].toInt() and 0xff else null
    }

    /**
     * Returns the raw controlTransfer result; callers treat 0 as success.
     */
    private fun controlOut(opened: UsbDeviceConnection, request: Int, value: Int): Int =
        opened.controlTransfer(
            PENGY_SET_REQUEST_TYPE,
            request,
            value,
            0,
            null,
            0,
            CONTROL_TRANSFER_TIMEOUT_MS,
        )

    /**
     * Order matters: the native stream is cancelled and the reader woken before joining the stream
     * thread, which then closes the connection itself. The join waits at most one second and is
     * skipped when stop() runs on the stream thread. closeConnection() runs again here in case the
     * thread did not finish in time.
     */
    fun stop() {
        if (!started) return
        stopping = true
        waitingForPermission = false
        nativeCancel()
        wakeReader()
        streamThread?.takeIf { it != Thread.currentThread() }?.let {
            try {
                it.join(JOIN_TIMEOUT_MS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag that join() cleared, so the caller still sees the
                // interruption.
                Thread.currentThread().interrupt()
            }
        }
        closeConnection()
        unregisterReceiver()
        started = false
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter(permissionAction).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        appContext.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED)
        receiverRegistered = true
    }

    private fun unregisterReceiver() {
        if (!receiverRegistered) return
        try {
            // An IllegalArgumentException from an already unregistered receiver is ignored, so
            // stop() still finishes.
            appContext.unregisterReceiver(usbReceiver)
        } catch (_: IllegalArgumentException) {
        }
        receiverRegistered = false
    }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            when (intent.action) {
                // A grant is accepted only if the extra says granted, a device is attached and the
                // manager confirms the permission; anything else reports denial.
                permissionAction -> {
                    waitingForPermission = false
                    lifecycleProtectionUntil =
                        SystemClock.elapsedRealtime() + PERMISSION_GRACE_MS
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ||
                        device == null ||
                        !usbManager.hasPermission(device)
                    ) {
                        onError(appContext.getString(R.string.usb_permission_denied))
                    } else {
                        open(device)
                    }
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    // A newly attached device is tried only when nothing is streaming, which can
                    // start a new permission request.
                    if (!streaming && device != null) tryDevice(device)
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // Only the device being streamed matters; cancelling the native stream lets
                    // its thread finish and report the unplug.
                    if (device?.deviceId == currentDeviceId) {
                        nativeCancel()
                        wakeReader()
                    }
                }
            }
        }
    }

    private fun tryDevice(device: UsbDevice) {
        val target = findTarget(device) ?: return
        tryTarget(target)
    }

    private fun tryTarget(target: Target) {
        if (usbManager.hasPermission(target.device)) {
            open(target.device)
        } else {
            onStatus(
                appContext.getString(
                    R.string.usb_permission_required,
                    target.displayName,
                )
            )
            waitingForPermission = true
            // Protection lasts until the permission broadcast or resumeAfterSystemDialog replaces
            // it with a finite deadline.
            lifecycleProtectionUntil = Long.MAX_VALUE
            // Using the device id as request code gives each device its own PendingIntent. It is
            // mutable, so that the system can add the device and the grant to it.
            val intent = PendingIntent.getBroadcast(
                appContext,
                target.device.deviceId,
                Intent(permissionAction).setPackage(appContext.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            usbManager.requestPermission(target.device, intent)
        }
    }

    @Synchronized
    private fun open(device: UsbDevice) {
        if (stopping || streaming) return
        waitingForPermission = false
        lifecycleProtectionUntil = SystemClock.elapsedRealtime() + PERMISSION_GRACE_MS
        val target = findTarget(device) ?: run {
            onError(appContext.getString(R.string.usb_no_audio_endpoint))
            return
        }
        val opened = usbManager.openDevice(device) ?: run {
            onError(appContext.getString(R.string.usb_could_not_open, target.displayName))
            return
        }

        // The true argument forces the claim, detaching any kernel driver bound to the interface.
        if (!opened.claimInterface(target.streamInterface, true)) {
            opened.close()
            onError(appContext.getString(R.string.usb_claim_failed))
            return
        }
        if (!opened.setInterface(target.streamInterface)) {
            opened.releaseInterface(target.streamInterface)
            opened.close()
            onError(appContext.getString(R.string.usb_alt_setting_failed))
            return
        }

        connection = opened
        claimedInterface = target.streamInterface
        currentDeviceId = device.deviceId
        // Leftover blocks, a partial block or a sentinel from an earlier session are discarded
        // before the new stream begins.
        sampleQueue.clear()
        readBlock = null
        readOffset = 0
        streaming = true
        // Routes native callbacks to this instance; a later open on another instance takes over
        // the routing.
        activeCapture = this
        onReady(target.sampleRate, target.displayName)

        val thread = Thread({
            // Blocks until the native stream ends or is cancelled, and returns its result code.
            val result = nativeStream(
                opened.fileDescriptor,
                target.endpoint.address,
                target.endpoint.maxPacketSize,
            )
            val wasStopping = stopping
            // streaming is cleared before the wake-up so read() breaks instead of waiting for more
            // audio.
            streaming = false
            wakeReader()
            closeConnection()
            // Errors are reported only when the stream ended without stop(); a result of 19 is
            // shown as an unplugged message, and any other code is included in the generic error.
            if (!wasStopping) {
                onError(
                    if (result == 19) {
                        appContext.getString(R.string.batmic_unplugged)
                    } else {
                        appContext.getString(R.string.usb_stream_error, result)
                    }
                )
            }
        }, "PengyUsbIsochronous")
        thread.isDaemon = true
        streamThread = thread
        thread.start()
    }

    private fun findTarget(device: UsbDevice): Target? {
        // Devices without a product name are labelled with hex vendor and product ids, for example
        // "USB 1234:abcd".
        val name = device.productName
            ?: "USB ${Integer.toHexString(device.vendorId)}:${Integer.toHexString(device.productId)}"
        val candidates = mutableListOf<Target>()
        for (interfaceIndex in 0 until device.interfaceCount) {
            val candidateInterface = device.getInterface(interfaceIndex)
            if (candidateInterface.interfaceClass != UsbConstants.USB_CLASS_AUDIO ||
                candidateInterface.interfaceSubclass != AUDIO_STREAMING_SUBCLASS ||
                candidateInterface.alternateSetting == 0
            ) {
                continue
            }
            for (endpointIndex in 0 until candidateInterface.endpointCount) {
                val endpoint = candidateInterface.getEndpoint(endpointIndex)
                if (endpoint.direction == UsbConstants.USB_DIR_IN &&
                    endpoint.type == UsbConstants.USB_ENDPOINT_XFER_ISOC
                ) {
                    val rate = inferMono16Rate(endpoint.maxPacketSize)
                    if (rate != null) {
                        candidates += Target(device, candidateInterface, endpoint, rate, name)
                    }
                }
            }
        }
        // Among several fitting endpoints on one device, the one with the highest inferred rate is
        // chosen; no fit gives null.
        return candidates.maxByOrNull { it.sampleRate }
    }

    private fun inferMono16Rate(maxPacketBytes: Int): Int? =
        supportedRates.firstOrNull { rate -> maxPacketBytes >= (rate / 1000) * 2 }

    private fun queueSamples(samples: ShortArray) {
        // Runs on the native thread; blocks arriving after streaming ended or during stop() are
        // ignored.
        if (!streaming || stopping || samples.isEmpty()) return
        lastPacketElapsedRealtime = SystemClock.elapsedRealtime()
        if (!sampleQueue.offer(samples)) {
            // Queue full: drop the oldest block so the newest audio is kept.
            if (sampleQueue.poll() != null) droppedSampleBlocks++
            sampleQueue.offer(samples)
        }
    }

    private fun wakeReader() {
        // Buffered audio is discarded so the reader sees the sentinel next instead of draining old
        // blocks.
        sampleQueue.clear()
        sampleQueue.offer(endOfStream)
    }

    @Synchronized
    private fun closeConnection() {
        if (activeCapture === this) activeCapture = null
        val opened = connection
        val interfaceToRelease = claimedInterface
        connection = null
        claimedInterface = null
        currentDeviceId = null
        streamThread = null
        if (opened != null) {
            try {
                if (interfaceToRelease != null) opened.releaseInterface(interfaceToRelease)
            } catch (_: Exception) {
            }
            opened.close()
        }
    }

    private external fun nativeStream(
        usbFileDescriptor: Int,
        endpointAddress: Int,
        maxPacketSize: Int,
    ): Int
    private external fun nativeCancel()

    private data class Target(
        val device: UsbDevice,
        val streamInterface: UsbInterface,
        val endpoint: UsbEndpoint,
        val sampleRate: Int,
        val displayName: String,
    )

    companion object {
        init {
            // Loaded once for the class, before either native method can be called.
            System.loadLibrary("pengyusb")
        }

        @Volatile
        private var activeCapture: NativeUsbCapture? = null

        private const val AUDIO_STREAMING_SUBCLASS = 2
        private const val READ_TIMEOUT_MS = 500L
        private const val JOIN_TIMEOUT_MS = 1_000L
        private const val MAX_QUEUED_BLOCKS = 24
        private const val CONTROL_TRANSFER_TIMEOUT_MS = 1_000
        private const val PENGY_SET_REQUEST_TYPE = 0x40
        private const val PENGY_GET_REQUEST_TYPE = 0xc0
        private const val PENGY_SET_SETTING_REQUEST = 0xa1
        private const val PENGY_GET_SETTING_REQUEST = 0xa0
        private const val PENGY_SET_GAIN_REQUEST = 0xb1
        private const val PENGY_GET_GAIN_REQUEST = 0xb0
        private const val PENGY_SET_BOOST_REQUEST = 0xc1
        private const val PENGY_GET_BOOST_REQUEST = 0xc0
        private const val PENGY_GET_VERSION_REQUEST = 0xc2
        private const val PENGY_GET_ENVIRONMENT_REQUEST = 0xd0
        private const val PERMISSION_GRACE_MS = 2_000L

        // Mono 16-bit rates, tried from highest; an endpoint fits if one millisecond packet holds the samples.
        private val supportedRates = listOf(384_000, 240_000, 192_000)

        @JvmStatic
        fun onNativeSamples(samples: ShortArray) {
            activeCapture?.queueSamples(samples)
        }
    }
}
