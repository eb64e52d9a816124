/*
 * Confirm dialog for the address read from the USB file. Pressing its button hands the address to
 * a settings service and shows a spinner. When the done broadcast registered in the constructor
 * arrives, the address plus one is written back to the file behind the minimum and maximum lines.
 * On success it broadcasts USBMAC_DIALOG_QUIT for the host activity; if no next address fits, it
 * shows error dialog 0 instead.
 */
package com.eltavan.upgrade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

public class MasterRwMacInUsb extends AlertDialog implements DialogInterface.OnClickListener{
    public static final String USBMAC_DIALOG_QUIT = "MasterRwMacInUsb.Action_DialogQuit";
    private Context context;
    private View mView;

    private String macString = null;
    private TextView mMacAddr = null;
    private String MacPath = null;
    private ProgressDialog waitDialog = null;
    private String minMac;
    private String maxMac;
    private RwDoneReceiver doneReceiver;
        
    public MasterRwMacInUsb(Context context,String path,String mac,String min,String max) {
        super(context);

        this.context = context;
        MacPath = path;
        macString = mac;
        minMac = min;
        maxMac = max;
        buildDialog(context);
        
        //creating the waitdialog and register the done receiver.
        waitDialog = new ProgressDialog(this.context);
        doneReceiver = new RwDoneReceiver();
        IntentFilter doneFilter = new IntentFilter();
        doneFilter.addAction("AmlogicChangeMac.ActionOk");
        // The receiver is registered on the caller's context, not the dialog, and RwDoneReceiver
        // removes it again after its first call.
        context.registerReceiver(doneReceiver,doneFilter);
    }
    

    private void buildDialog(Context context) {
       // building the layout
        mView = getLayoutInflater().inflate(R.layout.rwmac_inusb, null);
        setView(mView);            
        mMacAddr = mView.findViewById(R.id.rwmac_inusb_data);
        mMacAddr.setText(macString);
        //set title of dialog
        setTitle(this.context.getString(R.string.rwmac_inusb_modifydata));

        setInverseBackgroundForced(true);
        // set the button and click listener
        setButton (BUTTON_POSITIVE, context.getText(R.string.privacy_dialog_button_action), this);

        // show it
        show();
        // get the quit button and set focused.
        Button quitButton = getButton(BUTTON_POSITIVE);
        quitButton.setFocusable(true);
        quitButton.setFocusableInTouchMode(true);
        quitButton.requestFocus();
        quitButton.requestFocusFromTouch();
           
    }

    private void showWaitDialog() {
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.setTitle(context.getResources().getString(R.string.rwmac_inusbmsg_title));
        waitDialog.setMessage(context.getResources().getString(R.string.rwmac_inusb_waiting));
        waitDialog.setIcon(null);
        waitDialog.setIndeterminate(false);        
        waitDialog.show();
        // Not cancelable, so the spinner stays until finishSelf or the done receiver closes it.
        waitDialog.setCancelable(false);
    }

    private void delayMs(int sc) {
        try {
            Thread.sleep(sc);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
        
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                Intent i = new Intent();
                // The address is sent as the MacAddress extra to a service in the system settings
                // package; its answer is expected as the broadcast RwDoneReceiver listens for.
                ComponentName comName = new ComponentName("com.android.settings", "com.android.settings.ethernet.ExternalModifyMac");
                i.setComponent(comName);
                i.putExtra("MacAddress", macString);
                context.startService(i);

                showWaitDialog();
                
                break;
            default:
                break;
        }
        
    }

    private String newMac(String oldMac) {
        return MacPlus(oldMac);
    }
    
    private String getHexMacString(long value,int shift)  {
        int tmp = 0;
        String val = null;
      
        // Takes one octet: shift right by the given bits and mask to 8 bits, then pad to two
        // upper-case hex digits, e.g. 10 gives 0A and 171 gives AB.
        tmp = (int)((value >> (shift))&0xFF);
        if(tmp >= 16) {
            val =Integer.toHexString(tmp).toUpperCase();
        } else {
            val = "0" + Integer.toHexString(tmp).toUpperCase();
        }
            
        return val;
    }

    private String MacPlus(String oldmac) {
        // translate hex string to long
        String macHex = oldmac.replaceAll(":", "").substring(2);
        long macValue = Long.parseLong(macHex, 16) + 1;
        
        String newmac = null;
        
        // the incremented value must stay within the 1A prefix
        if (macValue < 0x1B00000000L) {
            // Rebuilt from the five low octets with 00 in front: 0x1A00000100 becomes
            // 00:1A:00:00:01:00. From 00:1A:FF:FF:FF:FF the sum reaches 0x1B00000000, so null is
            // returned.
            newmac = "00:"+getHexMacString(macValue, 32)+":"+getHexMacString(macValue,24)+":"+getHexMacString(macValue,16)+":"+getHexMacString(macValue,8)+":"+getHexMacString(macValue,0);
        }

        return newmac;   
    } 

    private boolean WriteMacToUsb(String mac) {
        if (mac == null) // no next address within the 1A prefix
            return false;
        try {
            // The file is overwritten in the same three-line layout RwMacInUsb reads: minimum,
            // maximum, then the new current address with no trailing newline. The sync pushes it
            // to the USB storage before returning.
            FileOutputStream fw = new FileOutputStream(MacPath);
            String tmp = minMac + "\n" +  maxMac + "\n";
            fw.write(tmp.getBytes());
            fw.write(mac.getBytes());
            fw.flush();
            fw.getFD().sync();
            fw.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishSelf();
    }

    //send broadcast
    private void finishSelf() {

        if(waitDialog != null) {
            waitDialog.setCancelable(true);
            waitDialog.cancel();
        }
                
        Intent intent = new Intent(USBMAC_DIALOG_QUIT);
        intent.putExtra("usbmac_diaquit", true);
        context.sendBroadcast(intent);
        cancel();
    }

   //to receiver the done process
    public class RwDoneReceiver extends BroadcastReceiver {
        @Override
            public void onReceive(Context context, Intent intent) {
            boolean written = WriteMacToUsb(newMac(macString));
            // Unregistered after one write so a repeated done broadcast cannot advance the address
            // twice.
            context.unregisterReceiver(MasterRwMacInUsb.this.doneReceiver);
            delayMs(2000);
            // On failure the spinner is closed and error dialog 0 appears; its quit broadcast, not
            // USBMAC_DIALOG_QUIT, then ends the host activity.
            if (!written) { // the file still holds this address: say so
                waitDialog.cancel();
                new MasterErrorDialog(MasterRwMacInUsb.this.context, 0);
                return;
            }
            finishSelf();
        }
    }
}
