/*
 * Shows the chosen upgrade file path in a dialog and, when confirmed, checks that the file exists
 * and verifies it on a background thread before offering to install it. VerifyThread runs
 * RecoverySystem.verifyPackage and posts progress (what 1) and failure (what 2) messages to
 * VerifyHandler, which updates or closes a spinner wait dialog on the thread that handled the
 * click. At 100% the handler joins the worker and reads verifyOK. If it is true, the handler shows
 * a confirm alert and sets doInstall, and confirming that alert calls handleUpgrade, which passes
 * pkgFile to RecoverySystem.installPackage.
 */
package com.eltavan.upgrade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.RecoverySystem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The dialog is its own click listener for the path dialog's buttons, while the wait dialog and
 * the result alerts use the separate listeners below.
 */
public class VerifyAndUpgradeDia extends AlertDialog implements
        DialogInterface.OnClickListener {

    private View mView;
    private Context context = null;
    private ProgressDialog waitDialog = null;
    private AlertDialog alertDia = null;
    private TextView mFilePath = null;

    private String mUpgradeFile = null;
    /**
     * Becomes true only in the handler after a successful verification, and both
     * AlertClickListener and handleUpgrade check it before installing.
     */
    private boolean doInstall = false;
    private File pkgFile = null;
    /**
     * Written by the worker thread and read by the handler only after joining that thread, so the
     * handler sees its final value.
     */
    private boolean verifyOK = false;
    private VerifyThread mThread = null;

    /**
     * Listener for the wait dialog shown while verification runs.
     */
    DialogInterface.OnClickListener waitClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON1: // BUTTON1: cancel button
                waitDialog.cancel(); // cancel wait dia
                // Once the wait dialog is closed, VerifyHandler drops every later progress or
                // failure message, so nothing further is shown for this run.
                mThread.interrupt();
                break;
            case DialogInterface.BUTTON2:
                waitDialog.cancel();
                break;
            default:
                break;
            }
        }
    };

    public VerifyAndUpgradeDia(Context context, String filePath) {
        super(context);
        mUpgradeFile = filePath;
        this.context = context;

        // The dialog is shown from the constructor, so creating the object is enough to display
        // it.
        showThisDialog(context);
        waitDialog = new ProgressDialog(this.context);
    }

    private void showThisDialog(Context context) {

        mView = getLayoutInflater().inflate(R.layout.verify_upgrade_dialog,
                null);
        this.setView(mView);
        mFilePath = mView.findViewById(R.id.privacy_upgrade_filepath);
        mFilePath.setText(mUpgradeFile);

        setTitle(this.context.getResources().getString(R.string.privacy_veri_up_filename));
        setInverseBackgroundForced(true);
        setButton(DialogInterface.BUTTON1, context.getText(R.string.privacy_dialog_action),
                this);
        setButton(DialogInterface.BUTTON2, context.getText(R.string.privacy_dialog_cancel),
                this);

        show();

        // The buttons only exist once show() has built the dialog, so focus is requested after
        // that call.
        Button button = this.getButton(DialogInterface.BUTTON1);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.requestFocus();
        button.requestFocusFromTouch();
    }

    private void showWaitDialog() {
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.setTitle(" ");
        waitDialog.setMessage(context.getResources().getString(
                R.string.privacy_wait_dialog_msg)
                + "0% ...");
        waitDialog.setIcon(null);

        waitDialog.setButton(DialogInterface.BUTTON1, context.getResources()
                .getString(R.string.privacy_dialog_cancel),
                waitClickListener);
        waitDialog.setIndeterminate(false);
        waitDialog.show();
        waitDialog.setCancelable(true);

        Button button = waitDialog.getButton(DialogInterface.BUTTON1);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.requestFocus();
        button.requestFocusFromTouch();
    }

    /**
     * With orNot true the alert offers the action and cancel buttons, used to confirm installing.
     * With false it offers a single button labelled cancel, used for not-found and failure
     * messages.
     */
    private void showAlertDialog(String alertInfo, boolean orNot) {
        Builder ab = new Builder(context);

        alertDia = ab.create();
        alertDia.setTitle(" ");
        alertDia.setMessage(alertInfo);
        alertDia.setIcon(null);

        if (orNot == true) {
            alertDia.setButton(DialogInterface.BUTTON1, context.getResources()
                    .getString(R.string.privacy_dialog_action),
                    AlertClickListener);
            alertDia.setButton(DialogInterface.BUTTON2, context.getResources()
                    .getString(R.string.privacy_dialog_cancel),
                    AlertClickListener);
        } else {
            alertDia.setButton(DialogInterface.BUTTON1, context.getResources()
                    .getString(R.string.privacy_dialog_cancel),
                    AlertClickListener);
        }

        alertDia.setCancelable(true);
        alertDia.setInverseBackgroundForced(true);
        alertDia.show();

        Button button = alertDia.getButton(DialogInterface.BUTTON1);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.requestFocus();
        button.requestFocusFromTouch();
    }

    DialogInterface.OnClickListener AlertClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON1: // BUTTON1:OK upgrade button
                alertDia.cancel();
                // Installing starts only after the handler has set doInstall following a
                // successful check. Otherwise this button just closes the alert.
                if (doInstall)
                    handleUpgrade();
                break;
            case DialogInterface.BUTTON2: // BUTTON2: cancel button
                alertDia.cancel();
                break;
            default:
                break;
            }
        }

    };

    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON1: // BUTTON1: verify & upgrade button
        {
            File packageFile = new File(mUpgradeFile);// get the verify file
            // Verify the upgrade package.
            if (!packageFile.exists()) {
                showAlertDialog(context.getString(
                        R.string.privacy_upgradefile_notfound_msg)
                        + packageFile.getName(), false);
                break;
            }
            // The wait dialog must be showing before the thread starts, because VerifyHandler
            // ignores every message while it is not showing.
            showWaitDialog();
            verifyPackage(packageFile);

            break;
        }
        case DialogInterface.BUTTON2: // BUTTON2:cancel button
            break;
        default:
            break;
        }
    }

    private void verifyPackage(File packageFile) {
        // Cleared so that a result left from an earlier run cannot count for this file.
        verifyOK = false;

        // The handler is created on the thread running this click, so its messages are handled
        // there. Its constructor also stores packageFile in pkgFile for handleUpgrade.
        VerifyHandler handler = new VerifyHandler(packageFile);
        mThread = new VerifyThread(handler, packageFile);

        mThread.start();
    }

    /**
     * Does nothing unless a package has been verified in this dialog. On success installPackage
     * normally reboots the device into recovery, and an IOException is only printed.
     */
    public void handleUpgrade() {
        if (pkgFile != null) {
            if (doInstall) {
                try {
                    RecoverySystem.installPackage(context, pkgFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Runs the blocking verification off the thread that handles the dialogs and reports back only
     * through mHandler.
     */
    class VerifyThread extends Thread {
        Handler mHandler;
        File mPackageFile;

        VerifyThread(Handler handler, File file) {
            mHandler = handler;
            mPackageFile = file;
        }

        RecoverySystem.ProgressListener mListener = new RecoverySystem.ProgressListener() {

            public void onProgress(int progress) {
                // Message what 1 carries the percentage in arg1, for example 42 for 42%.
                Message msg = mHandler.obtainMessage(1, progress, 0);
                mHandler.sendMessage(msg);
            }
        };

        public void run() {
            try {
                // A null certificate file makes RecoverySystem check the signature against the
                // system's default certificates.
                RecoverySystem.verifyPackage(mPackageFile, mListener, null);
            } catch (IOException e) {
                verifyOK = false;
                // Message what 2 carries the exception text in obj, and that text can be null,
                // which the handler reports with a different message.
                Message msg = mHandler.obtainMessage(2, e.getMessage());
                mHandler.sendMessage(msg);

                return;
            } catch (GeneralSecurityException e) {
                verifyOK = false;
                Message msg = mHandler.obtainMessage(2, e.getMessage());
                mHandler.sendMessage(msg);

                return;
            }
            // Reached only when verifyPackage returned without throwing.
            verifyOK = true;
        }

    }

    class VerifyHandler extends Handler {

        VerifyHandler(File packageFile) {
            pkgFile = packageFile;
        }

        @Override
        public void handleMessage(Message msg) {
            // This is what makes the cancel button and a result already shown end the run.
            if (!waitDialog.isShowing())
                return; // cancelled, or already answered
            if (msg.what == 1) {
                int progress = msg.arg1;
                if (progress == 100) {
                    try {
                        // The 100% message can arrive before run() has set verifyOK, so joining
                        // waits for the worker to finish. This blocks the handler's thread until
                        // verifyPackage returns.
                        mThread.join(); // the signature check may still run after 100%
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // When verification failed after reaching 100%, nothing happens here. The what
                    // 2 message the worker queued is handled next and shows the failure alert.
                    if (verifyOK) {
                        waitDialog.setCancelable(true);
                        waitDialog.cancel();
                        showAlertDialog(context
                                .getString(R.string.privacy_upgradefile_start),
                                true);
                        // Set right after the alert is shown. Both run on the same thread, so no
                        // button click can be handled in between.
                        doInstall = true;
                    }
                } else {
                    // For example, progress 42 shows the wait message followed by "42% ...".
                    waitDialog.setMessage(context
                            .getString(R.string.privacy_wait_dialog_msg)
                            + progress + "% ...");
                }
            } else if (msg.what == 2) {
                // obj is the exception message, so a null message gets the message that has no
                // detail text.
                if (msg.obj != null) {
                    waitDialog.cancel();
                    showAlertDialog(
                            context.getString(R.string.privacy_verify_failed_msg)
                                    + msg.obj, false);
                } else {
                    waitDialog.cancel();
                    showAlertDialog(
                            context.getString(R.string.privacy_verify_failed_noobj_msg),
                            false);
                }
            }
        }
    }
}
