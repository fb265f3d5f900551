/*
 * Tests the main ScanDriveViewer screen under Robolectric with a ScanDrive reader plugged into the
 * UsbManager, whose bulk transfers are served by the shadow connection and request classes.
 * started() attaches a reader holding a card file and then sets up the activity, which reads the
 * card during setup. card() derives variant cards by patching one byte of stubs/card.hex. Other
 * tests cover the options menu and screen transitions, the secure element view and APDU exchange,
 * USB attach and detach intents, and the connection's lifecycle across pause, resume and destroy.
 */
package com.ralnevo.android.ScanDriveViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.ralnevo.android.ScanDriveViewer.stubs.ScanDrive;
import com.ralnevo.android.ScanDriveViewer.stubs.ShadowUsbDeviceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ScanDriveViewerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The sample card with byte offset set to value, as a card file. */
    private String card(int offset, int value) throws Exception {
        // The sample is parsed with the app's own hex helpers and written back with
        // byteArrayToHexString. The patched file is valid only if the two helpers are inverses.
        byte[] block = ScanDriveViewer.hexStringToByteArray(new String(Files.readAllBytes(Paths.get("stubs/card.hex"))).replaceAll("\\s", ""));
        // For example, card(0x24, 0x00) clears bit 0x80 of byte 0x24, which
        // ScanDrive.secureElement checks. The reader then rejects secure-element commands.
        block[offset] = (byte) value;
        // Each call makes a new temp file, deleted when the JVM exits.
        File file = File.createTempFile("card", ".hex");
        file.deleteOnExit();
        Files.write(file.toPath(), ScanDriveViewer.byteArrayToHexString(block).getBytes());
        return file.getPath();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private ScanDriveViewer started(String cardFile) throws Exception {
        // attach replaces the reader that ScanDrive.at returns, so the latest card file wins. It
        // must come before setup because the card is read then.
        ScanDrive.attach(context, cardFile);
        return Robolectric.setupActivity(ScanDriveViewer.class);
    }

    @Test
    public void menuStartsTheScreensWithSlideAndAboutShowsVersionAndChangelog() {
        ScanDriveViewer activity = Robolectric.setupActivity(ScanDriveViewer.class);
        ShadowActivity shadow = shadowOf(activity);
        // onCreateOptionsMenu inflates into this RoboMenu. Index 2 is the about item.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("internal memory", menu.findItem(R.id.menu_mmc).getTitle().toString());
        assertEquals("about", menu.getItem(2).getTitle().toString());
        // getNextStartedActivity removes the intent it returns, so each iteration checks only the
        // screen its own click started.
        for (int item : new int[] {R.id.menu_mmc, R.id.menu_sd}) {
            assertTrue(shadow.clickMenuItem(item));
            assertEquals(item == R.id.menu_mmc ? MemoryActivity.class.getName() : SDcardActivity.class.getName(),
                    shadow.getNextStartedActivity().getComponent().getClassName());
            assertEquals(R.animator.right_in, shadow.getPendingTransitionEnterAnimationResourceId());
            assertEquals(R.animator.left_out, shadow.getPendingTransitionExitAnimationResourceId());
        }
        assertTrue(shadow.clickMenuItem(R.id.menu_about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals("ScanDriveViewer V0.81b", shadowOf(about).getTitle().toString());
        assertTrue(shadowOf(about).getMessage().toString().contains("V0.81b - first public release"));
    }

    @Test
    public void homeFinishesBothScreensWithSlideBack() {
        for (Class<? extends Activity> screen : java.util.List.of(MemoryActivity.class, SDcardActivity.class)) {
            Activity activity = Robolectric.setupActivity(screen);
            // Home finishes either screen with the slide animations reversed from those used to
            // open it.
            assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
            assertTrue(activity.isFinishing());
            assertEquals(R.animator.left_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
            assertEquals(R.animator.right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        }
    }

    @Test
    public void withoutUsbDeviceSaysSo() {
        // No device is attached in this test, so the type field carries the message.
        assertEquals("no USB-device found!", text(Robolectric.setupActivity(ScanDriveViewer.class), R.id.typ));
    }

    @Test
    public void showsTheCardInfo() throws Exception {
        ScanDriveViewer activity = started("stubs/card.hex");
        assertEquals("SDHC", text(activity, R.id.typ));
        // The LBA count times the sector size is 15523840 × 512 = 7,948,206,080 bytes.
        assertEquals("15523840", text(activity, R.id.lba));
        assertEquals("512", text(activity, R.id.secs));
        assertEquals("03-534D", text(activity, R.id.vpid));
        assertEquals("25000", text(activity, R.id.speed));
        assertEquals("50000", text(activity, R.id.mspeed));
        assertEquals("100", text(activity, R.id.nac));
        // Several fields keep trailing spaces, and the assertions compare them exactly.
        assertEquals("SU08G  ", text(activity, R.id.name));
        assertEquals("8.0 ", text(activity, R.id.rev));
        assertEquals("489438026", text(activity, R.id.serial));
        assertEquals("05/2013 ", text(activity, R.id.man));
        assertEquals("3.00 ", text(activity, R.id.ver));
        assertEquals("2.00 ", text(activity, R.id.sver));
        assertEquals("no", text(activity, R.id.wp));
    }

    @Test
    public void cardWithoutSecureElementKeepsSwitchHidden() throws Exception {
        ScanDriveViewer activity = started(card(0x24, 0x00));
        assertEquals("MMC", text(activity, R.id.typ));
        assertEquals(View.GONE, activity.findViewById(R.id.SecSwitch).getVisibility());
        // A second reader with another card replaces the first, and a new activity reads it.
        activity = started(card(0x70, 0x80));
        assertEquals("yes", text(activity, R.id.wp));
    }

    @Test
    public void secureElementCardIsWokenAndDecoded() throws Exception {
        // Clearing the log first leaves only this activity's traffic. The three contains checks do
        // not verify order. Each line is a logged CBW starting with the bulk-only "USBC" signature
        // that ScanDrive.receive requires.
        ShadowLog.clear();
        ScanDriveViewer activity = started("stubs/card.hex");
        String log = ShadowLog.getLogsForTag("ScanDriveViewer").toString();
        assertTrue(log.contains("-> tx: 55534243020000000000000000000600000000000000000000000000000000"));
        assertTrue(log.contains("-> tx: 55534243030000006000000080000603000000600000000000000000000000"));
        assertTrue(log.contains("-> tx: 55534243040000000000000000000600000000000000000000000000000000"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SecSwitch).getVisibility());
        assertEquals("ASSD", text(activity, R.id.typs));
        assertEquals("2.00 ", text(activity, R.id.specs));
        assertEquals("14443 type A / ", text(activity, R.id.cls));
        assertEquals("yes", text(activity, R.id.pms));
        assertEquals("tDES / AES", text(activity, R.id.auth));
        assertEquals("AES", text(activity, R.id.enc));
        assertEquals("ASSD / ", text(activity, R.id.secsys));
        assertEquals("none", text(activity, R.id.susp));
        assertEquals("WIBU-Systems", text(activity, R.id.svid));
        assertEquals("16", text(activity, R.id.nsrl));
        assertEquals("8", text(activity, R.id.nwsb));
        assertEquals("2", text(activity, R.id.ncb));
    }

    @Test
    public void secSwitchTogglesTheSecureElementView() throws Exception {
        ScanDriveViewer activity = started("stubs/card.hex");
        // Clicks alternate the switcher between SEincl and noSE and relabel the button.
        android.widget.ViewSwitcher switcher = activity.findViewById(R.id.SecSwitcher);
        click(activity, R.id.SecSwitch);
        assertSame(activity.findViewById(R.id.SEincl), switcher.getCurrentView());
        assertEquals("secure element <<", text(activity, R.id.SecSwitch));
        click(activity, R.id.SecSwitch);
        assertSame(activity.findViewById(R.id.noSE), switcher.getCurrentView());
        assertEquals("secure element >>", text(activity, R.id.SecSwitch));
    }

    @Test
    public void sendApduShowsTheWholeReplyAndRejectsNonHex() throws Exception {
        ScanDriveViewer activity = started("stubs/card.hex");
        ((TextView) activity.findViewById(R.id.adpuCMD)).setText("00a4-04 00");
        click(activity, R.id.sendAPDU);
        // The command field is rewritten as upper-case byte pairs, each followed by a space, with
        // hyphens and spaces dropped. The reply is the command plus 90 00, which the secure
        // element returns for every APDU.
        assertEquals("00 A4 04 00 ", text(activity, R.id.adpuCMD));
        assertEquals("00 A4 04 00 90 00 ", text(activity, R.id.apduRSP));
        ((TextView) activity.findViewById(R.id.adpuCMD)).setText("00A40400");
        click(activity, R.id.sendAPDU);
        assertEquals("00 A4 04 00 ", text(activity, R.id.adpuCMD));
        ((TextView) activity.findViewById(R.id.adpuCMD)).setText("01".repeat(200));
        // A 200-byte command checks that the whole 202-byte reply is shown.
        click(activity, R.id.sendAPDU);
        assertEquals("01 ".repeat(200) + "90 00 ", text(activity, R.id.apduRSP));
        ((TextView) activity.findViewById(R.id.adpuCMD)).setText("00 G4");
        click(activity, R.id.sendAPDU);
        // A non-hex digit gives an error in the reply field.
        assertEquals("input error!", text(activity, R.id.apduRSP));
    }

    @Test
    public void resetApduSendsTheResetAndClearsTheReply() throws Exception {
        ScanDriveViewer activity = started("stubs/card.hex");
        ((TextView) activity.findViewById(R.id.adpuCMD)).setText("80CA");
        click(activity, R.id.sendAPDU);
        // The log is cleared after the send, so the check below sees only the reset's CBW. The
        // reply field is emptied.
        ShadowLog.clear();
        click(activity, R.id.resetAPDU);
        assertEquals("", text(activity, R.id.apduRSP));
        assertTrue(ShadowLog.getLogsForTag("ScanDriveViewer").toString()
                .contains("-> tx: 5553424368014b8900000000000006fa000000000000000000000000000000"));
    }

    @Test
    public void attachIntentReadsTheCardResumeReopensDetachDropsItDestroyReleases() throws Exception {
        ScanDrive reader = ScanDrive.attach(context, "stubs/card.hex");
        // With the device removed from the UsbManager list, the activity can reach the reader only
        // through the intent's EXTRA_DEVICE.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(reader.device);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.device);
        ActivityController<ScanDriveViewer> controller = Robolectric.buildActivity(ScanDriveViewer.class, attached).setup();
        assertEquals("SDHC", text(controller.get(), R.id.typ));
        // mConnection is private and is read by reflection. Each fetch holds the connection
        // current at that moment.
        UsbDeviceConnection connection = ReflectionHelpers.getField(controller.get(), "mConnection");
        ShadowUsbDeviceConnection shadow = Shadow.extract(connection);
        assertTrue(shadow.claimed);
        // Pause releases and closes the connection, and resume opens a new one. The shadow checked
        // next belongs to the old connection.
        controller.pause().resume();
        assertFalse(shadow.claimed);
        assertTrue(shadow.closed);
        connection = ReflectionHelpers.getField(controller.get(), "mConnection");
        shadow = Shadow.extract(connection);
        assertTrue(shadow.claimed);
        // Destroy releases and closes the connection opened on resume.
        controller.destroy();
        assertFalse(shadow.claimed);
        assertTrue(shadow.closed);

        controller = Robolectric.buildActivity(ScanDriveViewer.class, attached).setup();
        // The DETACHED intent is set before pause and resume, so on resume the screen closes its
        // connection and clears mConnection.
        controller.get().setIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader.device));
        connection = ReflectionHelpers.getField(controller.get(), "mConnection");
        controller.pause().resume();
        assertTrue(((ShadowUsbDeviceConnection) Shadow.extract(connection)).closed);
        assertNull(ReflectionHelpers.getField(controller.get(), "mConnection"));
    }

    @Test
    public void errorsForAnotherDeviceAndForNoCard() throws Exception {
        // The device has a different vendor and product id, so the screen reports that no
        // ScanDrive was found.
        UsbDevice other = ScanDrive.usbDevice("/dev/bus/usb/001/003", 0x0781, 0x5567);
        ScanDrive.plugIn(context, other);
        assertEquals("no ScanDrive found!", text(Robolectric.setupActivity(ScanDriveViewer.class), R.id.typ));
        // After the other device is removed, "-" attaches a reader with no card, and reading
        // fails.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(other);
        assertEquals("read failed!", text(started("-"), R.id.typ));
    }
}
