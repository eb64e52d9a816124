/*
 * Checks a downloaded package's signature with RecoverySystem.verifyPackage on a worker thread
 * while a progress dialog is shown, then installs it or reports failure. The worker posts progress
 * as what=1 and errors as what=2 to a Handler bound to the looper of the thread that constructs
 * this object. When progress reaches 100, the handler joins the worker before reading verifyOK.
 * For upgrade type 2, verification goes straight to install with no cancel button. Otherwise a
 * two-button dialog asks first, and a failure shows a one-button dialog that quits via
 * UpgradeDialog's quit broadcast.
 */
package com.eltavan.upgrade.online;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RecoverySystem;
import android.view.WindowManager;
import android.widget.Button;

import com.eltavan.upgrade.R;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class VerifyUpgrade {
	
	
	private Context context = null;
	/**
	 * 提示用户等待验证升级文件是否合法的对话框
	 */
	private ProgressDialog waitDialog = null;
	/**
	 * 提示对话框：包括验证结果，和是否重启升级对话框
	 */
	private AlertDialog alertDia = null;
	/**
	 * 验证完成，是否需要重启升级标志
	 */
	private boolean doInstall = false;
	/**
	 * 升级文件
	 */
	private File pkgFile = null;
	
	/**
	 * Written by the worker; the handler reads it only after join(), which makes the write
	 * visible.
	 */
	private boolean verifyOK = false;
	/**
	 * 提示对话框是否有两个按钮
	 */
	private boolean alertTwoButton = false;
	
	private VerifyThread mThread = null;
	
	
	
	/**
	 * 对话框按钮事件监听器
	 */
	DialogInterface.OnClickListener waitClickListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
			case AlertDialog.BUTTON2:
				waitDialog.setCancelable(true);
				waitDialog.cancel();
				finishSelf();
				break;
			// The wait dialog's only button lands here; it interrupts the worker and quits, and
			// handleMessage drops later messages once the dialog is gone.
			case AlertDialog.BUTTON1:
				waitDialog.setCancelable(true);
				waitDialog.cancel();
				mThread.interrupt();
				finishSelf();
				break;
			}
		}
	};
	
	/**
	 * 对话框按钮事件监听器
	 */
	DialogInterface.OnClickListener AlertClickListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
			case AlertDialog.BUTTON2:
				alertDia.setCancelable(true);
				alertDia.cancel();
				finishSelf();
				break;
			case AlertDialog.BUTTON1:
				
				// True means the success dialog, where the action button installs; false means the
				// failure dialog, whose single button quits.
				if(alertTwoButton){
					alertDia.setCancelable(true);
					alertDia.cancel();
					if(doInstall){
						handleUpgrade();
					}
				}else{
					alertDia.setCancelable(true);
					alertDia.cancel();
					finishSelf();
				}
				break;
			}
		}
	};
	
	public VerifyUpgrade(Context context,String pkgFile){
		this.context = context;
		waitDialog = new ProgressDialog(this.context){
			@Override
			public void onAttachedToWindow(){
				//The alert dialog set type.
				if(CheckUpgradeService.getupgradeType() == 2){
					getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
				}
				
				super.onAttachedToWindow();
			}
		};
		// The wait dialog must be showing before the thread starts, because handleMessage discards
		// every message while it is hidden.
		showWaitDialog();

		File f = new File(pkgFile);
		verifyPackage(f);
	}
	
	
	private void showWaitDialog() { 
        
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		waitDialog.setTitle(" "); 
		waitDialog.setMessage(context.getResources().
	    getString(R.string.privacy_wait_dialog_online_msg) +"0" +"% ..."); 
        waitDialog.setIcon(null); 
        // Type 2 gets no cancel button, so a mandatory upgrade cannot be stopped during
        // verification.
        if(CheckUpgradeService.getupgradeType() == 2){
    		
        }else{
        	waitDialog.setButton(AlertDialog.BUTTON1, context.getResources()
        			.getString(R.string.privacy_dialog_cancel), 
        			waitClickListener);
        }
        
        waitDialog.setCancelable(false); 
		waitDialog.setIndeterminate(false); 
		waitDialog.show();  
		
		if(CheckUpgradeService.getupgradeType() == 2)
			return;
		
		Button ok = waitDialog.getButton(AlertDialog.BUTTON1);
		ok.setFocusable(true);
		ok.setFocusableInTouchMode(true);
		ok.requestFocus();
		ok.requestFocusFromTouch();
		
	} 
	
	// 显示 结果框
	private void showAlertDialog(String msg,boolean okbtn){ 
        
		// alertTwoButton must be set before this call, because it decides which buttons are added.
		AlertDialog.Builder ab = new AlertDialog.Builder(this.context);
		alertDia = ab.create();
		
		alertDia.setTitle(" ");
		alertDia.setMessage(msg);
		alertDia.setIcon(null); 
		        
	    if(alertTwoButton){
	    	alertDia.setButton(AlertDialog.BUTTON1, context.getResources().
					getString(R.string.privacy_dialog_action), 
					AlertClickListener);

	        alertDia.setButton(AlertDialog.BUTTON2, context.getResources().
					getString(R.string.privacy_dialog_cancel), 
					AlertClickListener);	    
			
	    }else
	    	alertDia.setButton(AlertDialog.BUTTON1, context.getResources().
					getString(R.string.privacy_dialog_cancel), 
					AlertClickListener);
        
        alertDia.setCancelable(false); 
        alertDia.setInverseBackgroundForced(true);
		alertDia.show();  
		
		Button ok = alertDia.getButton(AlertDialog.BUTTON1);
		ok.setFocusable(true);
		ok.setFocusableInTouchMode(true);
		ok.requestFocus();
		ok.requestFocusFromTouch();
	}
	
	/**
	 * Verifies the downloadpackage by checking the signature.
	 * 
	 * @param packageFile
	 */
	private void verifyPackage(File packageFile) {
		// Each call starts a fresh handler and worker thread.
		verifyOK = false;	
		// The handler's constructor stores the file in pkgFile, which handleUpgrade installs
		// later.
		VerifyHandler handler = new VerifyHandler(packageFile);
		mThread = new VerifyThread(handler,packageFile);
		mThread.start();
	}

	class VerifyThread extends Thread {
		Handler mHandler;
		File mPackageFile;

		VerifyThread(Handler handler, File packageFile) {
			mHandler = handler;
			mPackageFile = packageFile;
		}

		@Override
		public void run() {
			try {
				// A null third argument selects the platform's default certificate store; a bad
				// signature throws GeneralSecurityException.
				RecoverySystem.verifyPackage(mPackageFile, mListener
						, null);
			} catch (IOException e) {
				verifyOK = false;
				
				// A null exception message leads the handler to its generic failure text.
				Message m = mHandler.obtainMessage(2, e.getMessage());
				mHandler.sendMessage(m);
				return;
			} catch (GeneralSecurityException e) {
				verifyOK = false;
				
				Message m = mHandler.obtainMessage(2, e.getMessage());
				mHandler.sendMessage(m);
				return;
			}
			
			// Set only when verifyPackage returns without throwing.
			verifyOK = true;
		}

		RecoverySystem.ProgressListener mListener = new RecoverySystem.ProgressListener() {
			@Override
			public void onProgress(int progress) {
				// what=1 carries the percentage in arg1.
				Message m = mHandler.obtainMessage(1, progress, 0);
				mHandler.sendMessage(m);
			}
		};
	}
	
	class VerifyHandler extends Handler {
		VerifyHandler(File packageFile) {
			pkgFile = packageFile;
		}

		@Override
		public void handleMessage(Message message) {
			// Also drops the error message in the case where success was already handled and the
			// wait dialog closed.
			if (!waitDialog.isShowing())
				return; // cancelled, or already answered
			if (message.what == 1) {
				int progress = message.arg1;
				if (progress == 100) {		
					
					try {
						// Joining blocks the handler thread until the worker ends. If verifyOK is
						// still false after that, the wait dialog stays up and the queued what=2
						// message then shows the failure.
						mThread.join(); // the signature check may still run after 100%
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
					
					if(verifyOK){
						
						// Mandatory upgrades skip the confirmation dialog and install at once.
						if(CheckUpgradeService.getupgradeType() == 2){
							//mandatory upgrade
							waitDialog.setCancelable(true);
							waitDialog.cancel();

							
							//set flag
							doInstall = true;
						
							handleUpgrade();
						}else{
					
						waitDialog.setCancelable(true);
						waitDialog.cancel();
						
						// 显示 验证成功，询问是否需要立即升级									
						alertTwoButton = true;
						showAlertDialog(context.getString(R.string.privacy_upgradefile_online_start),true);		
						
						doInstall = true;
						}
					}
									
				} else {

					// For example, progress 42 shows the message text followed by "42% ...".
					waitDialog.setMessage(context.getString(R.string.privacy_wait_dialog_online_msg)
							+ progress + "% ...");
				}

			} else if (message.what == 2) {

				// The failure text is followed directly by the exception message.
				if(message.obj != null){
					
					waitDialog.setCancelable(true);
					waitDialog.cancel();
					
					// 显示 验证失败					
					alertTwoButton = false;
					showAlertDialog(context.getString(R.string.privacy_verify_failed_msg)+message.obj, false);			
				}else{

					waitDialog.setCancelable(true);
					waitDialog.cancel();
					
					// 显示 验证失败
					alertTwoButton = false;
					showAlertDialog(context.getString(R.string.privacy_verify_failed_noobj_msg), false);			
				}
			}
		}
	}
	
	public void handleUpgrade(){
		// Installs only after a successful verification has set doInstall;
		// RecoverySystem.installPackage reboots the device into recovery to apply the package.
		if (pkgFile != null && doInstall) {	
			try {
				RecoverySystem.installPackage(context, pkgFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void finishSelf() {
		// Only broadcasts the quit; callers cancel their own dialog before calling this.
		Intent mIntent = new Intent(UpgradeDialog.UPGRADE_DIALOG_QUIT);
		mIntent.putExtra("upgrade_diaquit", true);
		context.sendBroadcast(mIntent);
		
		return;
	}
}
