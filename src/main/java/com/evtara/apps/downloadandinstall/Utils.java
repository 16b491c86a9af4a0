/*
 * Small helpers over the platform services: the Wi-Fi MAC as a number, lookup of an installed
 * package, and that package's launcher icon.
 */
package com.evtara.apps.downloadandinstall;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;

public class Utils {

	// the Wi-Fi MAC address, its six bytes read as one 48-bit number
	public static long getMacAddressLong(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String mac = wifiManager.getConnectionInfo().getMacAddress();
		// Removing the colons leaves twelve hex digits, which fit in 48 bits, so the result is
		// never negative; "00:1a:2b:3c:4d:5e" gives 0x001a2b3c4d5e.
		return Long.parseLong(mac.replace(":", ""), 16);
	}

	// the installed package, or null when it is not installed
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			// Flags 0 asks only for the basic fields, such as versionCode, which the app compares
			// with the config.
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static Drawable getLauncherIcon(Context context, PackageInfo pi) {
		// pi must carry applicationInfo, since the icon is looked up through it.
		return context.getPackageManager().getApplicationIcon(pi.applicationInfo);
	}
}
