/*
 * Drives MemoryActivity and SDcardActivity under Robolectric against the card tree under
 * /sys/class/mmc_host and checks the raw registers and decoded fields each screen puts into its
 * TextViews. Before each test, external storage is reported as mounted. Tests that need other
 * register values build a card under host mmc3 by copying a sample card directory and overwriting
 * chosen files. The @After hook moves a hidden hosts directory back and deletes mmc3, so every
 * test starts from the same tree. All assertions run right after setupActivity, so the screens
 * must read the files while they are being set up.
 */
package com.ralnevo.android.ScanDriveViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/** The internal memory and SD card screens, on the sysfs tree that stubs/sysfs lays out. */
@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {
    private static final Path HOSTS = Paths.get("/sys/class/mmc_host");
    /**
     * The hosts directory is renamed to this path so the screens find no card tree at all. That
     * gives the "info could not found" errors.
     */
    private static final Path HIDDEN = Paths.get("/sys/class/mmc_host.off");

    @Before
    public void mounted() {
        // Each test starts mounted. errorsOnBothScreensHideTheDetails switches to MEDIA_REMOVED to
        // get the "could not detect" message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void restoreTree() throws Exception {
        // If an assertion failed between the two moves in the error test, the hosts directory is
        // still hidden. Moving it back first lets the walk below find mmc3.
        if (Files.exists(HIDDEN))
            Files.move(HIDDEN, HOSTS);
        // In reverse order a child path sorts before its parent directory, so each directory is
        // already empty when File.delete reaches it. NoSuchFileException covers tests that never
        // created mmc3.
        try (Stream<Path> files = Files.walk(HOSTS.resolve("mmc3")).sorted(Comparator.reverseOrder())) {
            files.forEach(file -> file.toFile().delete());
        } catch (java.nio.file.NoSuchFileException none) {
        }
    }

    /** A copy of the sample card in sampleDir as the card of host mmc3, with files replaced. */
    private static void mmc3(String sampleDir, String... replaced) throws Exception {
        Path card = Files.createDirectories(HOSTS.resolve("mmc3/mmc3:0001"));
        // This copies only the top-level files of the sample card. Files.copy throws if a target
        // already exists, so a second mmc3 call needs restoreTree in between.
        for (File file : HOSTS.resolve(sampleDir).toFile().listFiles())
            Files.copy(file.toPath(), card.resolve(file.getName()));
        // The replaced array holds name/content pairs, and each content is written with a trailing
        // newline. For example, "csd", "d027..." overwrites only csd. An odd count runs past the
        // end of the array.
        for (int i = 0; i < replaced.length; i += 2)
            Files.write(card.resolve(replaced[i]), (replaced[i + 1] + "\n").getBytes());
    }

    private static String text(Activity activity, int id) {
        // This throws ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void internalMemoryShowsAndDecodesTheMmcCard() {
        MemoryActivity activity = Robolectric.setupActivity(MemoryActivity.class);
        assertEquals("internal memory", text(activity, R.id.mmcType));
        // On the memory screen the scr field stays empty. On the SD screen it holds the SCR
        // register.
        assertEquals("", text(activity, R.id.textView9));
        assertEquals("1501014b594c30304d123a4b5c6d5f6b", text(activity, R.id.cid));
        assertEquals("d02701320f5903e7ffffffe78a4000d9", text(activity, R.id.csd));
        assertEquals("MMC", text(activity, R.id.typ));
        assertEquals("KYL00M", text(activity, R.id.name));
        assertEquals("0x3a4b5c6d", text(activity, R.id.serial));
        assertEquals("0x000015-0x0001", text(activity, R.id.vpid));
        assertEquals("05/2012", text(activity, R.id.man));
        assertEquals("0x2/0x1", text(activity, R.id.rev));
        assertEquals("eMMC (BGA)", text(activity, R.id.Dptype));
        assertEquals("KYL00M", text(activity, R.id.Dpname));
        assertEquals("1.2", text(activity, R.id.Dprev));
        assertEquals("978017389", text(activity, R.id.Dpserial));
        assertEquals("15-01", text(activity, R.id.Dmvid));
        assertEquals("05/2012", text(activity, R.id.Ddate));
        assertEquals("3", text(activity, R.id.Dcsdstruct));
        assertEquals("0x27", text(activity, R.id.Dtaac));
        assertEquals("0x00F5", text(activity, R.id.Dccc));
        assertEquals("0x09", text(activity, R.id.Drblen));
        // The capacity here agrees with the MMC rule (C_SIZE+1) × 2^(C_SIZE_MULT+2) ×
        // 2^READ_BL_LEN. That gives 4000 × 2^9 × 2^9 = 1,048,576,000 bytes, which is 1000.00 in
        // units of 2^20.
        assertEquals("3999  (1000.00 MB)", text(activity, R.id.Dcsize));
        assertEquals("7", text(activity, R.id.Dcsizem));
        // The label keeps its trailing space. On the SD screen the same row type reads
        // "sector_size " instead, and De2 changes from 31 to 127.
        assertEquals("erase_grp_size ", text(activity, R.id.textE1));
        assertEquals("31", text(activity, R.id.De2));
        assertEquals("7", text(activity, R.id.De3));
        assertEquals("1", text(activity, R.id.De4));
        assertEquals("2", text(activity, R.id.Dr2w));
        assertEquals("9", text(activity, R.id.Dwblen));
    }

    @Test
    public void internalMemoryWithAllOnesCsizeNeedsTheExtCsd() throws Exception {
        mmc3("mmc0/mmc0:0001", "csd", "d02701320f5903ffffffffe78a40002b");
        MemoryActivity activity = Robolectric.setupActivity(MemoryActivity.class);
        // The asserted text differs from the base test's 3999, so the screen reads mmc3's card.
        // With the all-ones C_SIZE it shows the "ext CSD needed" hint in place of a size, while
        // C_SIZE_MULT is still given.
        assertEquals("0xFFF  >2GB (ext CSD needed)", text(activity, R.id.Dcsize));
        assertEquals("7", text(activity, R.id.Dcsizem));
    }

    @Test
    public void sdCardShowsAndDecodesTheSdCardAndItsScr() {
        SDcardActivity activity = Robolectric.setupActivity(SDcardActivity.class);
        assertEquals("(micro) SD card", text(activity, R.id.mmcType));
        assertEquals("0235800200000000", text(activity, R.id.scr));
        assertEquals("SD", text(activity, R.id.typ));
        assertEquals("0x000003-0x5344", text(activity, R.id.vpid));
        assertEquals("0x0/0x8", text(activity, R.id.rev));
        assertEquals("SDHC", text(activity, R.id.Dptype));
        assertEquals("SU08G", text(activity, R.id.Dpname));
        assertEquals("8.0", text(activity, R.id.Dprev));
        assertEquals("489438026", text(activity, R.id.Dpserial));
        assertEquals("03-5344", text(activity, R.id.Dmvid));
        assertEquals("05/2013", text(activity, R.id.Ddate));
        assertEquals("0x05B5", text(activity, R.id.Dccc));
        // For SDHC the size agrees with (C_SIZE+1) × 512 KiB: 15160 × 524288 = 7,948,206,080
        // bytes, shown as 7.40 in units of 2^30.
        assertEquals("15159  (7.40 GB)", text(activity, R.id.Dcsize));
        TextView csizem = activity.findViewById(R.id.textDcsizem);
        // The C_SIZE_MULT label is struck through for this card. CSD version 2 defines no such
        // field.
        assertTrue((csizem.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("sector_size ", text(activity, R.id.textE2));
        assertEquals("127", text(activity, R.id.De2));
        // The SCR block is visible only on the SD screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewS1).getVisibility());
        assertEquals("1.0", text(activity, R.id.Dscrstruct));
        assertEquals("3.0x", text(activity, R.id.Dscrspec));
        assertEquals("1", text(activity, R.id.Dscrsd3));
        assertEquals("0", text(activity, R.id.Dscrsae));
        assertEquals("SDHC card (sec version 2.00)", text(activity, R.id.Dscrsec));
        // The hex in parentheses is the SD_BUS_WIDTHS bit set: bit 0 is 1-bit and bit 2 is 4-bit,
        // so 0x05 lists both. The version-1 test's 0x01 lists only 1-bit.
        assertEquals("1-bit / 4-bit   (0x05)", text(activity, R.id.Dscrbw));
        assertEquals("0x00", text(activity, R.id.Dscrexsec));
        assertEquals("0x02", text(activity, R.id.Dscrcmd));
    }

    @Test
    public void sdCardWithCsdVersion1ShowsCsizeMultAndScrSpec2() throws Exception {
        // Both csd and scr are replaced in a copy of the mmc1 sample. The changed results show the
        // SD screen then decodes mmc3's card.
        mmc3("mmc1/mmc1:aaaa", "csd", "002600325f5903fffefbcf800a400061", "scr", "0211000000000000");
        SDcardActivity activity = Robolectric.setupActivity(SDcardActivity.class);
        assertEquals("4095  (1.00 GB)", text(activity, R.id.Dcsize));
        assertEquals("7", text(activity, R.id.Dcsizem));
        TextView csizem = activity.findViewById(R.id.textDcsizem);
        // Without the strike-through flag, the C_SIZE_MULT value of 7 counts toward the 1.00 GB
        // capacity.
        assertEquals(0, csizem.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals("2.00", text(activity, R.id.Dscrspec));
        assertEquals("not used", text(activity, R.id.Dscrsec));
        assertEquals("unknown", text(activity, R.id.Dptype));
        assertEquals("1-bit / (0x01)", text(activity, R.id.Dscrbw));
    }

    @Test
    public void detailsSwitchTogglesOnBothScreens() {
        for (Class<? extends Activity> screen : java.util.List.of(MemoryActivity.class, SDcardActivity.class)) {
            Activity activity = Robolectric.setupActivity(screen);
            ViewSwitcher details = activity.findViewById(R.id.DetailsSwitcher);
            activity.findViewById(R.id.DetailsSwitch).performClick();
            // The first click moves the switcher off noDetails and relabels the button. The second
            // click restores both.
            assertNotEquals(activity.findViewById(R.id.noDetails), details.getCurrentView());
            assertEquals("hide details <<", text(activity, R.id.DetailsSwitch));
            activity.findViewById(R.id.DetailsSwitch).performClick();
            assertSame(activity.findViewById(R.id.noDetails), details.getCurrentView());
            assertEquals("decode details >>", text(activity, R.id.DetailsSwitch));
        }
    }

    /**
     * The scr field carries the error text on both screens. Only the message for the screen under
     * test is compared, so null is passed for the other. DetailsSwitch must end up GONE or
     * INVISIBLE.
     */
    private static void assertError(Class<? extends Activity> screen, String memory, String sd) {
        Activity activity = Robolectric.setupActivity(screen);
        assertEquals(screen == MemoryActivity.class ? memory : sd, text(activity, R.id.scr));
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.DetailsSwitch).getVisibility());
    }

    @Test
    public void errorsOnBothScreensHideTheDetails() throws Exception {
        for (Class<? extends Activity> screen : java.util.List.of(MemoryActivity.class, SDcardActivity.class)) {
            // The state is remounted right after this check, so the next step fails only for the
            // missing tree.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            assertError(screen, "internal memory could not detect !", "SD-card could not detect !");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The directory is moved back within the same iteration so the second screen and the
            // steps after the loop see the tree. If an assertion fails first, the @After hook
            // restores it.
            Files.move(HOSTS, HIDDEN);
            assertError(screen, "internal memory info could not found !", "SD-card info could not found !");
            Files.move(HIDDEN, HOSTS);
        }
        // A cid much shorter than a full register makes the memory screen report that it could not
        // read the card.
        mmc3("mmc0/mmc0:0001", "cid", "1501014b594c");
        assertError(MemoryActivity.class, "internal memory could not read !", null);
        // This is called directly to delete mmc3 before the next copy, because Files.copy would
        // fail on the files already there.
        restoreTree();
        mmc3("mmc1/mmc1:aaaa", "scr", "0235");
        assertError(SDcardActivity.class, null, "SD-card could not read !");
    }
}
