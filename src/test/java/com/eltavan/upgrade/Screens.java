package com.eltavan.upgrade;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** What the tests do as the user and as the box: wait for a dialog, click a button, make a package. */
public final class Screens {
    public static final File RECOVERY_COMMAND = new File("/cache/recovery/command");

    private Screens() {
    }

    /** A package that ends in the whole-file signature footer: signature start, 0xff, 0xff, comment size. */
    public static byte[] signedLookingPackage() {
        byte[] bytes = new byte[20000];
        bytes[0] = 'P';
        bytes[1] = 'K';
        byte[] footer = {0x00, 0x01, (byte) 0xff, (byte) 0xff, 0x06, 0x01};
        System.arraycopy(footer, 0, bytes, bytes.length - footer.length, footer.length);
        return bytes;
    }

    /** Idles the main looper, where the app's threads report, until an alert with this message shows. */
    public static AlertDialog awaitAlert(String message) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog says: " + message);
    }

    /** Waits for the activity that the app's threads start, if any. */
    public static Intent awaitStartedActivity(long millis) throws InterruptedException {
        Intent started = null;
        for (long waited = 0; started == null && waited < millis; waited += 50) {
            Thread.sleep(50);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started;
    }

    /** Waits for the app's worker threads of this class to end. */
    public static void join(String threadClass) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals(threadClass)) {
                thread.join();
            }
        }
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
