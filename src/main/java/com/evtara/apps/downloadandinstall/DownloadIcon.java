/*
 * Fetches an image over HTTP and decodes it into a Bitmap. doDownload blocks while it connects and
 * reads, and getPic returns the result afterwards. getPic stays null if the request fails, or if
 * the data cannot be decoded, since BitmapFactory returns null then.
 */
package com.evtara.apps.downloadandinstall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadIcon {

	private String TAG = "Download";
	public static int STATUS_SUCCESSFUL = 1;
	public static int STATUS_FAILED_NET = 2;
	public static int STATUS_DOWNLOADING = 3;
	public static int STATUS_NOENOUGHSPACE = 4;
	public static int STATUS_FAILED_FILE = 5;

	private DataInputStream dis;

	private String url;
	private int state;

	private HttpURLConnection con;
	private FileOutputStream fos;
	private Bitmap pic;
	
	public DownloadIcon(String url) {
		this.url = url;
	}

	public void doDownload() {
		if( connect() )
			read();
	}
	
	public Bitmap getPic() {
		return pic;
	}

	private boolean connect() {
		try {
			URL urls = new URL(url);
			con = (HttpURLConnection) urls.openConnection();
			con.setDoInput(true);
			con.setConnectTimeout(10000);
			con.connect();
			
			Log.v(TAG, "ResponseCode: " + con.getResponseCode());
			// Only 200 OK is accepted; any other code, including redirects that are not followed,
			// counts as a network failure.
			if (con.getResponseCode() != 200) {
				state = STATUS_FAILED_NET;
				close();
				return false;
			}

			dis = new DataInputStream(con.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			state = STATUS_FAILED_NET;
			close();
			return false;
		}
		return true;
	}

	private void read() {
		try {
			// Decodes straight from the response stream without saving a file. An undecodable body
			// gives a null bitmap while state is still set to STATUS_SUCCESSFUL.
			pic = BitmapFactory.decodeStream(dis);
			close();
			state = STATUS_SUCCESSFUL;
		} catch (Exception e) {
			e.printStackTrace();
			state = STATUS_FAILED_NET;
			close();
		}
	}

	/**
	 * Each close sits in its own try, so one that throws does not stop the others.
	 */
	private void close() {
		try {
			con.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
