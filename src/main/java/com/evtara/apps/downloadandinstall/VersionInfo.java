/*
 * Holds one app entry from the version config plus its runtime install state. The config fields
 * are filled in through setters. state, downloadSize and the icon are changed by the download and
 * install code and read by whatever displays the list. A state of 0 means idle; the constants mark
 * an entry as queued, downloading or installing.
 */
package com.evtara.apps.downloadandinstall;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

public class VersionInfo {
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_INSTALLING = 2;
	/**
	 * Marks an entry waiting in the install queue but not yet started.
	 */
	public static final int STATE_PADDING = 3;
	
	// fields might set by user
	private String apkName = null;
	private String packageName = null;
	private int apkVersion = 0;
	private String downloadUrl;
	private String fileMd5;
	private String releaseNotes;
	/**
	 * Expected download size, given to DownloadApk and logged next to downloadSize as progress.
	 */
	private long fileSize;
	private Drawable filePic;
	private String fileIconUrl;
	private View view;
	/**
	 * Written by the queue thread and read by the progress thread and the UI; 0 means idle.
	 */
	private int state;
	private long downloadSize;
	private String cate;
	
	public VersionInfo(){
		releaseNotes = null;
		downloadUrl = null;
		fileMd5 = null;
		fileSize = 0;
		filePic = null;
		fileIconUrl = null;
	}

	public void setApkVersion(int number) {
		apkVersion = number;
	}

	public void setApkName(String name) {
		apkName = name;
	}
	
	public void setPackageName(String name){
		packageName = name;
	}

	public void setUrl(String url) {
		downloadUrl = url;
	}

	public void setMd5(String md5) {
		fileMd5 = md5;
	}

	public void setFileSize(long leng) {
		fileSize = leng;
	}

	public void setReleaseNotes(String note) {
		releaseNotes = note;
	}

	/**
	 * Always wraps the bitmap, so a failed icon download still leaves a non-null drawable.
	 */
	public void setIcon(Bitmap pic) {
		filePic =  new BitmapDrawable(pic);
	}
	
	public void setIcon(Drawable pic){
		filePic = pic;
	}

	public void setIconUrl(String iconUrl) {
		fileIconUrl = iconUrl;
	}
	
	public void setView(View view){
		this.view = view;
	}
	
	public void setState(int state){
		this.state = state;
	}
	
	public void setDownloadSize(long size){
		downloadSize = size;
	}
	
	public void setCate(String cate){
		this.cate = cate;
	}

	public String getUrl() {
		return downloadUrl;
	}

	public String getMd5() {
		return fileMd5;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getReleaseNotes() {
		return releaseNotes;
	}
	
	public int getApkVersion(){
		return apkVersion;
	}
	
	public String getApkName(){
		return apkName;
	}
	
	public String getPackageName(){
		return packageName;
	}
	
	public Drawable getIcon(){
		return filePic;
	}
	
	public String getFileIconUrl(){
		return fileIconUrl;
	}
	
	public View getView(){
		return view;
	}
	
	public int getState(){
		return state;
	}
	
	public long getDownloadSize(){
		return downloadSize;
	}
	
	public String getCate(){
		return cate;
	}
}
