/*
 * Checks the MAC-from-USB flow: CheckMacInUsb starts RwMacInUsb when the USB disk holds a HIAMLMAC
 * file, and RwMacInUsb asks whether to set the MAC that file names. Each test writes that file,
 * whose lines are the range minimum, the range maximum and the MAC to set, then drives the
 * dialogs. Agreeing sends the MAC to the settings app's ExternalModifyMac service; the test plays
 * that app's reply by broadcasting AmlogicChangeMac.ActionOk, after which the file's MAC is
 * advanced or an error is shown.
 */
package com.eltavan.upgrade;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import standin.Box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MacFromUsbTest {
    private Application app;
    private Box box;
    private File macFile;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        box = new Box(app);
        // Only plugs the USB disk; tests that need the file write it themselves, and
        // withoutTheFileStartsNothing relies on its absence.
        macFile = new File(box.plugUsb(), "HIAMLMAC");
    }

    @After
    public void tearDown() {
        box.clear();
    }

    private void writeMacFile(String text) throws Exception {
        Files.write(macFile.toPath(), text.getBytes("UTF-8"));
    }

    private static String shownText(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.rwmac_inusb_data)).getText().toString();
    }

    @Test
    public void writesTheMacAndTheNextOneBackToTheFile() throws Exception {
        writeMacFile("00:1A:00:00:00:01\n00:1A:00:00:FF:FF\n00:1A:00:00:00:FF\n");
        Robolectric.buildService(CheckMacInUsb.class).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RwMacInUsb.class.getName(), started.getComponent().getClassName());

        RwMacInUsb activity = Robolectric.buildActivity(RwMacInUsb.class, started).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set this MAC address?", shadowOf(dialog).getTitle().toString());
        assertEquals("00:1A:00:00:00:FF", shownText(dialog));

        Screens.click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent modify = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.ethernet.ExternalModifyMac"),
                modify.getComponent());
        assertEquals("00:1A:00:00:00:FF", modify.getStringExtra("MacAddress"));
        // The activity waits for the settings app's answer rather than closing when the request is
        // sent.
        assertFalse(activity.isFinishing());

        // the settings app answers once it has set the MAC
        app.sendBroadcast(new Intent("AmlogicChangeMac.ActionOk"));
        shadowOf(Looper.getMainLooper()).idle();
        // The third line moves on to the next MAC with a carry, 00:1A:00:00:00:FF becoming
        // 00:1A:00:00:01:00, and the written file ends without a trailing newline.
        assertEquals("00:1A:00:00:00:01\n00:1A:00:00:FF:FF\n00:1A:00:00:01:00",
                new String(Files.readAllBytes(macFile.toPath()), "UTF-8"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMacThatCannotBeWrittenBackIsToldAndNotTakenAsDone() throws Exception {
        writeMacFile("00:1A:00:00:00:01\n00:1A:00:00:FF:FF\n00:1A:00:00:00:FF\n");
        RwMacInUsb activity = Robolectric.buildActivity(RwMacInUsb.class).setup().get();
        Screens.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        // the USB disk is pulled before the settings app answers
        macFile.delete();
        // Removing the mount folder as well as the file makes the write-back fail as it does when
        // the disk is pulled.
        macFile.getParentFile().delete();
        app.sendBroadcast(new Intent("AmlogicChangeMac.ActionOk"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The MAC address file on the USB disk could not be found or written.", shownText(error));
        // A failed write-back keeps the activity open until the error dialog's button is pressed.
        assertFalse(activity.isFinishing());
        Screens.click(error, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badFilesAndMacsOutOfRangeShowTheirErrors() throws Exception {
        // The first two cases expect malformed: a third line whose second byte differs from the
        // range's, and one with the non-hex digit G. The last two lie one past each end:
        // 00:1A:00:01:00:00 is one above the maximum 00:1A:00:00:FF:FF, and 00:1A:00:00:00:0F one
        // below the minimum 00:1A:00:00:00:10.
        String[][] cases = {
            {"00:1A:00:00:00:01\n00:1A:00:00:FF:FF\n00:1B:00:00:00:10\n", "The MAC address file on the USB disk is malformed."},
            {"00:1A:00:00:00:01\n00:1A:00:00:FF:FF\n00:1A:00:00:0G:10\n", "The MAC address file on the USB disk is malformed."},
            {"00:1A:00:00:00:01\n00:1A:00:00:FF:FF\n00:1A:00:01:00:00\n", "The MAC address is above the maximum in the file."},
            {"00:1A:00:00:00:10\n00:1A:00:00:FF:FF\n00:1A:00:00:00:0F\n", "The MAC address is below the minimum in the file."},
        };
        for (String[] c : cases) {
            writeMacFile(c[0]);
            // Built without an intent, the activity still reads the file, so each case rewrites it
            // before building a fresh activity.
            RwMacInUsb activity = Robolectric.buildActivity(RwMacInUsb.class).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c[1], shownText(dialog));

            Screens.click(dialog, AlertDialog.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
            // No started service means no MAC was sent to the settings app for a rejected file.
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void withoutTheFileStartsNothing() {
        Robolectric.buildService(CheckMacInUsb.class).create().startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
