/*
 * Starts the USB upgrade screen. It marks the online check service as running, then shows either a
 * file browser dialog over the USB mount or an error dialog when that mount is missing. Each
 * dialog announces its own closing with a broadcast. The activity listens for both actions, and
 * the first one to arrive unregisters both receivers and ends the activity and its process.
 */
package com.eltavan.upgrade;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.eltavan.upgrade.online.CheckUpgradeService;

import java.io.File;

public class AmlUpgrade extends Activity {
    MasterUpgrade mUpgrade;
    MasterErrorDialog  errorDialog = null;
    private errorDiaReceiver mErrorReceiver;
    private upgradeUiReceiver mUpgradeReceiver;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("AmlUpgrade", "AmlUpgrade start,need setServiceStatus(true)");
        CheckUpgradeService.setServiceStatus(true);    
        
        super.onCreate(savedInstanceState);
        
        //check if usb is mounted
        File mountPath = new File("/mnt/sda/sda1");
        // Only an existing directory counts as mounted; a plain file or an absent path both give
        // error dialog 2, the no-USB message.
        if(mountPath.exists()) {
            if(mountPath.isDirectory()) {
                mUpgrade = new MasterUpgrade(this);
            } else {
                errorDialog = new MasterErrorDialog(this, 2);
            }
        } else {
            errorDialog = new MasterErrorDialog(this,2);
        }        

        //register broadcast of error dialog
        mErrorReceiver = new errorDiaReceiver();
        IntentFilter errorDiaFilter = new IntentFilter();
        errorDiaFilter.addAction(MasterErrorDialog.MASTERERROR_DIALOG_QUIT);
        registerReceiver(mErrorReceiver, errorDiaFilter);

        //register broadcast of upgrade ui dialog
        mUpgradeReceiver = new upgradeUiReceiver();
        IntentFilter upgradeUiFilter = new IntentFilter();
        upgradeUiFilter.addAction(MasterUpgrade.UPGRADE_DIALOG_QUIT);
        registerReceiver(mUpgradeReceiver, upgradeUiFilter);
            
    }   

     
    private void finishThis() {
        finish();
        // The process is killed right after finish(), so nothing of this app keeps running once a
        // dialog has closed.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public class errorDiaReceiver extends BroadcastReceiver {
        @Override
            public void onReceive(Context context, Intent intent) {

            //unregister all broadcast 
            unregisterReceiver (AmlUpgrade.this.mUpgradeReceiver);
            unregisterReceiver (AmlUpgrade.this.mErrorReceiver);

            finishThis();
        }
    }

    public class upgradeUiReceiver extends BroadcastReceiver {
        @Override
            public void onReceive(Context context, Intent intent) {
                  //unregister all broadcast 
                unregisterReceiver (AmlUpgrade.this.mErrorReceiver);
                unregisterReceiver (AmlUpgrade.this.mUpgradeReceiver);

                finishThis();
            }
    }
    
}
