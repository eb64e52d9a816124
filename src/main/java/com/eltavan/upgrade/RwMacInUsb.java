/*
 * Activity started when the USB address file exists. It reads three lines (minimum, maximum and
 * current address), validates them, and shows either the rewrite dialog or an error dialog. The
 * error is 1 for unreadable or malformed data, 3 when the current address exceeds the maximum, and
 * 4 when it is below the minimum. Either dialog's quit broadcast makes it unregister both
 * receivers and kill its process.
 */
package com.eltavan.upgrade;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class RwMacInUsb extends Activity{

    private MasterRwMacInUsb mRwUsbMac;
    private MasterErrorDialog mRwUsbError;
    private usbMacReceiver macReceiver;
    private usbErrorReceiver errorReceiver;
    private String MacPath = null;

    private String minUsbMac = null;
    private String maxUsbMac = null;
    private String curUsbMac = null;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path comes from CheckMacInUsb: the same file whose existence launched this activity
        // and that MasterRwMacInUsb later rewrites.
        MacPath = CheckMacInUsb.getMacFilePath();

        if(ParseUsbMac(MacPath)) {  
            // Checked in order, above maximum first and then below minimum; only a current address
            // within both bounds, inclusive, reaches MasterRwMacInUsb.
            if(compareUsbMac(curUsbMac,maxUsbMac) > 0) {
                mRwUsbError = new MasterErrorDialog(this, 3);
            } else if (compareUsbMac(curUsbMac,minUsbMac) < 0) {
                mRwUsbError = new MasterErrorDialog(this, 4);
            } else {
                mRwUsbMac = new MasterRwMacInUsb(this,MacPath,curUsbMac,minUsbMac,maxUsbMac);
            }
        } else {
            mRwUsbError = new MasterErrorDialog(this, 1);
        }

        //register broadcast
        macReceiver= new usbMacReceiver();
        IntentFilter macFilter = new IntentFilter();
        macFilter.addAction(MasterRwMacInUsb.USBMAC_DIALOG_QUIT);
        registerReceiver(macReceiver,macFilter);

        errorReceiver = new usbErrorReceiver();
        IntentFilter errorFilter = new IntentFilter();
        errorFilter.addAction(MasterErrorDialog.MASTERERROR_DIALOG_QUIT);
        registerReceiver(errorReceiver,errorFilter);
     }

    public void ReadMacFromUsb(String path) {
        File fp = new File(path);

        try {
           
            // Lines are taken in order; a missing line or a read failure leaves the field null,
            // which isValidMac rejects.
            BufferedReader reader = new BufferedReader(new FileReader(fp));
            String line = reader.readLine();
            if(line !=null)
                minUsbMac = line.trim();
            line = reader.readLine();
            if(line !=null)
                maxUsbMac = line.trim();
            line = reader.readLine();
            if(line != null)
                curUsbMac = line.trim();
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isValidMac(String inMac) {        
        if(inMac == null) return false;
        
        // The accepted form is 00:1A: followed by four colon-separated hex octets, with colons at
        // indexes 8, 11 and 14 and 17 characters in all, e.g. 00:1A:0b:00:00:FF.
        if(inMac.trim().length() == 17) {
            if(!inMac.substring(0,6).equalsIgnoreCase("00:1A:"))
                return false;
            if(inMac.charAt(8) != ':' || inMac.charAt(11) != ':' || inMac.charAt(14) != ':')
                return false;
            if(!inMac.substring(6).replaceAll(":", "").matches("[0-9A-Fa-f]{8}"))
                return false;
            } else {
                return false;
            }

        return true;    
    }
    
    private boolean ParseUsbMac(String path) {
        
        ReadMacFromUsb(path);
        // Reading must come first, since validation checks the fields it fills.
        return isValidMac(minUsbMac) && isValidMac(maxUsbMac) && isValidMac(curUsbMac);        
    }

    private int compareUsbMac(String cur,String other) {
        // Dropping the fixed 00:1A: prefix leaves eight hex digits compared as numbers:
        // 00:1A:00:00:01:00 against 00:1A:00:00:00:FF is 0x100 against 0xFF, so 1.
        String curHex = cur.substring(6).replaceAll(":", "");
        String otherHex = other.substring(6).replaceAll(":", "");        

        long curValue = Long.parseLong(curHex, 16);
        long otherValue = Long.parseLong(otherHex, 16);
        if(curValue < otherValue) 
            return -1;
        else if (curValue == otherValue)
            return 0;
        else
            return 1;
    }

    private void finishThis() {
        finish();
        // The process is killed right after finish(), as in AmlUpgrade.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /////////////////////////////////////broadcast recivers/////////////////////////
    public class usbMacReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            //unregister broadcast
            unregisterReceiver (RwMacInUsb.this.errorReceiver);
            unregisterReceiver (RwMacInUsb.this.macReceiver);

            finishThis();
        }
        
    }
    
    public class usbErrorReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            //unregister broadcast
            unregisterReceiver (RwMacInUsb.this.macReceiver);
            unregisterReceiver (RwMacInUsb.this.errorReceiver);

            finishThis();
        }
    }
}
