/*
 * Builds a list of installable apps from a downloaded version config, then downloads, verifies and
 * installs the apps the user picks, one at a time. start() and startToGetApps() run a numbered
 * chain of steps: fetch the config (falling back to a cached copy), parse it into VersionInfo
 * entries, then fetch each icon. When only the cached copy can be opened, the local step instead
 * keeps just the entries already installed on the device. start(VersionInfo) feeds a Queue thread
 * that runs apkDownloadAndInstall for each app. The steps hand the config to each other through
 * inStream, mainError and secondError hold the last failure, and every change to item is posted to
 * the main looper.
 */
package com.evtara.apps.downloadandinstall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DownloadInstallManager {
    private String TAG = "DownloadInstallManager";
    private Context context;
    private String url;
    /**
     * Step numbers: 1 fetch the config, 2 parse, 3 icons, 4 done, and 10 for the local-config
     * path. A step runs only if the step before it left index at that number.
     */
    private int index = 1;// record which step we are in
    /**
     * Opened by downloadVersions on the cached config file, and closed by whichever parse step
     * reads it.
     */
    private InputStream inStream;
    /**
     * True only when this run's download reached the rename; false means any config read comes
     * from an earlier cached copy.
     */
    private boolean downFromWeb;
    /**
     * Parsed entries. Null after a parse failure; in local mode it is replaced by the filtered
     * list.
     */
    private ArrayList<VersionInfo> vis;
    /**
     * Holds one of the ERROR_ constants, or 0; reset at the start of each run and each install.
     */
    private int mainError;
    /**
     * Holds the DownloadApk status or the Installer result that caused mainError.
     */
    private int secondError;
    private String tempSaveDir;
    public static final int ERROR_DOWNLOADVERSIONS = 1;
    public static final int ERROR_PARSEVERSIONS = 2;
    public static final int ERROR_DOWNLOADAPK = 3;
    public static final int ERROR_INSTALLAPK = 4;
    public static final int SUCCESS = 5;
    public static final int ERROR_VERIFYAPK = 6;
    private int installApkIndex;
    /**
     * Only drop() sets this and nothing here clears it, so once set, every later start() returns
     * false at its first check.
     */
    private boolean drop;
    /**
     * A new Queue is made whenever the previous one has finished, because a Thread object can be
     * started only once.
     */
    private Queue queue;
    private AppItem item;

    /**
     * start() and the install path use url, item and tempSaveDir, and only this constructor sets
     * them.
     */
    public DownloadInstallManager(Context context, String url, String tempSaveDir, AppItem item) {
        this.context = context;
        this.url = url;
        this.tempSaveDir = tempSaveDir;
        this.item = item;
    }

    public DownloadInstallManager(Context context) {
        this.context = context;
    }

    /**
     * Does the network and file work synchronously on the calling thread; only the updates to item
     * are posted to the main looper. Returns true when a list was handed to item.
     */
    public boolean start() {

        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Empties the shown list before the fetch so old entries are not displayed during
                // it.
                item.clear();
                item.notifyDataSetChanged();

            }
        });
        mainError = 0;
        secondError = 0;
        boolean res = false;
        index = 1;
        if (index == 1) {
            Log.v(TAG, "1step :" + index);
            res = downloadVersions();
            // downloadVersions returns true whenever a cached config can be opened, even if the
            // network fetch failed; downFromWeb then chooses between the full chain and the local
            // step at index 10.
            if (res) {
                //try local version
                if (downFromWeb) {
                    index++;
                } else {
                    index = 10;
                }
            }
        }
        // Checked after each step so that drop() stops the run between steps without updating
        // item.
        if (drop)
            return false;
        if (index == 2) {
            Log.v(TAG, "1step :" + index);
            res = parseVersions();
            if (res) {
                index++;
            }
        }
        if (drop)
            return false;
        if (index == 3) {
            Log.v(TAG, "1step :" + index);
            res = downloadIcon();
            if (res) {
                index++;
            }
        }
        if (drop)
            return false;
        // Reached only when the network fetch failed but a cached config exists, for example when
        // the device is offline after an earlier successful download.
        if (index == 10) {
            res = loadApkFromLocal();
        }
        if (drop)
            return false;
        // res is the result of the last step that ran. Example: if parsing fails, index stays 2,
        // step 3 is skipped, res is false and item is left empty.
        if (res) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    item.setPackageInfos(vis);
                    item.notifyDataSetChanged();

                }
            });
        }
        return res;
    }

    /**
     * Toggles vi in the install queue: the first call queues it, and a second call while it is
     * still waiting removes it. The app currently installing is not affected.
     */
    public void start(VersionInfo vi) {

        if (queue == null || queue.isFinish())
            queue = new Queue();
        queue.addOrDelVersionInfo(vi);

    }

    /**
     * Runs the same chain as start() but without drop checks, UI posts or the local step. If only
     * the cache was opened, index jumps to 10, no further step runs, res stays true from step 1,
     * and vis is returned as it was left.
     */
    public ArrayList<VersionInfo> startToGetApps() {
        mainError = 0;
        secondError = 0;
        boolean res = false;
        index = 1;
        if (index == 1) {
            Log.v(TAG, "1step :" + index);
            res = downloadVersions();
            if (res) {
                //try local version
                if (downFromWeb) {
                    index++;
                } else {
                    index = 10;
                }
            }
        }
        if (index == 2) {
            Log.v(TAG, "1step :" + index);
            res = parseVersions();
            if (res) {
                index++;
            }
        }

        if (index == 3) {
            Log.v(TAG, "1step :" + index);
            res = downloadIcon();
            if (res) {
                index++;
            }
        }
        if (res) {
            return vis;
        }
        return null;
    }

    public boolean isQueueFinish() {
        return queue == null || queue.isFinish();
    }

    public int getMainError() {
        return mainError;
    }

    public int getSecondError() {
        return secondError;
    }

    //download version config
    private boolean downloadVersions() {
        downFromWeb = false;
        String urlStr = url;
        //get the specified name
        String fileName = Md5.md5Str(urlStr);
        FileOutputStream outStream = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Only a connect timeout of 10 s is set; reads have no timeout of their own.
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            inStream = connection.getInputStream();
            outStream = context.openFileOutput(fileName + ".tmp", Context.MODE_PRIVATE);
            byte[] data = new byte[1024];
            int leng = 0;
            while ((leng = inStream.read(data)) != -1) {
                outStream.write(data, 0, leng);
            }
            outStream.close();
            // The rename happens only after the stream is closed and every byte is written; any
            // exception earlier skips it and leaves the old cache in place.
            context.getFileStreamPath(fileName + ".tmp").renameTo(context.getFileStreamPath(fileName));
            downFromWeb = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inStream.close();
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // The cached file is opened again from disk because the network stream has already
            // been read to the end and closed.
            inStream = context.openFileInput(fileName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // the version config comes from the network, so the parser must not resolve external entities
    private static void disableExternalEntities(XMLReader xmlReader) {
        // setFeature throws if the parser does not support a feature; the exception is caught so
        // that parsing still goes ahead.
        try {
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //parse the version config into VersionInfos
    private boolean parseVersions() {
        try {
            vis = new ArrayList<VersionInfo>();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            disableExternalEntities(xmlReader);
            VersionXMLHandler handler = new VersionXMLHandler(vis);
            xmlReader.setContentHandler(handler);
            xmlReader.parse(new InputSource(inStream));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            vis = null;
            mainError = ERROR_PARSEVERSIONS;
            return false;
        } finally {
            try {
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //update icons
    private boolean downloadIcon() {
        installApkIndex = 0;
        while (installApkIndex < vis.size()) {
            if (drop)
                return false;
            VersionInfo vi = vis.get(installApkIndex);

            Log.v(TAG, "start download icon:" + vi.getPackageName() + " from " + vi.getFileIconUrl());
            DownloadIcon download = new DownloadIcon(vi.getFileIconUrl());
            download.doDownload();
            Bitmap pic = download.getPic();
            if (pic == null) {
                Log.v(TAG, "download icon fail");
            }
            vi.setIcon(pic);
            installApkIndex++;
        }
        Log.v(TAG, "update finish");
        return true;

    }

    /**
     * Worker thread that works through needInstallApps from the front; curVi is the entry being
     * installed. finish is true before the thread starts and again after the list empties, which
     * is when start(VersionInfo) replaces the Queue.
     */
    class Queue extends Thread {
        private ArrayList<VersionInfo> needInstallApps = new ArrayList<VersionInfo>();
        private VersionInfo curVi;
        private boolean finish = true;

        public void addOrDelVersionInfo(VersionInfo vi) {
            // A new entry is appended and marked STATE_PADDING; an entry that is already waiting
            // is removed and reset to 0. curVi falls under neither branch.
            if (!needInstallApps.contains(vi) && curVi != vi) {
                needInstallApps.add(vi);
                setVersionInfoState(vi, VersionInfo.STATE_PADDING);
            }else if (needInstallApps.contains(vi) && curVi != vi) {
                needInstallApps.remove(vi);
                setVersionInfoState(vi, 0);
            }
            // Starts the thread on the first add only; later adds just grow the list that run() is
            // already working through.
            if (finish) {
                finish = false;
                start();
            }
        }

        @Override
        public void run() {
            // An entry stays in the list until its install returns, so toggling it meanwhile finds
            // it equal to curVi and changes nothing.
            while (needInstallApps.size() > 0) {
                curVi = needInstallApps.get(0);
                apkDownloadAndInstall(curVi);
                needInstallApps.remove(curVi);
            }
            finish = true;
        }

        public boolean isFinish() {
            return finish;
        }

    }


    public void drop() {
        drop = true;
    }

    public boolean isDrop() {
        return drop;
    }

    /**
     * Runs on the Queue thread in this order: download, MD5 check, uninstall if needed, install,
     * then delete the temp file. Each failure sets the error fields, shows a dialog, removes the
     * temp file, resets the state to 0 and returns false.
     */
    private boolean apkDownloadAndInstall(final VersionInfo vi) {
        mainError = 0;
        secondError = 0;
        Log.v(TAG, "start download apk :" + vi.getPackageName() + " from " + vi.getUrl());
        final DownloadApk download = new DownloadApk(vi.getUrl() + "&&macaddr=" + Utils.getMacAddressLong(context), vi.getFileSize(), tempSaveDir);
        // Clears the temp folder first so leftover files from earlier downloads are not counted.
        download.deleteAllTempDirFolder();
        vi.setDownloadSize(0);
        setVersionInfoState(vi, VersionInfo.STATE_DOWNLOADING);
        // Polls the downloaded length every 3 s while vi is STATE_DOWNLOADING. It ends after the
        // next wake-up once the state changes after download() returns.
        new Thread() {//display progress
            public void run() {
                while (vi.getState() == VersionInfo.STATE_DOWNLOADING) {
                    vi.setDownloadSize(download.getDownloadedLeng());
                    notifyDataSetChanged();
                    Log.v(TAG, "download process:" + vi.getPackageName() + " " + vi.getDownloadSize() + " " + vi.getFileSize());
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        int state = download.download();
        if (state != DownloadApk.STATUS_SUCCESSFUL) {
            mainError = ERROR_DOWNLOADAPK;
            // The raw DownloadApk status is kept so that handlerError can pick a specific message,
            // such as the one for STATUS_NOENOUGHSPACE.
            secondError = state;
            handlerError();
            download.removeTempFile();
            setVersionInfoState(vi, 0);
            Log.v(TAG, "download error:" + vi.getPackageName() + " " + secondError);
            return false;
        }
        Log.v(TAG, "finish download apk:" + vi.getPackageName());
        String file = download.getTempFilePath();

        Log.v(TAG, "start install :" + vi.getPackageName());
        setVersionInfoState(vi, VersionInfo.STATE_INSTALLING);
        Log.v(TAG, "start checkMD5 :" + vi.getPackageName());
        String md5 = Md5.md5sum(file);
        // Compares the MD5 value from the config with the value Md5.md5sum computes from the
        // downloaded file; any difference discards the file before install.
        if (!vi.getMd5().equals(md5)) {
            mainError = ERROR_VERIFYAPK;
            download.removeTempFile();
            handlerError();
            setVersionInfoState(vi, 0);
            Log.v(TAG, "checkMD5 error:" + md5 + "  original:" + vi.getMd5());
            return false;
        }
        Log.v(TAG, "finish checkMD5 :" + vi.getPackageName());
        PackageInfo pi = Utils.getPackageInfo(context, vi.getPackageName());
        // Uninstalls first when the installed versionCode is the same or higher. Example:
        // installed 12, offered 10 or 12, so it is uninstalled and then installed; offered 13, so
        // it installs straight over the old one.
        if (pi != null && vi.getApkVersion() <= pi.versionCode) {
            Log.v(TAG, "start uninstall :" + vi.getPackageName());
            UnInstaller ui = new UnInstaller(vi.getPackageName(), context);
            ui.unInstall();
            Log.v(TAG, "finish uninstall :" + vi.getPackageName());
        }
        Installer installer = new Installer(vi.getPackageName(), file, context);
        int res = installer.install();
        if (res != Installer.INSTALL_SUCCESS) {
            mainError = ERROR_INSTALLAPK;
            secondError = res;
            handlerError();
            download.removeTempFile();
            Log.v(TAG, "install error:" + vi.getPackageName() + "  " + secondError);
            setVersionInfoState(vi, 0);
            return false;
        }
        Log.v(TAG, "finish install :" + vi.getPackageName());
        download.removeTempFile();
        Log.v(TAG, "apkDownloadAndInstall finish");
        setVersionInfoState(vi, 0);
        return true;
    }

    /**
     * Turns mainError and secondError into a message and shows it in a dialog posted to the main
     * looper, because this is called on the Queue thread. A mainError with no branch here, such as
     * ERROR_PARSEVERSIONS, gives an empty message.
     */
    private void handlerError() {
        Handler handler = new Handler(context.getMainLooper());
        String message = "";
        if (mainError == ERROR_DOWNLOADAPK) {
            if (secondError == DownloadApk.STATUS_NOENOUGHSPACE) {
                message = "Not enough SD card storage to download. Please free up some SD space, then try again.";
            } else {
                message = "error";
            }
        } else if (mainError == ERROR_INSTALLAPK) {
            if (secondError == Installer.INSTALL_FAILED_INSUFFICIENT_STORAGE) {
                message = "Not enough internal space to install. Please uninstall lesser used apps, then try again.";
            } else {
                message = "error";
            }
        } else if (mainError == ERROR_VERIFYAPK) {
            message = "File is broken, please try again.";
        }
        final String msg = message;
        handler.post(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(context).setMessage(msg).setPositiveButton("ok", null).create().show();
            }
        });

        Log.v(TAG, "mainError:" + mainError + " " + "secondError:" + secondError);
    }


    //load apkinfo from local config
    private boolean loadApkFromLocal() {
        try {
            vis = new ArrayList<VersionInfo>();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            disableExternalEntities(xmlReader);
            VersionXMLHandler handler = new VersionXMLHandler(vis);
            xmlReader.setContentHandler(handler);
            xmlReader.parse(new InputSource(inStream));
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> installedApps = packageManager.getInstalledPackages(0);
            ArrayList<VersionInfo> vis2 = new ArrayList<VersionInfo>();

            for (int i = 0; i < vis.size(); i++) {
                VersionInfo vi = vis.get(i);
                for (int j = 0; j < installedApps.size(); j++) {
                    PackageInfo pi = installedApps.get(j);
                    if (vi.getPackageName().equals(pi.packageName)) {
                        vis2.add(vi);
                        vi.setIcon(Utils.getLauncherIcon(context, pi));
                        break;
                    }
                }
            }
            vis = vis2;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            vis = null;
            mainError = ERROR_PARSEVERSIONS;
            return false;
        } finally {
            try {
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The state is set at once on the calling thread, so the progress thread sees it straight
     * away; only the refresh waits for the main looper.
     */
    private void setVersionInfoState(VersionInfo vi, int state) {
        vi.setState(state);
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                item.notifyDataSetChanged();

            }
        });
    }

    private void notifyDataSetChanged() {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                item.notifyDataSetChanged();

            }
        });
    }

}
