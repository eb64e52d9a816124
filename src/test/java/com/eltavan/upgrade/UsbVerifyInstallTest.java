/*
 * Checks verifying and installing a package picked from the USB disk. The first test goes from
 * AmlUpgrade's file list through VerifyAndUpgradeDia's confirmation to the recovery command file
 * and a reboot; the second hosts that dialog on a plain activity to try a missing package, one
 * with no signature footer, and a verification cancelled while it runs. Verification reports from
 * a worker thread, so results are awaited with awaitAlert, which idles the main looper.
 */
package com.eltavan.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ListView;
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
import java.util.List;

import standin.Box;

import static com.eltavan.upgrade.Screens.RECOVERY_COMMAND;
import static com.eltavan.upgrade.Screens.awaitAlert;
import static com.eltavan.upgrade.Screens.click;
import static com.eltavan.upgrade.Screens.join;
import static com.eltavan.upgrade.Screens.signedLookingPackage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbVerifyInstallTest {
    private Box box;
    private File usb;

    @Before
    public void setUp() throws Exception {
        box = new Box(RuntimeEnvironment.getApplication());
        usb = box.plugUsb();
    }

    @After
    public void tearDown() {
        box.clear();
    }

    private static List<String> rebootReasons() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's PowerManager shadow records each reboot reason instead of rebooting.
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
    }

    @Test
    public void verifiesThePickedPackageThenInstallsIt() throws Exception {
        Files.write(new File(usb, "update.zip").toPath(), signedLookingPackage());
        Robolectric.buildActivity(AmlUpgrade.class).setup();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.privacy_upgradefile_browser);
        // The disk holds only update.zip, so it is row 0.
        shadowOf(list).performItemClick(0);

        AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Verify and install this package?", shadowOf(verify).getTitle().toString());
        assertEquals("/mnt/sda/sda1/update.zip",
                ((TextView) verify.findViewById(R.id.privacy_upgrade_filepath)).getText().toString());
        click(verify, AlertDialog.BUTTON_POSITIVE);

        AlertDialog ask = awaitAlert("The package is verified. Start the upgrade now? The box will restart.");
        // Nothing is written for recovery until the user confirms the install.
        assertFalse(RECOVERY_COMMAND.exists());
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals("--update_package=/mnt/sda/sda1/update.zip\n",
                new String(Files.readAllBytes(RECOVERY_COMMAND.toPath()), "UTF-8"));
        // A reboot with reason recovery is what makes the box run the command just written.
        assertEquals(List.of("recovery"), rebootReasons());
    }

    @Test
    public void aMissingUnsignedOrCancelledPackageIsNotInstalled() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File pkg = new File(usb, "update.zip");

        // No file has been written yet, so the dialog reports the name as not found.
        click(new VerifyAndUpgradeDia(activity, pkg.getPath()), AlertDialog.BUTTON_POSITIVE);
        awaitAlert("File not found: update.zip");

        // 20000 zero bytes lack the footer that signedLookingPackage puts at its end.
        Files.write(pkg.toPath(), new byte[20000]);
        click(new VerifyAndUpgradeDia(activity, pkg.getPath()), AlertDialog.BUTTON_POSITIVE);
        AlertDialog failed = awaitAlert("Verification failed: no signature in file (no footer)");
        click(failed, AlertDialog.BUTTON_POSITIVE);

        Files.write(pkg.toPath(), signedLookingPackage());
        VerifyAndUpgradeDia cancelled = new VerifyAndUpgradeDia(activity, pkg.getPath());
        // Calling onClick directly starts verification without idling the main looper, so its
        // reports stay queued until the cancel below.
        cancelled.onClick(cancelled, AlertDialog.BUTTON_POSITIVE);
        // the user cancels before the verification's reports are handled
        cancelled.waitClickListener.onClick(null, AlertDialog.BUTTON_POSITIVE);
        // Joining the verify thread makes sure all its reports are queued before the looper runs
        // them, so the asserts see the cancel win.
        join(VerifyAndUpgradeDia.VerifyThread.class.getName());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(RECOVERY_COMMAND.exists());
        assertEquals(List.of(), rebootReasons());
    }
}
