/*
 * Runs the app's three entry points one after another under Robolectric and prints the dialog each
 * leaves on screen. A Box lays out /cache and a USB disk with a firmware folder, an update.zip and
 * a HIAMLMAC file, and an UpdateServer serves the same package from a temporary folder. The
 * launcher, CheckMacInUsb with the activity it starts, and CheckUpgradeService with the activity
 * it starts are each set up, then printLatestDialog walks the newest dialog's views. The finally
 * block stops the check service's polling and removes the folders.
 */
package com.eltavan.upgrade;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltavan.upgrade.online.CheckUpgradeService;
import com.eltavan.upgrade.online.UpgradeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.Box;
import standin.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, as the box does, and prints what each of its
 * entry points shows. It does the host's part only and clicks nothing.
 * Run: mvn -q test -Dtest=BoxStart (not part of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class BoxStart {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        Box box = new Box(app);
        File serverFolder = Files.createTempDirectory("update-server").toFile();
        byte[] pkg = Screens.signedLookingPackage();
        Files.write(new File(serverFolder, "update.zip").toPath(), pkg);
        File usb = box.plugUsb();
        new File(usb, "firmware").mkdir();
        Files.write(new File(usb, "update.zip").toPath(), pkg);
        // The three lines follow the order MacFromUsbTest's range cases show: range minimum, range
        // maximum, then the MAC to set.
        Files.write(new File(usb, "HIAMLMAC").toPath(), "00:1A:00:00:00:01\n00:1A:00:00:FF:FF\n00:1A:00:00:00:2C\n".getBytes());

        // Upgrade type 1 is the one OnlineUpgradeTest expects to start UpgradeActivity with
        // dialogType upgradeornot; the server is closed when the block ends.
        try (UpdateServer server = new UpdateServer(serverFolder, 1)) {
            System.out.println("== launcher: AmlUpgrade");
            Robolectric.buildActivity(AmlUpgrade.class).setup();
            printLatestDialog();

            System.out.println("== service: CheckMacInUsb");
            Robolectric.buildService(CheckMacInUsb.class).create().startCommand(0, 1);
            Intent macActivity = shadowOf(app).getNextStartedActivity();
            System.out.println("starts " + macActivity.getComponent().getShortClassName());
            Robolectric.buildActivity(RwMacInUsb.class, macActivity).setup();
            printLatestDialog();

            System.out.println("== service: CheckUpgradeService");
            // False lets the service's polling thread run; the finally block sets it back to true,
            // which OnlineUpgradeTest's stopChecking uses to stop that thread.
            CheckUpgradeService.setServiceStatus(false);
            Robolectric.buildService(CheckUpgradeService.class).create().startCommand(0, 1);
            // The check answers from a worker thread, so the started activity is polled for up to
            // ten seconds instead of read at once.
            Intent upgrade = Screens.awaitStartedActivity(10000);
            System.out.println("starts " + upgrade.getComponent().getShortClassName()
                    + " with dialogType " + upgrade.getStringExtra("dialogType"));
            Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup();
            printLatestDialog();
        } finally {
            CheckUpgradeService.setServiceStatus(true);
            new File(serverFolder, "update.zip").delete();
            serverFolder.delete();
            box.clear();
        }
    }

    private void printLatestDialog() {
        // Running the queued main-looper work first makes the dialog the activity posted show
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog:");
        print(dialog.getWindow().getDecorView());
        System.out.println();
    }

    /** Prints the texts and icons that show, in the order they are laid out. */
    private void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button extends TextView, so buttons land in this branch and are told apart only by
            // the marker.
            String kind = view instanceof android.widget.Button ? "  [button] " : "  ";
            System.out.println(kind + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getId() == R.id.upgrade_img_pre) {
            int icon = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // Printing without a newline puts the icon's resource name on the same line as the
            // item text printed next, e.g. "(icon_foldertype)  firmware".
            System.out.print("  (" + app.getResources().getResourceEntryName(icon) + ")");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
