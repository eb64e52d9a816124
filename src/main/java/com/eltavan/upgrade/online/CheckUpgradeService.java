/*
 * Runs a background polling thread that waits until the settings switch allows automatic upgrades,
 * a network is connected and ParserUpgradeInfo can read the upgrade information. It then records
 * the upgrade type and the source and destination paths in static fields and starts
 * UpgradeActivity. Each failed condition is retried after 4 seconds. A 150-second timer ends the
 * service if no upgrade is found first, and a SERVICE_QUIT broadcast ends it at any time. Other
 * classes read the static fields through the static getters, for example HttpDownloadFile reads
 * the upgrade type.
 */
package com.eltavan.upgrade.online;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CheckUpgradeService extends Service {
    /**
     * These three paths stay null until the polling thread finds an upgrade.
     */
    private static String upgradeFilePath = null;
    private static String downloadFilePath = null;
    private static String usbDlFilePath = null;

    private static final String CACHE = "/cache/";
    private static final String USBDIR = "/mnt/sda/sda1/";
    
    /**
     * Set true either by the timeout task or when an upgrade is found. The polling loop ends once
     * it is true.
     */
    private static boolean service_ok = false;
    public static final String SERVICE_QUIT = "CheckUpgradeService.Action_Quit";
    private serviceQuitReceiver servQuitReceiver;
    /**
     * Type 2 asks for a forced upgrade dialog. Type 1 and any other value ask for an optional one.
     */
    private static int upgradeType =1;

    public static int getupgradeType(){
	return upgradeType;
    }
    public static boolean getServiceStatus() {
        return service_ok;
    }
    public static void setServiceStatus(boolean sts) {
        service_ok = sts;
    }
    public static String getUpgradeSrcFile() {
        return upgradeFilePath;
    }
    public static String getUpgradeDstFile() {
        return downloadFilePath;
    }
    public static String getLocalCacheDir() {
        return CACHE;
    }

    public static String getUsbDstFile() {
        return usbDlFilePath;
    }

    private void startUpgrade() {
        Intent i = new Intent(this, UpgradeActivity.class);
        // The service is not an Activity, so starting one from it needs FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     
	switch(getupgradeType()){
	case 1:
		i.putExtra("dialogType", "upgradeornot");
		break;
	case 2:
		i.putExtra("dialogType", "upgrademust");
		break;
	default:
		i.putExtra("dialogType", "upgradeornot");
		break;
	}  
        startActivity(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        servQuitReceiver = new serviceQuitReceiver();
        IntentFilter quitFilter = new IntentFilter();
        quitFilter.addAction(SERVICE_QUIT);
        // The receiver is registered for the whole life of the service and is unregistered in
        // finishThis.
        registerReceiver(servQuitReceiver, quitFilter);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    private void waitOk(int millisec) {
        try {
            Thread.sleep(millisec);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }  
    }

    /**
     * Address handed to ParserUpgradeInfo on every polling attempt.
     */
    private final String Upgradexml = "http://upgrade-server.example/update/updateAction.do?method=mstarUpdate";
    /**
     * 150000 ms, which is 150 seconds before the timeout task runs.
     */
    private final int  CHECK_DURATION = 150000;
    private Timer check_timer = new Timer();
    /**
     * Ends the service only if no upgrade has been found by then. Finding one cancels this task.
     */
    private TimerTask check_task = new TimerTask() {
        public void run() {
            if (getServiceStatus() == false) {
                Log.i("CheckUpgradeService", "time out,quit");
                service_ok = true;
		finishThis();
            }
        }
    };
    
    /**
     * Each start schedules the timeout and starts a new polling thread.
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        check_timer.schedule(check_task, CHECK_DURATION);

        waitCheckThread thread = new waitCheckThread();
        thread.start();
    }

    // Reads the auto-upgrade switch from the settings app's preferences.
    public boolean getUpgradeSts() {

        Context ctx;
        SharedPreferences Allowed;
        try {
            ctx = createPackageContext("com.android.settings",
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e1) {
            return false;
        }
        
        // A missing key counts as allowed, and only a stored false blocks upgrading.
        Allowed = ctx.getSharedPreferences("autoupgrade",
                Context.MODE_WORLD_READABLE);
        boolean allow_st = Allowed.getBoolean("autoallowed", true);
        if(allow_st == false){
		return false;
        }
	return true;
    }

    private boolean isNetworkOk() {
        boolean ret = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network, or one that is not both connected and available, counts as no
        // network.
        if (activeNetInfo == null) {
            ret = false;
        } else if ((activeNetInfo.isConnected() == false || activeNetInfo
                .isAvailable() == false)) {
            ret = false;
        } else {
            ret = true;
        }
        return ret;
    }

    class waitCheckThread extends Thread {
        public waitCheckThread() {
        }

        public void run() {
            while (service_ok != true) {
                if (getUpgradeSts() == false) {
                    Log.i("CheckUpgradeService", "getUpgradeSts() == false");
		    waitOk(4000); 
		    continue;
                }
                 if (isNetworkOk() == false) {
                    Log.i("CheckUpgradeService", "isNetworkOk() == false");
	 	    waitOk(4000); 
		    continue;
                }
            
                ParserUpgradeInfo parser = new ParserUpgradeInfo(Upgradexml);

                if (parser.parserOk() == false) {
                    Log.i("CheckUpgradeService",
                            "ParserUpgradeInfo.parserOk() == false");
		    waitOk(4000); 
		    continue;
                }
		
		// The type is read before the path, so it is already set when startUpgrade chooses the
		// dialog.
		upgradeType = parser.getUpgradeType();
                upgradeFilePath = parser.getUpgradePkgPath();
                Log.i("CheckUpgradeService", "upgradeFilePath == "
                        + upgradeFilePath);

                if (upgradeFilePath == null) {
		    waitOk(4000); 
		    continue;
                } else {
                    String pkgName = parser.getUpgradePkgName();
                    // The package name must resolve inside both the cache and USB directories. For
                    // example, "../x.zip" becomes "/x.zip" under the cache directory and is
                    // rejected.
                    if (!isInsideDir(CACHE, pkgName) || !isInsideDir(USBDIR, pkgName)) {
                        Log.i("CheckUpgradeService", "invalid upgrade package name");
                        waitOk(4000);
                        continue;
                    }
                    // send the information to update activity.
                    if (service_ok != true) {
                        service_ok = true;
                        // Cancelling the timer stops the timeout task from killing the process
                        // after the activity has been started.
                        check_task.cancel();
                        check_timer.cancel();
                        // The same package name is used for both the cache destination and the USB
                        // destination.
                        downloadFilePath = CACHE + pkgName;
                        usbDlFilePath = USBDIR + pkgName;
                        startUpgrade();
                    }
                }
            }
        }
    }

    public class serviceQuitReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            finishThis();
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The separator added to the base
     * keeps a sibling such as "/cache2/x" from matching "/cache". A null or empty name, or a
     * failure to resolve the path, gives false.
     */
    private static boolean isInsideDir(String dir, String name) {
        if (name == null || name.length() == 0) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Can run on the timer thread or from the quit receiver. It stops the service and then kills
     * the whole process.
     */
    private void finishThis() {
        unregisterReceiver(servQuitReceiver);
        if(check_timer != null)
        	check_timer.cancel();
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
