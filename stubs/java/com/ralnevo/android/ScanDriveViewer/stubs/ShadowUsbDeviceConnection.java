// Stand-in: a Robolectric shadow of android.hardware.usb.UsbDeviceConnection that joins the app's
// connection to the ScanDrive reader stand-in; only the members the app calls.
package com.ralnevo.android.ScanDriveViewer.stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDeviceConnection {
    @RealObject private UsbDeviceConnection realConnection;
    /** Requests in the order they completed, handed out by requestWait. */
    final ArrayDeque<UsbRequest> completed = new ArrayDeque<>();
    public boolean claimed;
    public boolean closed;

    /** The reader behind this connection, or null when it is not the attached ScanDrive. */
    ScanDrive reader() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return closed ? null : ScanDrive.at(device);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        claimed = reader() != null && intf.getId() == 0;
        return claimed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        boolean released = claimed && intf.getId() == 0;
        claimed &= !released;
        return released;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected UsbRequest requestWait() {
        return completed.poll();
    }
}
