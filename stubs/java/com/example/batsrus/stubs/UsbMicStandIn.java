/*
 * Stand-in for the USB bat mic (a device is not rebuilt here; this only lets the app's code run).
 * It is attached to Robolectric's UsbManager as an audio streaming device with one isochronous IN
 * endpoint, answers NativeUsbCapture's vendor control transfers (through ShadowBatMicConnection)
 * and feeds the packets that stubs/c/usb_mic.c hands to the native library at usbdevfs. It keeps
 * the setting, gain, boost, version and environment it is given. Source 0 streams the WAV file
 * named by setWav (looped; silence without one), source 1 the test stream that UsbPacketVerifier
 * checks. One packet a millisecond of Robolectric's clock, or of real time while that clock stands
 * still.
 */
package com.example.batsrus.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import com.example.batsrus.BatAudioRates;
import com.example.batsrus.RecordingKind;
import com.example.batsrus.RecordingRepository;
import com.example.batsrus.SavedRecording;
import com.example.batsrus.WaveData;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class UsbMicStandIn {
    public static final String PRODUCT_NAME = "Bat mic stand-in";
    private static final int TEST_PACKET_SAMPLES = 240;
    private static final int PACKETS_PER_BLOCK = 100;

    private static UsbDevice device;
    private static short[] wav = new short[0];
    private static int rate = BatAudioRates.DEFAULT;
    private static volatile boolean unplugged;
    private static volatile int setting;
    private static volatile int gainShift = 4;
    private static volatile int boost;
    private static byte[] version;
    private static byte[] environment;
    private static long wavPosition;
    private static long packetsSent;
    private static long firstPacketAt = -1;
    private static Instant firstPacketInRealTime;
    private static long serial;
    private static int session;
    private static volatile int descriptor = -1;

    static {
        reset();
    }

    private UsbMicStandIn() {
    }

    static native int openDescriptor();

    static native void closeDescriptor();

    /** Plays this 16-bit mono WAV file in source 0; its rate becomes the mic's rate when supported. */
    public static synchronized void setWav(File file) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        WaveData data = RecordingRepository.INSTANCE.read(context,
                new SavedRecording(Uri.fromFile(file).toString(), file.getName(), 0L, file.length(), RecordingKind.IMPORTED));
        wav = data.getSamples();
        rate = BatAudioRates.INSTANCE.isSupported(data.getSampleRate()) ? data.getSampleRate() : BatAudioRates.DEFAULT;
        wavPosition = 0;
    }

    /** The firmware version as its four bytes, most significant first ("1.2.0.7" is 1, 2, 0, 7). */
    public static synchronized void setVersion(int major, int minor, int patch, int build) {
        version = new byte[] {(byte) build, (byte) patch, (byte) minor, (byte) major};
    }

    public static synchronized void setEnvironment(float temperatureC, float humidityPercent, boolean flag) {
        environment = environmentBytes(temperatureC, humidityPercent, flag);
    }

    /** Attaches the mic to Robolectric's UsbManager, with or without the app's permission. */
    public static synchronized UsbDevice attach(boolean permission) {
        UsbEndpoint endpoint = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_ISOC, rate / 1000 * 2, 1);
        UsbInterface zeroBandwidth = new UsbInterface(1, 0, "stream", UsbConstants.USB_CLASS_AUDIO, 2, 0);
        zeroBandwidth.setEndpoints(new Parcelable[0]);
        UsbInterface streaming = new UsbInterface(1, 1, "stream", UsbConstants.USB_CLASS_AUDIO, 2, 0);
        streaming.setEndpoints(new Parcelable[] {endpoint});
        UsbConfiguration configuration = new UsbConfiguration(1, "audio", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {zeroBandwidth, streaming});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1209, 0xba75, 0, 0, 0, "stand-in",
                PRODUCT_NAME, "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        unplugged = false;
        Shadows.shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Pulls the mic out: the stream ends as the kernel ends it, with ENODEV. */
    public static synchronized void unplug() {
        unplugged = true;
        if (device != null) Shadows.shadowOf(usbManager()).removeUsbDevice(device);
    }

    public static int setting() {
        return setting;
    }

    /** When on Robolectric's clock the first packet of this stream went out, or -1 before it. */
    public static synchronized long streamStartedAt() {
        return firstPacketAt;
    }

    /** Forgets all that the mic was given: no WAV, source 0, gain shift 4, boost off. */
    public static synchronized void reset() {
        if (descriptor >= 0) close();
        wav = new short[0];
        rate = BatAudioRates.DEFAULT;
        setting = 0;
        gainShift = 4;
        boost = 0;
        version = new byte[] {7, 0, 2, 1};
        environment = environmentBytes(18.25f, 62.5f, false);
    }

    /** The descriptor that the native library streams from; a new one for each opened connection. */
    static synchronized int descriptor() {
        if (descriptor < 0) descriptor = openDescriptor();
        return descriptor;
    }

    static synchronized void close() {
        closeDescriptor();
        descriptor = -1;
        packetsSent = 0;
        firstPacketAt = -1;
    }

    /** Vendor requests as NativeUsbCapture sends them; a write out of range is refused with -1. */
    static synchronized int control(int requestType, int request, int value, byte[] buffer, int length) {
        if (unplugged) return -1;
        if (requestType == 0x40) {
            if (request == 0xa1 && (value == 0 || value == 1)) {
                if (value == 1 && setting != 1) startTestStream();
                setting = value;
            } else if (request == 0xb1 && value >= 0 && value <= 4) {
                gainShift = value;
            } else if (request == 0xc1 && (value == 0 || value == 1)) {
                boost = value;
            } else {
                return -1;
            }
            return 0;
        }
        byte[] answer;
        switch (request) {
            case 0xa0: answer = new byte[] {(byte) setting}; break;
            case 0xb0: answer = new byte[] {(byte) gainShift}; break;
            case 0xc0: answer = new byte[] {(byte) boost}; break;
            case 0xc2: answer = version; break;
            case 0xd0: answer = environment; break;
            default: return -1;
        }
        int count = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, 0, count);
        return count;
    }

    /**
     * Called by stubs/c/usb_mic.c for each packet of a stream from descriptor fd; null once the mic
     * is unplugged or that descriptor closed.
     */
    static short[] nextPacket(int fd) {
        long started;
        long due;
        Instant dueInRealTime;
        synchronized (UsbMicStandIn.class) {
            if (fd != descriptor) return null;
            if (firstPacketAt < 0) {
                firstPacketAt = SystemClock.elapsedRealtime();
                firstPacketInRealTime = Instant.now();
            }
            started = firstPacketAt;
            due = started + packetsSent;
            dueInRealTime = firstPacketInRealTime.plusMillis(packetsSent++);
        }
        // Instant reads the machine's clock, which paces the packets only while no one runs
        // Robolectric's clock on from where the stream started.
        long now;
        while (!unplugged && fd == descriptor && (now = SystemClock.elapsedRealtime()) < due
                && (now != started || Instant.now().isBefore(dueInRealTime))) {
            LockSupport.parkNanos(100_000L);
        }
        synchronized (UsbMicStandIn.class) {
            if (unplugged || fd != descriptor) return null;
            return setting == 1 ? testPacket() : wavPacket();
        }
    }

    private static short[] wavPacket() {
        short[] packet = new short[rate / 1000];
        for (int i = 0; i < packet.length && wav.length > 0; i++) {
            packet[i] = wav[(int) (wavPosition++ % wav.length)];
        }
        return packet;
    }

    private static void startTestStream() {
        serial = 0;
        session++;
    }

    /**
     * 240 samples: a sine at the block's sweep step, the packet's serial in the low bits of samples
     * 20 to 51, and a marker header at the start of each block's first packet.
     */
    private static short[] testPacket() {
        long block = serial / PACKETS_PER_BLOCK;
        int step = (int) (block % 21);
        int frequency = step < 10 ? (step + 1) * 1000 : 20_000 + (step - 10) * 10_000;
        short[] packet = new short[TEST_PACKET_SAMPLES];
        for (int i = 0; i < packet.length; i++) {
            packet[i] = (short) Math.round(8000 * Math.sin(2 * Math.PI * frequency * (serial * TEST_PACKET_SAMPLES + i) / 240_000.0));
        }
        for (int bit = 0; bit < 32; bit++) {
            packet[20 + bit] = (short) ((packet[20 + bit] & ~1) | (int) ((serial >>> bit) & 1));
        }
        if (serial % PACKETS_PER_BLOCK == 0) {
            int[] header = {0x5047, 0x5357, 1, 20, word(block, 0), word(block, 1), word(serial, 0), word(serial, 1),
                    word(frequency, 0), word(frequency, 1), PACKETS_PER_BLOCK, TEST_PACKET_SAMPLES,
                    word(session, 0), word(session, 1), 0, 0, 0, 0, 1, 0};
            header[19] = crc(header);
            for (int i = 0; i < header.length; i++) packet[i] = (short) header[i];
        }
        serial++;
        return packet;
    }

    private static int word(long value, int index) {
        return (int) ((value >>> (16 * index)) & 0xffff);
    }

    /** CRC-16/CCITT over the first 19 words, low byte first. */
    private static int crc(int[] header) {
        int crc = 0xffff;
        for (int i = 0; i < 38; i++) {
            crc ^= ((header[i / 2] >>> ((i & 1) * 8)) & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xffff;
        }
        return crc;
    }

    private static byte[] environmentBytes(float temperatureC, float humidityPercent, boolean flag) {
        int temperature = Math.round(temperatureC * 100);
        int humidity = Math.round(humidityPercent * 100);
        return new byte[] {(byte) temperature, (byte) (temperature >> 8), (byte) humidity, (byte) (humidity >> 8), (byte) (flag ? 1 : 0)};
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }
}
