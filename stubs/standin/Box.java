/*
 * Stand-in for the set-top box around the app: the host's part that Android and the box's firmware
 * do, for the tests and the start. It lays out the USB disk /mnt/sda/sda1 and /cache, sets a
 * box-like firmware version and machine type, and installs the settings app com.android.settings
 * (another program) with a data folder, so that its preferences can be read and written.
 */
package standin;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Box {
    public static final File USB = new File("/mnt/sda/sda1");
    public static final File CACHE = new File("/cache");
    public static final String SETTINGS_APP = "com.android.settings";

    private final Application app;
    private final List<File> made = new ArrayList<>();

    public Box(Application app) throws IOException {
        this.app = app;
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "0316 (user build)");
        Settings.System.putString(app.getContentResolver(), "getAmlogicSysProp.machinetype", "MBX-M3");
        make(CACHE);

        PackageInfo settings = new PackageInfo();
        settings.packageName = SETTINGS_APP;
        settings.applicationInfo = new ApplicationInfo();
        settings.applicationInfo.packageName = SETTINGS_APP;
        settings.applicationInfo.targetSdkVersion = 8; // of the box's era: its preferences are world-readable
        settings.applicationInfo.dataDir = Files.createTempDirectory("settings-data").toString();
        made.add(new File(settings.applicationInfo.dataDir));
        shadowOf(app.getPackageManager()).installPackage(settings);
    }

    /** Plugs in the USB disk. */
    public File plugUsb() {
        make(USB);
        return USB;
    }

    /** The settings app's auto-upgrade switch. */
    public void setAutoUpgrade(boolean allowed) throws Exception {
        app.createPackageContext(SETTINGS_APP, Context.CONTEXT_IGNORE_SECURITY)
                .getSharedPreferences("autoupgrade", Context.MODE_PRIVATE)
                .edit().putBoolean("autoallowed", allowed).commit();
    }

    private void make(File dir) {
        File top = dir;
        while (top.getParentFile() != null && !top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        if (!dir.exists()) {
            dir.mkdirs();
            made.add(top);
        }
    }

    /** Removes all that the box laid out. */
    public void clear() {
        for (int i = made.size() - 1; i >= 0; i--) {
            delete(made.get(i));
        }
        made.clear();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
