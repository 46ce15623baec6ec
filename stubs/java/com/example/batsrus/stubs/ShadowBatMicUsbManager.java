/*
 * Stand-in for Android's USB permission dialog (part of the USB bat mic stand-in). A request
 * shows the dialog; tapOk answers it as a user who taps OK would: the permission is granted and
 * the app's PendingIntent is sent with the device and the grant as fill-in extras, as Android sends
 * them. The host pauses the app while the dialog covers it and resumes it after.
 * Registered for every run in robolectric.properties.
 */
package com.example.batsrus.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowBatMicUsbManager extends ShadowUsbManager {
    private static UsbDevice requestedDevice;
    private static PendingIntent requestIntent;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent intent) {
        synchronized (ShadowBatMicUsbManager.class) {
            requestedDevice = device;
            requestIntent = intent;
        }
    }

    public static synchronized boolean dialogShown() {
        return requestIntent != null;
    }

    public static void tapOk() throws PendingIntent.CanceledException {
        UsbDevice device;
        PendingIntent intent;
        synchronized (ShadowBatMicUsbManager.class) {
            device = requestedDevice;
            intent = requestIntent;
            requestIntent = null;
        }
        if (intent == null) return;
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        ((ShadowBatMicUsbManager) Shadow.extract(manager)).grantPermission(device);
        intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    @Resetter
    public static synchronized void reset() {
        ShadowUsbManager.reset();
        requestedDevice = null;
        requestIntent = null;
    }
}
