// Stand-in for the ScanDrive USB card reader (vendor 0x1059, product 0x000a): USB mass storage
// bulk-only transport with the vendor commands the app sends, and a secure element that answers
// each APDU with its own bytes and 90 00. A card is a text file of hex digits: its info block.
package com.ralnevo.android.ScanDriveViewer.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.ralnevo.android.ScanDriveViewer.ScanDriveViewer;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;

public class ScanDrive {
    private static ScanDrive attached;

    public final UsbDevice device;
    private final byte[] card;
    private final ArrayDeque<byte[]> toHost = new ArrayDeque<>();
    /** The CBW whose data-out phase is still to come. */
    private ByteBuffer pendingOut;
    private byte[] seReply = new byte[0];

    private ScanDrive(UsbDevice device, byte[] card) {
        this.device = device;
        this.card = card;
    }

    /** Plugs a ScanDrive holding the card in file cardFile ("-": no card) into the USB host. */
    public static ScanDrive attach(Context context, String cardFile) throws IOException {
        byte[] card = null;
        if (!cardFile.equals("-"))
            card = ScanDriveViewer.hexStringToByteArray(new String(Files.readAllBytes(Paths.get(cardFile))).replaceAll("\\s", ""));
        attached = new ScanDrive(usbDevice("/dev/bus/usb/001/002", 0x1059, 0x000a), card);
        plugIn(context, attached.device);
        return attached;
    }

    /** A bulk-only USB device: one interface, bulk out endpoint 0x01 and bulk in endpoint 0x82. */
    public static UsbDevice usbDevice(String name, int vendorId, int productId) {
        UsbInterface intf = new UsbInterface(0, 0, "mass storage", 8, 6, 0x50);
        intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, 2, 512, 0), new UsbEndpoint(0x82, 2, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "bulk-only", 0x80, 250);
        config.setInterfaces(new UsbInterface[] {intf});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "ralnevo", "ScanDrive", "1.00",
                new UsbConfiguration[] {config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Lists the device in the UsbManager, with permission, as Android does for an attached one. */
    public static void plugIn(Context context, UsbDevice device) {
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    static ScanDrive at(UsbDevice device) {
        return attached != null && attached.device.equals(device) ? attached : null;
    }

    /** The next transfer to the host, a data phase or a CSW, or null when there is none. */
    byte[] send() {
        return toHost.poll();
    }

    /** A CBW, or the data-out phase of the CBW before it. */
    void receive(byte[] data) {
        if (pendingOut != null) {
            ByteBuffer cbw = pendingOut;
            pendingOut = null;
            execute(cbw, data);
            return;
        }
        ByteBuffer cbw = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length != 31 || cbw.getInt(0) != 0x43425355)   // "USBC"
            return;
        if ((cbw.get(12) & 0x80) == 0 && cbw.getInt(8) > 0)
            pendingOut = cbw;
        else
            execute(cbw, null);
    }

    private void execute(ByteBuffer cbw, byte[] dataOut) {
        int length = cbw.getInt(8);
        byte[] cb = Arrays.copyOfRange(cbw.array(), 15, 15 + cbw.get(14));
        byte[] dataIn = null;
        boolean ok = true;
        switch (cb[0] & 0xff) {
            case 0x12: // INQUIRY: vital product data page 0xD0 is the card's info block
                ok = card != null && (cb[1] & 1) != 0 && (cb[2] & 0xff) == 0xD0;
                dataIn = ok ? card : null;
                break;
            case 0x00: // TEST UNIT READY
                ok = card != null;
                break;
            case 0x03: // REQUEST SENSE: fixed format; no card is NOT READY, MEDIUM NOT PRESENT
                dataIn = new byte[18];
                dataIn[0] = 0x70;
                dataIn[2] = (byte) (card != null ? 0 : 2);
                dataIn[7] = 10;
                dataIn[12] = (byte) (card != null ? 0 : 0x3A);
                break;
            case 0xF8: // APDU to the secure element
                ok = secureElement() && dataOut != null;
                if (ok) {
                    seReply = Arrays.copyOf(dataOut, dataOut.length + 2);
                    seReply[dataOut.length] = (byte) 0x90;
                }
                break;
            case 0xF9: // the secure element's reply: its length, high byte first, then the reply
                ok = secureElement();
                if (ok) {
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    reply.write(seReply.length >> 8);
                    reply.write(seReply.length);
                    reply.write(seReply, 0, seReply.length);
                    dataIn = reply.toByteArray();
                }
                break;
            case 0xFA: // reset the exchange
                ok = secureElement();
                seReply = new byte[0];
                break;
            default:
                ok = false;
        }
        int moved = 0;
        if (dataIn != null) {
            dataIn = Arrays.copyOf(dataIn, Math.min(length, dataIn.length));
            toHost.add(dataIn);
            moved = dataIn.length;
        } else if (dataOut != null) {
            moved = dataOut.length;
        }
        ByteBuffer csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        csw.putInt(0x53425355).putInt(cbw.getInt(4)).putInt(length - moved).put((byte) (ok ? 0 : 1)); // "USBS"
        toHost.add(csw.array());
    }

    private boolean secureElement() {
        return card != null && (card[0x24] & 0x80) != 0;
    }
}
