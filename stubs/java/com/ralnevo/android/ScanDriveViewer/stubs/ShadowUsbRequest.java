// Stand-in: a Robolectric shadow of android.hardware.usb.UsbRequest that moves the app's bulk
// transfers to and from the ScanDrive reader stand-in; only the members the app calls.
package com.ralnevo.android.ScanDriveViewer.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowUsbRequest {
    @RealObject private UsbRequest realRequest;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
        return connection != null;
    }

    /** Out: hands the bytes to the reader. In: takes the reader's next transfer, cut to length. */
    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        ShadowUsbDeviceConnection shadow = Shadow.extract(connection);
        ScanDrive reader = shadow.reader();
        if (reader == null)
            return false;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] data = new byte[length];
            buffer.duplicate().get(data);
            reader.receive(data);
        } else {
            byte[] data = reader.send();
            if (data == null)
                return false;
            buffer.put(data, 0, Math.min(length, data.length));
        }
        shadow.completed.add(realRequest);
        return true;
    }
}
