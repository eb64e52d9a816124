/*
 * Downloads one URL into a local file on a background thread and shows a spinner dialog with the
 * percentage while it runs. Creating the object starts everything: it builds the dialog, registers
 * a receiver for DOWNLOAD_PERCENT broadcasts and starts the thread. The thread writes the response
 * body in chunks and broadcasts after each chunk, and the receiver rewrites the dialog text using
 * getProgress. finishSelf closes the dialog, broadcasts HTTP_DOWNLOAD_RESULT with a boolean result
 * and unregisters the receiver. It runs when the download completes, fails or is cancelled.
 * Upgrade type 2 hides the cancel button and raises the dialog's window type.
 */
package com.eltavan.upgrade.online;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;

import com.eltavan.upgrade.R;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class HttpDownloadFile {
	
	private Context context = null;
	private URL url;
	private int status;
	/**
	 * No more than this many bytes are requested from the stream per read.
	 */
	private static final int MAX_BUFFER_SIZE = 1024;
	private String Dst_file = null;
	
	/**
	 * Stays -1 until the response gives a content length.
	 */
	private long size;
	private long downloaded;
	private Thread download_thread = null;
	/**
	 * Set by finishSelf when the user cancels, and checked by the thread after each chunk.
	 */
	private boolean download_cancel = false;
	private ProgressDialog waitDialog = null;
	
	public static final String DOWNLOAD_PERCENT = "HttpDownloadFile.Action_Percent";
	public static final String HTTP_DOWNLOAD_RESULT = "HttpDownloadFile.Action_DownLoadRsl";
	public static final String[] STATUSES = { "Downloading", "Error", "Complete" };
	public static final int DOWNLOADING = 0;
	public static final int ERROR = 1;
	public static final int COMPLETE = 2;
	private dlPercentReceiver mDlPercentReceiver;
	
	public HttpDownloadFile(Context ctx, String Src, String Dst) {
		context = ctx;
		Dst_file = Dst;
		Log.i("httpdownload", "src:" + Src + "\ndest:" + Dst_file);
		try {
			// When the source is malformed, url stays null. openConnection then throws in the
			// thread, and the catch turns that into error().
			url = new URL(Src);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
                size = -1;
                downloaded = 0;
                status = DOWNLOADING;

                waitDialog = new ProgressDialog(context)
                {
                        public void onAttachedToWindow() 
                        { 
				// For forced upgrades the dialog window is given the keyguard dialog type before
				// it is attached.
				if(CheckUpgradeService.getupgradeType() == 2)
                        	 	getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
                    	            super.onAttachedToWindow(); 
                        }
                };
                showWaitDialog();
		
		mDlPercentReceiver = new dlPercentReceiver();
		IntentFilter percentFilter = new IntentFilter();
		percentFilter.addAction(DOWNLOAD_PERCENT);
		 // The receiver is registered before the thread starts, so no percent broadcast is sent
		 // before it exists.
		 context.registerReceiver(mDlPercentReceiver, percentFilter);
		download();	
	}
	
	public class dlPercentReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
	   	 	waitDialog.setMessage(context.getString(R.string.privacy_wait_dialog_download_msg) + getProgress() + "% ...");
		}
	}
	private void showWaitDialog(){
	     waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.setTitle(" ");
        waitDialog.setMessage(context.getResources().getString(R.string.privacy_wait_dialog_download_msg)+"0% ...");
	waitDialog.setIcon(null);
        // For type 2 there is no cancel button, and together with setCancelable(false) below the
        // user cannot stop a forced download.
        if(CheckUpgradeService.getupgradeType() != 2)
             waitDialog.setButton(DialogInterface.BUTTON1,context.getResources().getString(R.string.privacy_dialog_cancel),this.waitClickListener);
        
	waitDialog.setIndeterminate(false);
        waitDialog.show();
	waitDialog.setCancelable(false);
	if(CheckUpgradeService.getupgradeType() != 2){
	        Button button = waitDialog.getButton(DialogInterface.BUTTON1);
	        button.setFocusable(true);
	        button.setFocusableInTouchMode(true);
	        button.requestFocus();
	        button.requestFocusFromTouch();
	}
	}
	
	private class downloadThread extends Thread{
		public void run() {
			RandomAccessFile file = null;
			InputStream stream = null;
			HttpURLConnection http_client = null;
	
			try {
				http_client = (HttpURLConnection) url.openConnection();
				http_client.connect();
				// Any status outside 2xx fails, for example 404 / 100 = 4.
				if (http_client.getResponseCode() / 100 != 2) {
					error();
					return;
				}
	
				int contentLength = http_client.getContentLength();
				// An unknown length, reported as -1, or an empty body fails, because progress and
				// chunk sizes both depend on size.
				if (contentLength < 1) {
					error();
					return;
				}
				if (size == -1)
					size = contentLength;
	
				file = new RandomAccessFile(Dst_file, "rw");
				// downloaded is 0 here, so the file is truncated to empty before writing.
				file.seek(downloaded); // seek to set access pos.
				file.setLength(downloaded); // drop what an older file held past it
	
				stream = http_client.getInputStream();
				while (status == DOWNLOADING) {
					byte buffer[]; 
					int count;
					
					// Never asks for more than the remaining bytes. For size 2500 the reads are
					// 1024, 1024, 452 and then a zero-length buffer, whose read returns 0 and ends
					// the loop.
					if (size - downloaded > MAX_BUFFER_SIZE) {
						buffer = new byte[MAX_BUFFER_SIZE];
					} else {
						buffer = new byte[(int) (size - downloaded)];
					}
					count = stream.read(buffer);
					if (count <= 0)
						break;
					file.write(buffer, 0, count);
					downloaded += count;
			
					// send broadcast to display the percent of download.
					Intent intent = new Intent(DOWNLOAD_PERCENT);
					context.sendBroadcast(intent);
					// cancelled: leave without marking the download complete
					if(download_cancel == true)
						return;
				}
	
				// A status already set to ERROR is left unchanged.
				if (status == DOWNLOADING) {
					status = COMPLETE;
				}
			} catch (Exception e) {
				error();
			} finally {
				if (http_client != null)
					http_client.disconnect(); 
	
				try {
					if (file != null)
						file.close();
				} catch (Exception e) {
				}
				try {
					if (stream != null)
						stream.close();
				} catch (Exception e) {
				}
				// Only a complete download reports success here. Error paths have already called
				// finishSelf through error(), and a cancel has already called it from the button.
				if (status == COMPLETE) {
					finishSelf(true,false);
				}
			}
		}
	}
	
	public int getProgress() {
		// For example, 512000 of 1024000 bytes gives 50. The result is capped at 100.
		int pro = (int) (downloaded * 100 / size);
		if(pro > 100)
			pro = 100;
		return  pro;
	}
	
	public int getStatus() {
		return status;
	}
	
	private void error() {
		// Because status is ERROR, the finally block does not report the download a second time.
		status = ERROR;
		finishSelf(false,false);
	}
	
	private void download() { 
		download_thread = new downloadThread();
		download_thread.start();
	}
	
	DialogInterface.OnClickListener waitClickListener = new DialogInterface.OnClickListener()
	{
        	public void onClick(DialogInterface dialog, int which)
        	{
            		switch (which)
            		{
            		case DialogInterface.BUTTON1:  //BUTTON1 cancel button
                		finishSelf(false,true);
                		break;
            		case DialogInterface.BUTTON2:  //BUTTON2 cancel button
            			finishSelf(false,true);
                		break;
            		default:
                		break;
           		}
        	}  
     	};

	/**
	 * With cancel true, the flag makes the thread return after its current chunk without marking
	 * the download complete.
	 */
	private void finishSelf(boolean result, boolean cancel){
		if(cancel == true)
			download_cancel = true;
		
		waitDialog.setCancelable(true);
		waitDialog.cancel();
		
		Intent result_intent = new Intent(HTTP_DOWNLOAD_RESULT);
		result_intent.putExtra("download_result",result);
		context.sendBroadcast(result_intent);
		
		context.unregisterReceiver(mDlPercentReceiver);
	}
	
}
