/*
 * Removes a package through PackageManager.deletePackage and blocks, checking every 500 ms, until
 * the delete observer calls back. The return code is only logged, so the caller cannot tell
 * success from failure.
 */
package com.evtara.apps.downloadandinstall;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.util.Log;

public class UnInstaller {

	private String TAG = "UnInstaller";
	/**
	 * Set on the observer's callback thread and read by the polling loop.
	 */
	private volatile boolean finish;
	private Context context;
	private String packageName;
	
	public UnInstaller(String packageName, Context context){
		this.packageName = packageName;
		this.context = context;
	}
	
	public void unInstall(){
		PackageManager pm = context.getPackageManager();
		Log.v(TAG, " ready to install " + packageName);
		pm.deletePackage(packageName, new IPackageDeleteObserver.Stub() {

			@Override
			public void packageDeleted(String packageName, int returnCode) {
				finish = true;
				Log.v(TAG, packageName + " " + returnCode);
			}
		}, 0);
		
		
		while(!finish){
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
