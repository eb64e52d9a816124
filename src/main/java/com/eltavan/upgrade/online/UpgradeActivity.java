/*
 * Drives the online upgrade flow through broadcasts. onCreate shows the first UpgradeDialog chosen
 * by the "dialogType" extra and registers four receivers. Dialog buttons broadcast download or
 * quit. The download path clears the cache directory, probes the package size over HTTP and then
 * fails, asks for USB storage, or starts HttpDownloadFile into the cache. The download result
 * either starts VerifyUpgrade on the file that was written or shows the failure dialog. onStop
 * tells CheckUpgradeService to quit, and onDestroy unregisters the receivers that onCreate
 * registered.
 */
package com.eltavan.upgrade.online;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 升级Activity
 */
public class UpgradeActivity extends Activity {

	private quitReceiver mQuitReceiver = null;
	private downloadReceiver mDownloadReceiver = null;
	private dlResultReceiver mDlResultReceiver = null;
	private usbNotOkReceiver mUsbNotOk = null;
	
	
	// 缓存分区最多能缓存的数据大小。
	private long cacheSize = 80*1024*1024;
	

	
	
	
	/**
	 * Fires on the dialogs' quit action; finish() leads on to onStop, which sends the service quit
	 * broadcast.
	 */
	public class quitReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent data) {
			//bronadcase : 程序接收到退出广播
			finish();
		}
	}
	
	public class downloadReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent data) {
			// The extra defaults to false, so a download broadcast without it is ignored.
			boolean ok = data.getBooleanExtra("upgrade_download", false);
			
			if(ok){
				// boradcase ：需要下载升级文件到cache/分区
				
				downloadFile();
			}
		}
	}
	
	public class dlResultReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent data) {
			// A result broadcast without the extra counts as a failure.
			boolean ok = data.getBooleanExtra("download_result", false);
			
			if(ok){
				//bronadcase :  下载完成，需要验证升级文件
			
				verifyDialog();
			}else{
				//bronadcase :  下载失败
			
				downloadFailDialog();
			}
		}
		
	}
	
	/**
	 * Sent by UpgradeDialog when the USB directory is missing; a fresh type-3 dialog lets the user
	 * retry after attaching storage.
	 */
	public class  usbNotOkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
				// 文件太大，需要usb存储的对话框
				new UpgradeDialog(context,3);
		}
		
	}
	
	/**
	 * 验证升级文件
	 */
	private void verifyDialog(){
		// Probes the size again with a second request, so the path it picks follows the same rule
		// downloadFile used: over 80 MiB means USB and otherwise the cache.
		int download_to = isCacheSizeOk();
		
		String pkg_path = null;
		
		switch(download_to){
		
		 case -1:  /// 获取升级文件Url失败
			 downloadFailDialog();
			 return;
			 
		 case 0: /// 下载到usb
			 
			 pkg_path = CheckUpgradeService.getUsbDstFile();	 
			 break;
			 
		 case 1:  /// 下载到cache
			 
			 pkg_path = CheckUpgradeService.getUpgradeDstFile();		 
			 break;
		}
		Log.i("verify file", "file path = " + pkg_path);
		// VerifyUpgrade shows its own dialogs and reports the outcome through UpgradeDialog's quit
		// broadcast.
		new VerifyUpgrade(UpgradeActivity.this,pkg_path);
	}
	
	/**
	 * 下载失败，提示失败，并退出
	 */
	private void downloadFailDialog(){
		new UpgradeDialog(UpgradeActivity.this,2);
	}
	
	/**
	 * 下载升级文件
	 */
	private void downloadFile(){		
		// Deletes only the direct entries of the cache download directory, so stale packages don't
		// linger beside the new one.
		cleanCacheDir();
		
		String src = CheckUpgradeService.getUpgradeSrcFile();
		
		String dst = null;
		
		int download_to = isCacheSizeOk();		

		switch(download_to){
		
		 case -1:   
			 
			// The failure broadcast goes to this activity's own dlResultReceiver, which turns it
			// into the failure dialog.
			Intent intent = new Intent(HttpDownloadFile.HTTP_DOWNLOAD_RESULT);
			intent.putExtra("download_result", false);	
			sendBroadcast(intent);
			
			break;
			 
		 case 0:  //文件大于 cacheSize ，使用usb存储。
			 
			// A type-3 dialog starts the download to USB itself when confirmed.
			new UpgradeDialog(UpgradeActivity.this,3);			 
			 
			 break;
			 
		 case 1:  
			 
			 dst = CheckUpgradeService.getUpgradeDstFile();
			 // The result is awaited on HTTP_DOWNLOAD_RESULT by dlResultReceiver.
			 new HttpDownloadFile(UpgradeActivity.this, src, dst);
			 
			 break;
		}	
	}
	
	
	/**
	 * 清除Cache分区对应的下载目录
	 */
	private void cleanCacheDir(){
		String dstPath = CheckUpgradeService.getLocalCacheDir();
		File dir = new File(dstPath);
		if(dir.exists() && dir.isDirectory()){
			File[] files = dir.listFiles();
			if(files != null){
				for(int i=0;i <files.length;i++){
					files[i].delete();
				}
			}
		}
	}
	
	
	///判断 cache 分区够不够大
	/**
	 * 根据升级文件需要，判断升级文件需要缓存的位置
	 */
    private int isCacheSizeOk(){
    	
    	// Returns -1 for a non-2xx status, an IOException, or an unknown or zero length; 0 when
    	// larger than cacheSize; otherwise 1. For example, 104857600 bytes is more than 83886080,
    	// so the result is 0.
    	int fileSize = -1;
    	
    	try{
    		URL url = new URL(CheckUpgradeService.getUpgradeSrcFile());
			HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
			
			httpConnection.connect();
			
			// Integer division accepts any 2xx code, e.g. 206 / 100 == 2.
			if (httpConnection.getResponseCode() / 100 != 2) 
				return fileSize;
			
			fileSize = httpConnection.getContentLength();
			
			httpConnection.disconnect();
    	}catch(IOException e ){
    		e.printStackTrace();
    	}
    	
    	if(fileSize < 1)
    		return -1;
    	
    	if(fileSize > cacheSize)
    		return 0; //  usb 存储
    	else 
    		return 1;
    }
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// "upgradeornot" gives a two-button type-1 dialog and "upgrademust" a one-button type-4
		// dialog; any other value shows nothing, but the receivers are still registered.
		int dialogType = -1;
		String str = null;
		
		Bundle bl = getIntent().getExtras();
		if(bl != null){	
			
			str = bl.getString("dialogType");
		}
		
		if(str != null){
			//为了更新,弹出对话框//
			if(str.equals("upgradeornot")){
				dialogType = 1;				
				new UpgradeDialog(this,dialogType);
			}else if(str.equals("upgrademust")){
				dialogType = 4;
				// 必须升级，不需要用户确定升级内容
				new UpgradeDialog(this,dialogType);
			}
		}

		//构建广播过滤器，并初始化接收器
		mQuitReceiver = new quitReceiver();
		// Registering after the dialog is shown is enough, because dialogs broadcast only when a
		// button is clicked.
		IntentFilter quitFilter = new IntentFilter();
		quitFilter.addAction(UpgradeDialog.UPGRADE_DIALOG_QUIT);
		this.registerReceiver(mQuitReceiver, quitFilter);
		
		mDownloadReceiver = new downloadReceiver();
		IntentFilter downloadFilter = new IntentFilter();
		downloadFilter.addAction(UpgradeDialog.UPGRADE_DIALOG_DOWNLOAD);
		this.registerReceiver(mDownloadReceiver, downloadFilter);

		mDlResultReceiver = new dlResultReceiver();
		IntentFilter dlResultFilter = new IntentFilter();
		dlResultFilter.addAction(HttpDownloadFile.HTTP_DOWNLOAD_RESULT);
		this.registerReceiver(mDlResultReceiver, dlResultFilter);
		
		mUsbNotOk = new usbNotOkReceiver();
		IntentFilter usbNotOkFilter = new IntentFilter();
		usbNotOkFilter.addAction(UpgradeDialog.UPGRADE_DIALOG_USBNOTOK);
		this.registerReceiver(mUsbNotOk, usbNotOkFilter);
	}
		
	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onStop() {
		Log.i("upgradeActivity", "onstop call");
		
		// Runs on every stop, including after finish() from a quit broadcast.
		CheckUpgradeService.setServiceStatus(true);
		//发送退出命令给检查、下载升级文件服务
		Intent intent = new Intent(CheckUpgradeService.SERVICE_QUIT);
		sendBroadcast(intent);
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		//注销广播过滤器 
		unregisterReceiver(mUsbNotOk);
		// Each receiver unregistered here was registered once in onCreate, which keeps the pairs
		// matched.
		unregisterReceiver(mDlResultReceiver);
		unregisterReceiver(mDownloadReceiver);
		unregisterReceiver(mQuitReceiver);
		super.onDestroy();
	}
	
}
