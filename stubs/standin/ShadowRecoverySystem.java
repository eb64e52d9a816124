/*
 * Stand-in for the box's recovery system (android.os.RecoverySystem), as a Robolectric shadow.
 * Under Robolectric the real verifyPackage can't check a signature (the JDK's PKCS7 lacks what
 * Android's libcore has) and installPackage finds no "recovery" system service. This plain
 * stand-in reads the package and checks only that it ends in the whole-file signature footer;
 * installing writes the recovery command and asks PowerManager to reboot into recovery.
 */
package standin;

import android.content.Context;
import android.os.PowerManager;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.SignatureException;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    public static final File COMMAND_FILE = new File("/cache/recovery/command");

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener,
            File deviceCertsZipFile) throws IOException, GeneralSecurityException {
        try (RandomAccessFile raf = new RandomAccessFile(packageFile, "r")) {
            long length = raf.length();
            byte[] footer = new byte[6];
            if (length >= footer.length) {
                raf.seek(length - footer.length);
                raf.readFully(footer);
            }
            if ((footer[2] & 0xff) != 0xff || (footer[3] & 0xff) != 0xff) {
                throw new SignatureException("no signature in file (no footer)");
            }
            raf.seek(0);
            byte[] buffer = new byte[4096];
            long read = 0;
            int lastPercent = 0;
            int count;
            while ((count = raf.read(buffer)) > 0) {
                read += count;
                int percent = (int) (read * 100 / length);
                if (listener != null && percent > lastPercent && percent < 100) {
                    listener.onProgress(percent);
                    lastPercent = percent;
                }
            }
        }
        if (listener != null) {
            listener.onProgress(100);
        }
    }

    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        COMMAND_FILE.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(COMMAND_FILE)) {
            out.write(("--update_package=" + packageFile.getCanonicalPath() + "\n").getBytes("UTF-8"));
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        pm.reboot("recovery");
    }
}
