/*
 * Checks the online upgrade: CheckUpgradeService polls an UpdateServer from a thread and starts
 * UpgradeActivity with a dialogType, and the activity downloads the package, verifies it and
 * writes the recovery command. setUp puts a signed-looking package in a temporary server folder;
 * checkForUpgrade starts a fresh server of the wanted upgrade type and the service, then waits for
 * the activity it starts. Dialogs come from worker threads, so tests wait on them with awaitAlert.
 */
package com.eltavan.upgrade.online;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import standin.Box;
import standin.UpdateServer;

import static com.eltavan.upgrade.Screens.RECOVERY_COMMAND;
import static com.eltavan.upgrade.Screens.awaitAlert;
import static com.eltavan.upgrade.Screens.awaitStartedActivity;
import static com.eltavan.upgrade.Screens.click;
import static com.eltavan.upgrade.Screens.join;
import static com.eltavan.upgrade.Screens.signedLookingPackage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnlineUpgradeTest {
    private Application app;
    private Box box;
    private File serverFolder;
    private File pkg;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        box = new Box(app);
        serverFolder = Files.createTempDirectory("update-server").toFile();
        pkg = new File(serverFolder, "update.zip");
        Files.write(pkg.toPath(), signedLookingPackage());
    }

    @After
    public void tearDown() throws Exception {
        // The polling thread is stopped and joined first, so it does not query a closed server or
        // outlive the test.
        stopChecking();
        if (server != null) {
            server.close();
        }
        pkg.delete();
        serverFolder.delete();
        box.clear();
    }

    /** Stops the check service's polling thread, as the app does when it quits. */
    private static void stopChecking() throws InterruptedException {
        CheckUpgradeService.setServiceStatus(true);
        join(CheckUpgradeService.waitCheckThread.class.getName());
    }

    /** Starts the check service against a server of this upgrade type; returns what it starts, if anything. */
    private Intent checkForUpgrade(int upgradeType, long waitMillis) throws Exception {
        // A second call in one test replaces the server, so the next check sees the new upgrade
        // type.
        if (server != null) {
            server.close();
        }
        server = new UpdateServer(serverFolder, upgradeType);
        // Status true stops the polling thread, so it is cleared before the service starts.
        CheckUpgradeService.setServiceStatus(false);
        Robolectric.buildService(CheckUpgradeService.class).create().startCommand(0, 1);
        return awaitStartedActivity(waitMillis);
    }

    private void awaitRecoveryCommand() throws InterruptedException {
        // Waits up to 200 rounds of 50 ms, about ten seconds, idling the main looper each round;
        // it returns quietly on timeout and the caller's assert then fails.
        for (int i = 0; i < 200 && !RECOVERY_COMMAND.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void theCheckAsksForAnOptionalUpgradeAndTellsOfAMandatoryOne() throws Exception {
        // Type 1 leads to the optional dialog upgradeornot and type 2 to the mandatory
        // upgrademust.
        Intent optional = checkForUpgrade(1, 10000);
        assertEquals(UpgradeActivity.class.getName(), optional.getComponent().getClassName());
        assertEquals("upgradeornot", optional.getStringExtra("dialogType"));

        assertEquals("upgrademust", checkForUpgrade(2, 10000).getStringExtra("dialogType"));
    }

    @Test
    public void theCheckAsksNothingWhileAutoUpgradeIsOff() throws Exception {
        box.setAutoUpgrade(false);
        // With the settings app's autoallowed preference off, no activity starts within 1.5
        // seconds.
        assertNull(checkForUpgrade(1, 1500));
    }

    @Test
    public void anOptionalUpgradeIsDownloadedVerifiedAndInstalledWhenTheUserAgrees() throws Exception {
        Robolectric.buildActivity(UpgradeActivity.class, checkForUpgrade(1, 10000)).setup();
        click(awaitAlert("A new software version is available. Download and install it now?"), AlertDialog.BUTTON_POSITIVE);

        AlertDialog ask = awaitAlert("The new version is downloaded and verified. Install it now? The box will restart.");
        // The download lands in /cache/update.zip byte for byte before the install is asked.
        assertArrayEquals(Files.readAllBytes(pkg.toPath()), Files.readAllBytes(new File("/cache/update.zip").toPath()));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals("--update_package=/cache/update.zip\n", new String(Files.readAllBytes(RECOVERY_COMMAND.toPath()), "UTF-8"));
    }

    @Test
    public void aMandatoryUpgradeIsInstalledWithoutAsking() throws Exception {
        Robolectric.buildActivity(UpgradeActivity.class, checkForUpgrade(2, 10000)).setup();
        // For a mandatory upgrade the only click is acknowledging the notice; download,
        // verification and the recovery command follow without another question.
        click(awaitAlert("A required software update is available. It will be downloaded and installed now."),
                AlertDialog.BUTTON_POSITIVE);

        awaitRecoveryCommand();
        assertEquals("--update_package=/cache/update.zip\n", new String(Files.readAllBytes(RECOVERY_COMMAND.toPath()), "UTF-8"));
    }

    @Test
    public void aPackageTooBigForTheCacheIsDownloadedOverAnOlderOneOnTheUsbDisk() throws Exception {
        // 81 × 1024 × 1024 = 84,934,656 bytes, too big for the cache as the expected message
        // shows; setLength makes the file that long without writing it, and the signed-looking end
        // goes at its tail so verification still passes.
        long size = 81L * 1024 * 1024;
        byte[] end = signedLookingPackage();
        try (RandomAccessFile big = new RandomAccessFile(pkg, "rw"); RandomAccessFile older =
                new RandomAccessFile(new File(box.plugUsb(), "update.zip"), "rw")) {
            big.setLength(size);
            big.seek(size - end.length);
            big.write(end);
            // The older package on the USB disk is 4096 bytes longer than the new one; the final
            // path shows the download went to the disk.
            older.setLength(size + 4096);
        }
        Robolectric.buildActivity(UpgradeActivity.class, checkForUpgrade(1, 10000)).setup();
        click(awaitAlert("A new software version is available. Download and install it now?"), AlertDialog.BUTTON_POSITIVE);
        click(awaitAlert("The package is too big for the cache. Insert a USB disk to download it there."),
                AlertDialog.BUTTON_POSITIVE);

        click(awaitAlert("The new version is downloaded and verified. Install it now? The box will restart."),
                AlertDialog.BUTTON_POSITIVE);
        assertEquals("--update_package=/mnt/sda/sda1/update.zip\n", new String(Files.readAllBytes(RECOVERY_COMMAND.toPath()), "UTF-8"));
    }

    @Test
    public void aFailedDownloadIsToldAndClosesTheUpgrade() throws Exception {
        ActivityController<UpgradeActivity> controller =
                Robolectric.buildActivity(UpgradeActivity.class, checkForUpgrade(1, 10000)).setup();
        pkg.delete(); // the server no longer has the package
        click(awaitAlert("A new software version is available. Download and install it now?"), AlertDialog.BUTTON_POSITIVE);

        click(awaitAlert("The download failed."), AlertDialog.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        // After the activity is paused and stopped, the last broadcast must be
        // CheckUpgradeService.Action_Quit and the service status true.
        controller.pause().stop();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("CheckUpgradeService.Action_Quit", sent.get(sent.size() - 1).getAction());
        assertTrue(CheckUpgradeService.getServiceStatus());
    }

    @Test
    public void aDownloadTheServerRefusesIsReportedOnce() throws Exception {
        server = new UpdateServer(serverFolder, 1);
        pkg.delete();
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        // The constructor starts the download on its downloadThread, joined below by its class
        // name.
        new HttpDownloadFile(activity, "http://upgrade-server.example/download/update.zip", "/cache/update.zip");
        join(HttpDownloadFile.class.getName() + "$downloadThread");

        // Counting every sent broadcast with that action catches a failure reported twice.
        long results = shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> HttpDownloadFile.HTTP_DOWNLOAD_RESULT.equals(sent.getAction())).count();
        assertEquals(1, results);
    }

    @Test
    public void aVerificationCancelledWhileRunningNeitherAsksNorInstalls() throws Exception {
        Files.write(new File("/cache/update.zip").toPath(), signedLookingPackage());
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        // Creating VerifyUpgrade starts verifying the file already in /cache; the listener is
        // invoked directly to cancel before the looper runs its reports.
        VerifyUpgrade verify = new VerifyUpgrade(activity, "/cache/update.zip");
        // the user cancels before the verification's reports are handled
        verify.waitClickListener.onClick(null, AlertDialog.BUTTON_POSITIVE);
        join(VerifyUpgrade.VerifyThread.class.getName());

        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(RECOVERY_COMMAND.exists());
    }

    @Test
    public void theUpgradeScreenCanBeLeftAndReturnedTo() {
        // Passes if the whole lifecycle, with a restart, runs without throwing.
        Robolectric.buildActivity(UpgradeActivity.class).setup()
                .pause().stop().restart().start().resume().pause().stop().destroy();
    }
}
