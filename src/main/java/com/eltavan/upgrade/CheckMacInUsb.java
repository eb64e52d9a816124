/*
 * Service that checks the USB stick for the address file and, when it is there, opens the activity
 * that reads and rewrites it; otherwise it stops and kills its own process.
 */
package com.eltavan.upgrade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

public class CheckMacInUsb extends Service {

    private static final String mac_file = "/mnt/sda/sda1/HIAMLMAC";

    public static String getMacFilePath() {
        return mac_file;
    }

    public void onCreate() {

        super.onCreate();
    }

    public IBinder onBind(Intent i) {

        return null;
    }

    public void onStart(Intent i, int id) {
        super.onStart(i, id);

        Log.i("CheckMacInUsb", "onStart check");
        File macFile = new File(mac_file);
        if(macFile.exists()) {//the file of mac in usb storage is exist.

            Intent it = new Intent(this, RwMacInUsb.class);
            // A service has no task of its own, so the activity must be started in a new one.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            stopSelf();                
        } else 
        finishThis();

    }

    private void finishThis() {   
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());

    }

}
