/*
 * Stand-in for the bat mic's side of UsbDeviceConnection (part of the USB bat mic stand-in): the
 * descriptor the native library streams from, and the vendor control transfers, answered by
 * UsbMicStandIn. Registered for every run in robolectric.properties.
 */
package com.example.batsrus.stubs;

import android.hardware.usb.UsbDeviceConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowBatMicConnection extends ShadowUsbDeviceConnection {
    @Implementation
    protected int getFileDescriptor() {
        return UsbMicStandIn.descriptor();
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return UsbMicStandIn.control(requestType, request, value, buffer, length);
    }

    @Implementation
    protected void close() {
        UsbMicStandIn.close();
    }
}
