/*
 * An AlertDialog that builds and shows itself in its constructor, with a type that picks its text
 * and buttons. Types 1 and 4 ask UpgradeActivity to download, type 2 reports a failed download,
 * and type 3 sends a large package to USB storage. Clicks become broadcasts that UpgradeActivity's
 * receivers handle, except that a confirmed type 3 with a USB directory present starts
 * HttpDownloadFile directly.
 */
package com.eltavan.upgrade.online;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.eltavan.upgrade.R;

import java.io.File;

/**
 * 对话框类型: 1 是否升级, 2 下载失败, 3 文件太大需usb存储, 4 强制升级
 */
public class UpgradeDialog  extends  AlertDialog implements DialogInterface.OnClickListener{

	private View mView = null;
	private int dialog_type = 0;
	private Context context = null;
	

	/**
	 * These action strings must match the filters registered in UpgradeActivity.onCreate.
	 */
	public final static String UPGRADE_DIALOG_QUIT = "UpgradeDialog.Action_DialogQuit";
	public final static String UPGRADE_DIALOG_DOWNLOAD = "UpgradeDialog.Action_DownLoad";
	public final static String UPGRADE_DIALOG_USBNOTOK = "UpgradeDialog.Action_UsbNotOk";

	/**
	 * Showing happens here, so callers only create the dialog and keep no reference.
	 */
	protected UpgradeDialog(Context context,int type){
		super(context);	
		this.context = context;
		dialog_type = type;
		
		buildDialog(context);
	}
	
	@Override
	public void onAttachedToWindow(){
		//The alert dialog set type.
		if(CheckUpgradeService.getupgradeType() == 2){
			// For upgrade type 2 the window is raised to a keyguard dialog type; this must happen
			// before the super call attaches it.
			getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		
		super.onAttachedToWindow();
	}

	private void buildDialog(Context context) {
		mView = this.getLayoutInflater().inflate(R.layout.upgrade_query,null);
		setView(mView);

		// A type outside 1..4 still gets the layout and the action button but no title or message.
		if (dialog_type == 1) {
			
			setTitle(context.getString(R.string.check_upgrade_query));
			setMessage(context.getText(R.string.check_upgrade_text));
		
		} else if (dialog_type == 2) {
			
			setTitle(context.getString(R.string.check_upgrade_query));
			setMessage(context.getText(R.string.download_failed));
		
		}else if(dialog_type == 3){
			
			setTitle(" ");
			setMessage(context.getText(R.string.check_upgrade_file_toobig));
		
		}else if(dialog_type == 4){
			
			setTitle(" ");
			setMessage(context.getText(R.string.check_upgrade_file_mustupdate));
		}
		
		//setInverseBackgroundForced:A flag to indicate that this dialog 
		//has an inverse background.
		
		setInverseBackgroundForced(true);
	
		// Back cannot dismiss the dialog; each click path re-enables cancelling just before
		// cancel().
		setCancelable(false);
		setButton(AlertDialog.BUTTON1, context.getText(R.string.check_upgrade_action), this);


		// Types 2 and 4 keep only the action button, so the user cannot decline a mandatory
		// upgrade.
		if (dialog_type == 1 || dialog_type == 3)
			setButton(AlertDialog.BUTTON2, context.getText(R.string.check_upgrade_cancel), this);

		// getButton returns null until the dialog is shown, so the focus code must come after
		// show().
		show();
		//set default focus on ok button.
		Button ok = getButton(AlertDialog.BUTTON1);
		ok.setFocusable(true);
		ok.setFocusableInTouchMode(true);
		ok.requestFocus();
		ok.requestFocusFromTouch();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which){
		
		case AlertDialog.BUTTON1:			
			switch(dialog_type){			
			case 1:
				downloadPkg();
				break;
			
			case 2:
				finishSelf();
				break;
			
			case 3:
				// USB readiness means only that this fixed directory exists.
				if(isUsbDiskOk()){
					setCancelable(true);
					cancel();
					String src = CheckUpgradeService.getUpgradeSrcFile();
					String dst = CheckUpgradeService.getUsbDstFile();	
					// The download result still arrives at UpgradeActivity through
					// HTTP_DOWNLOAD_RESULT.
					new HttpDownloadFile(UpgradeDialog.this.context, src, dst);
				}else{
					Intent intent = new Intent(UpgradeDialog.UPGRADE_DIALOG_USBNOTOK);
					context.sendBroadcast(intent);
				}
				break;
			case 4:
				//mandatory upgrade
				downloadPkg();
				break;
			}
			break;
		
		case AlertDialog.BUTTON2:
			// The second button exists only for types 1 and 3, and here it ends the flow.
			finishSelf();
			break;
		}
		
	}

	private boolean isUsbDiskOk(){
		
		boolean ret = false;
		File f = new File("/mnt/sda/sda1");
		if(f.exists() && f.isDirectory())
			ret = true;
		return ret;
	}
	
	private void downloadPkg(){
			// downloadReceiver acts only when "upgrade_download" is true.
			Intent mIntent = new Intent(UPGRADE_DIALOG_DOWNLOAD);
			mIntent.putExtra("upgrade_download", true);
			context.sendBroadcast(mIntent);

			setCancelable(true);
			cancel();
	}
	
	private void finishSelf() {
		// quitReceiver finishes UpgradeActivity on this action.
		Intent mIntent = new Intent(UPGRADE_DIALOG_QUIT);
		mIntent.putExtra("upgrade_diaquit", true);
		context.sendBroadcast(mIntent);

		setCancelable(true);
		cancel();

		return;
	}
	
}
