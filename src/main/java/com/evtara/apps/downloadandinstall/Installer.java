/*
 * Installs an APK file through a PackageInstaller session and blocks the caller until the result
 * broadcast arrives. install() registers a receiver for a private action, streams the file into
 * the session and commits it with a PendingIntent aimed at this app, then checks finish every 500
 * ms. The receiver maps the platform status onto the three INSTALL_ codes. The receiver runs on
 * the main thread, so install() must be called from another thread or it waits forever.
 */
package com.evtara.apps.downloadandinstall;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Installer {

	private String TAG = "Installer";
	public static final int INSTALL_SUCCESS = 1;
	public static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = 2;
	public static final int INSTALL_FAILED_OTHERS = 3;
	private static final String ACTION_INSTALL_STATUS = "com.evtara.apps.downloadandinstall.INSTALL_STATUS";
	/**
	 * Written by the receiver on the main thread and read by the polling loop; volatile so the
	 * loop sees the change.
	 */
	private volatile boolean finish;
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
		finish = false;
		PackageInstaller pi = context.getPackageManager().getPackageInstaller();
		Log.v(TAG, " ready to install " + file);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context c, Intent intent) {
				int returnCode = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
				Log.v(TAG, packageName + " " + returnCode);
				if(returnCode == PackageInstaller.STATUS_SUCCESS) res =  INSTALL_SUCCESS;
				else if(returnCode == PackageInstaller.STATUS_FAILURE_STORAGE) res = INSTALL_FAILED_INSUFFICIENT_STORAGE;
				else res = INSTALL_FAILED_OTHERS;
				finish = true;
			}
		};
		// Registered before commit so a result that arrives quickly is not lost.
		context.registerReceiver(receiver, new IntentFilter(ACTION_INSTALL_STATUS), Context.RECEIVER_NOT_EXPORTED);
		try {
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			params.setAppPackageName(packageName);
			PackageInstaller.Session session = pi.openSession(pi.createSession(params));
			// Writes the whole file under the package name as the entry name; -1 means the length
			// is not declared.
			OutputStream out = session.openWrite(packageName, 0, -1);
			InputStream in = new FileInputStream(file);
			byte[] data = new byte[1024];
			int leng = 0;
			while ((leng = in.read(data)) != -1) {
				out.write(data, 0, leng);
			}
			in.close();
			session.fsync(out);
			out.close();
			Intent intent = new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName());
			// FLAG_MUTABLE lets the installer add EXTRA_STATUS to the broadcast, and the receiver
			// reads that extra.
			session.commit(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE).getIntentSender());
			session.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while writing the session ends the wait at once with
			// INSTALL_FAILED_OTHERS.
			res = INSTALL_FAILED_OTHERS;
			finish = true;
		}
		
		while(!finish){
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		context.unregisterReceiver(receiver);
		return res;
	}
	
}
