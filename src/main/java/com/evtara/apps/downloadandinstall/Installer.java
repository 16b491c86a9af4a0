package com.evtara.apps.downloadandinstall;

import android.content.Context;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class Installer {

	private String TAG = "Installer";
	public static final int INSTALL_SUCCESS = 1;
	public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = 2;
	public static final int INSTALL_FAILED_OTHERS = 3;
	private boolean finish;
	private Context context;
	private String file;
	private int res;
	private String packageName;
	
	public Installer(String packageName, String file, Context context){
		this.packageName = packageName;
		this.file = file;
		this.context = context;
	}
	
	public int install(){
		PackageManager pm = context.getPackageManager();
		Uri uri = Uri.fromFile(new File(file));
		Log.v(TAG, " ready to install " + file);
		pm.installPackage(uri, new IPackageInstallObserver.Stub() {
			
			@Override
			public void packageInstalled(String packageName, int returnCode) {
				finish = true;
				Log.v(TAG, packageName + " " + returnCode);
				if(returnCode == 1) res =  INSTALL_SUCCESS;
				else if(returnCode == -4) res = INSTALL_FAILED_INSUFFICIENT_STORAGE;
				else res = INSTALL_FAILED_OTHERS;
			}
		}, PackageManager.INSTALL_REPLACE_EXISTING, packageName);
		
		while(!finish){
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
}
