/*
 * Alert dialog that shows one fixed message chosen by an error code, with a single button; it
 * displays itself from its constructor. Closing it by button or back key broadcasts
 * MASTERERROR_DIALOG_QUIT, which the hosting activity uses to shut down.
 */
package com.eltavan.upgrade;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MasterErrorDialog extends AlertDialog implements DialogInterface.OnClickListener{
    public static final String MASTERERROR_DIALOG_QUIT = "MasterErrorDialog.Action_DialogQuit";
    private Context context;
    private View mView = null;
    
    private TextView errorMsg = null;
       
    protected MasterErrorDialog(Context context ,int error) {
        super(context);

        this.context = context;
        buildDialog(context,error);
    }

    public void onClick(DialogInterface dialog, int which) {
        
        finishSelf();
    }
        
    private void buildDialog(Context context,int error) {
        //building the layout
        mView = getLayoutInflater().inflate(R.layout.rwmac_inusb, null);
        setView(mView);
        errorMsg = mView.findViewById(R.id.rwmac_inusb_data);
        errorMsg.setFocusable(false);
        errorMsg.setFocusableInTouchMode(false);
       
        // Codes 0 and 1 use the address title, while 2, 3 and 4 blank the title. RwMacInUsb passes
        // 3 when the current address is above the maximum and 4 when it is below the minimum. Any
        // other code matches no case and leaves title and text unset.
        switch(error){            
            case 0://usb mac data is not found, or can't be written.
                setTitle(this.context.getString(R.string.rwmac_inusbmsg_title));
                errorMsg.setText(this.context.getString(R.string.rwmac_inusb_notfound));
                break;
            case 1://usb mac data is error.
                setTitle(this.context.getString(R.string.rwmac_inusbmsg_title));
                errorMsg.setText(this.context.getString(R.string.rwmac_inusb_errordata));
                break;
            case 2:// usb storage is not in the system.
                setTitle(" ");
                errorMsg.setText(this.context.getString(R.string.check_usb_insystem));
                break;
            case 3:
                setTitle(" ");
                errorMsg.setText(this.context.getString(R.string.rwmac_inusb_macmaxout));
                break;
            case 4:
                setTitle(" ");
                errorMsg.setText(this.context.getString(R.string.rwmac_inusb_macminout));
                break;
        }

        setInverseBackgroundForced(true);
        //set the button and click listener  
        setButton (BUTTON_POSITIVE, context.getText(R.string.privacy_dialog_button_action), this);
        //show it
        show();
        //get the quit button and set focused.
        Button quitButton = getButton(BUTTON_POSITIVE);
        // getButton only returns the button once the dialog has been created, which the show()
        // call above does; focus is then moved to it so key presses land on it.
        quitButton.setFocusable(true);
        quitButton.setFocusableInTouchMode(true);
        quitButton.requestFocus();
        quitButton.requestFocusFromTouch();

    }

    @Override
    public void onBackPressed() {
        // The parent call cancels the dialog; the broadcast still has to be sent, or the host
        // activity would keep running.
        super.onBackPressed();
        finishSelf();
    }
        
    private void finishSelf() {
        Intent intent = new Intent(MASTERERROR_DIALOG_QUIT);
        intent.putExtra("error_diaquit", true);
        context.sendBroadcast(intent);
        cancel();
    }       
}
