/*
 * Downloads one file over HTTP into a temp directory, resuming from any partial file left there.
 * The file is named by the MD5 hex of its URL, so each URL has one fixed temp path. download()
 * blocks and runs needDownload, ready, enoughSpace, connect and read in order. Each step records
 * its result in state and closes the connection and streams on failure. Progress can be read
 * through getDownloadedLeng and getTotaldownloadLeng.
 */
package com.evtara.apps.downloadandinstall;

import android.os.StatFs;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadApk {

	private String TAG = "DownloadApk";
	/**
	 * Status codes returned by download() and getState().
	 */
	public static int STATUS_SUCCESSFUL = 1;
	public static int STATUS_FAILED_NET = 2;
	public static int STATUS_DOWNLOADING = 3;
	public static int STATUS_NOENOUGHSPACE = 4;
	public static int STATUS_FAILED_FILE = 5;

	private DataInputStream dis;

	private String url;
	private String md5Url;
	private long fileSize;
	private long downloadedLeng;
	private long totaldownloadLeng;
	private int state;
	private File file;
	private long realFileSize;

	private HttpURLConnection con;
	private FileOutputStream fos;
	private String TEMPDIR;

	/**
	 * realSize is the expected size of the complete file. It decides both whether a download is
	 * finished and how much free space is needed.
	 */
	public DownloadApk(String url, long realSize, String tempSaveDir) {
		this.url = url;
		realFileSize = realSize;
		TEMPDIR = tempSaveDir;
		md5Url = getMD5(url);
		new File(TEMPDIR).mkdirs();
	}

	public long getRealFileSize() {
		return realFileSize;
	}

	public long getSavedFileSize() {
		File file = new File(TEMPDIR, md5Url);
		if (file.exists())
			return file.length();
		else
			return 0;
	}

	public int download() {
		// A saved file is complete only when its length equals realFileSize exactly.
		if (!needDownload()) {
			Log.v(TAG, "file exists need'nt download");
			state = STATUS_SUCCESSFUL;
			return state;
		}
		// The && short-circuits, so a failing step stops the rest, and the state it set is
		// returned.
		if (ready() && enoughSpace() && connect()) {
			state = STATUS_DOWNLOADING;
			read();
		}
		return state;
	}

	public long getTotaldownloadLeng() {
		return totaldownloadLeng;
	}

	public long getDownloadedLeng() {
		return downloadedLeng;
	}

	public int getState() {
		return state;
	}
	
	public String getTempFilePath() {
		return TEMPDIR +  md5Url;
	}
	
	public void removeTempFile() {
		File file = new File(TEMPDIR,md5Url);
		if(file.exists())
			file.delete();
	}

	private boolean needDownload() {
		File file = new File(TEMPDIR, md5Url);
		if (file.exists() && file.length() == realFileSize)
			return false;
		return true;
	}

	private boolean ready() {
		try {
			file = new File(TEMPDIR, md5Url);
			// When no partial file exists for this URL, the whole temp directory is emptied, so
			// leftovers from other URLs do not pile up.
			if (!file.exists()) {
				deleteAllTempDirFolder();
			}
			// fileSize is the resume offset: the bytes already on disk, or 0.
			fileSize = 0;
			if (file.exists())
				fileSize = file.length();
			downloadedLeng = 0;

			// Opened in append mode so new bytes follow the partial data already saved.
			fos = new FileOutputStream(file, true);
		} catch (Exception e) {
			e.printStackTrace();
			state = STATUS_FAILED_FILE;
			close();
			return false;
		}
		return true;
	}

	private boolean enoughSpace() {
		StatFs sdcardStat = new StatFs("/sdcard/");
		long blockSize = sdcardStat.getBlockSize();
		int avaliableBlocks = sdcardStat.getAvailableBlocks();
		// For example, 4096-byte blocks × 1000 free blocks = 4,096,000 bytes. Only the bytes still
		// missing (realFileSize minus the saved length) must fit.
		long avaliableSize = blockSize * avaliableBlocks;
		long fileSize = 0;

		if (file.exists())
			fileSize = file.length();
		
		if (avaliableSize < (realFileSize - fileSize)) {
			state = STATUS_NOENOUGHSPACE;
			close();
			return false;
		}
		return true;
	}

	private boolean connect() {
		try {
			URL urls = new URL(url);
			con = (HttpURLConnection) urls.openConnection();
			con.setDoInput(true);
			con.setConnectTimeout(10000);
			// Asks for the rest of the file from the resume offset, for example "bytes=1048576-".
			// Only a 206 Partial Content reply is accepted, so a server that returns the full body
			// with 200 counts as a network failure.
			con.setRequestProperty("RANGE", "bytes=" + fileSize + "-");
			con.connect();

			Log.v(TAG, "ResponseCode: " + con.getResponseCode());
			if (con.getResponseCode() != 206) {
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
			int readLeng = 0;
			byte[] datas = new byte[1024];
			
			// For a ranged reply this is the number of remaining bytes, or -1 if the server gives
			// no length.
			totaldownloadLeng = con.getContentLength();
			
			while( (readLeng = dis.read(datas)) != -1 ) {
				try {
					fos.write(datas, 0, readLeng);
					
					// Counts only bytes written in this session, not the partial data saved
					// earlier.
					downloadedLeng += readLeng;
				}catch (Exception e) {
					e.printStackTrace();
					// A write failure is a file error only if space is still enough. Otherwise
					// enoughSpace has already set STATUS_NOENOUGHSPACE.
					if (enoughSpace())
						state = STATUS_FAILED_FILE;
					close();
					return;
				}
			}
			
			// Forces the data onto storage before success is reported.
			fos.getFD().sync();
			Log.v("=---------------------------------=", "finish ota download");
			close();
			state = STATUS_SUCCESSFUL;
		} catch (Exception e) {
			e.printStackTrace();
			state = STATUS_FAILED_NET;
			close();
		}
	}

	/**
	 * Deletes everything inside the temp directory recursively but keeps the directory itself.
	 */
	public void deleteAllTempDirFolder() {
		File dir = new File(TEMPDIR);
		if (!dir.exists())
			return;
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			deleteAllFiles(files[i]);
		}
	}

	private static void deleteAllFiles(File f) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				deleteAllFiles(files[i]);
			}
		}
		f.delete();
	}
	
	/**
	 * Returns lowercase or uppercase hex as Md5.toHexString produces it, or null if the MD5
	 * algorithm is unavailable.
	 */
	private String getMD5(String str) {
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(str.getBytes());
			return Md5.toHexString(messageDigest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each resource is closed in its own try, so a null or failing one does not stop the others
	 * from closing.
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
