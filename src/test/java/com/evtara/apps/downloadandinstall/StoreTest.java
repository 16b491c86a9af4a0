/*
 * Each test starts a fresh StoreServer over the sample store and gives the shadow file system 50
 * free blocks. It then drives the app through taps, manager calls or the adapter and checks views,
 * item states, the temp folder and dialogs. Background threads are awaited by polling with
 * waitUntil, and main-looper work is run by idle(). The test itself completes installs and
 * uninstalls through the package manager shadow and a direct call to the app's status receiver.
 * The helpers read fields set by startMainActivity or newManager, so one of these must run first.
 */
package com.evtara.apps.downloadandinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import stubs.StoreServer;

// The app's jobs, through MainActivity (or AppItem and DownloadInstallManager as it makes them),
// against the store stand-in on port 8080; the device's part is played through Robolectric's shadows.
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private static final String URL = "http://localhost:8080/versions.xml";
	/**
	 * This must match the action the app's install status receiver listens for, since
	 * statusReceiver finds the receiver by it.
	 */
	private static final String ACTION_INSTALL_STATUS = "com.evtara.apps.downloadandinstall.INSTALL_STATUS";
	private Application app;
	private StoreServer server;
	private GridView grid;
	private AppItem item;
	/**
	 * Downloads land in this folder, and it must be empty again once an item is back to normal.
	 */
	private File tempDir;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new StoreServer(new File("stubs/store"), 8080);
		// The values are 100 blocks in total with 50 free and 50 available; the error test sets
		// zero free to make a download refuse.
		ShadowStatFs.registerStats("/sdcard/", 100, 50, 50);
	}

	@After
	public void tearDown() {
		// Stopping frees port 8080 for the next test's server.
		server.stop();
	}

	@Test
	public void catalogueListsTheConfigsAppsWithIconsNamesAndBadges() {
		startMainActivity();
		assertEquals(3, grid.getChildCount());
		String[] names = {"Notes", "Clock", "Maps"};
		for (int i = 0; i < 3; i++) {
			View view = grid.getChildAt(i);
			assertEquals(names[i], ((TextView) view.findViewById(R.id.name)).getText().toString());
			// A width of 48 shows that the store's icon was fetched and decoded into a bitmap.
			assertEquals(48, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.icon)).getDrawable()).getBitmap().getWidth());
		}
		assertBadge(grid.getChildAt(0), R.drawable.hot);
		assertBadge(grid.getChildAt(1), R.drawable.go);
		// Maps has no category in the config, so its badge is hidden.
		assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.cateicon).getVisibility());

		// an application id other than the code's package: the R class is still found
		AppItem renamed = new AppItem(new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return app.getPackageName() + ".debug";
			}
		}, "R.layout.item");
		// This reuses the loaded entries, so only the resource lookup under the changed package
		// name is exercised.
		renamed.setPackageInfos(item.getVersionInfos());
		assertEquals("Notes", ((TextView) renamed.getView(0, null, grid).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void offlineListsOnlyInstalledAppsOfTheCachedConfig() {
		DownloadInstallManager manager = newManager(URL);
		// The first start runs with the server up, so the config is fetched and cached.
		assertTrue(manager.start());
		idle();
		server.stop();
		Drawable launcherIcon = new ColorDrawable(0xff00ff00);
		install("com.example.clock", 1);
		shadowOf(app.getPackageManager()).setApplicationIcon("com.example.clock", launcherIcon);

		// With the server gone, the cached config is used; of its three apps only Clock is
		// installed, so the list shrinks to Clock and shows its launcher icon.
		assertTrue(manager.start());
		idle();
		assertEquals(1, item.getCount());
		assertEquals("Clock", item.getVersionInfos().get(0).getApkName());
		assertSame(launcherIcon, item.getVersionInfos().get(0).getIcon());

		DownloadInstallManager uncached = newManager("http://localhost:8080/never-loaded.xml");
		// No config was ever cached for this URL, so start fails and the list ends up empty.
		assertFalse(uncached.start());
		idle();
		assertEquals(0, item.getCount());
	}

	@Test
	public void updateBadgeShowsForAnotherVersionAndQueuesOnTap() {
		// Notes at version 2 differs from the config's 3, so its replace badge shows; Clock at 5
		// and Maps, which is not installed, show none.
		install("com.example.notes", 2);
		install("com.example.clock", 5);
		startMainActivity();
		View replace = grid.getChildAt(0).findViewById(R.id.replace);
		assertEquals(View.VISIBLE, replace.getVisibility());
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.replace).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.replace).getVisibility());

		replace.performClick();
		// Any non-zero state means the tap put Notes into the queue; finishInstall then completes
		// it.
		assertTrue(versionInfo(0).getState() != 0);
		finishInstall(versionInfo(0), PackageInstaller.STATUS_SUCCESS);
	}

	@Test
	public void tapQueuesAnAppAndASecondTapWhileItWaitsTakesItOff() {
		install("com.example.notes", 3);
		startMainActivity();
		grid.getChildAt(0).performClick();
		// Notes is installed at the same version, so it is held at its uninstall while Clock is tapped
		waitUntil(() -> versionInfo(0).getState() == VersionInfo.STATE_INSTALLING, false);
		grid.getChildAt(1).performClick();
		// STATE_PADDING marks Clock as waiting behind Notes.
		assertEquals(VersionInfo.STATE_PADDING, versionInfo(1).getState());
		idle();
		// A waiting item shows its padding view while its name is hidden.
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.padding).getVisibility());
		assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.name).getVisibility());

		// A second tap on a waiting item removes it from the queue, and its state goes back to
		// zero.
		grid.getChildAt(1).performClick();
		assertEquals(0, versionInfo(1).getState());
		idle();
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.padding).getVisibility());
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.name).getVisibility());

		uninstallUntilInstallerIsReached();
		finishInstall(versionInfo(0), PackageInstaller.STATUS_SUCCESS);
		// Clock stays at zero after the queue ends, which shows it was really taken off the queue.
		assertEquals(0, versionInfo(1).getState());
	}

	@Test
	public void downloadVerifyAndInstall() throws Exception {
		startMainActivity();
		VersionInfo maps = versionInfo(2);
		grid.getChildAt(2).performClick();
		// The install session appears only after the download has finished, so the temp folder can
		// be checked at that point.
		waitUntil(() -> !sessionPackages().isEmpty(), false);
		File[] downloaded = tempDir.listFiles();
		assertEquals(1, downloaded.length);
		// Files.mismatch returns -1 when the two files are equal byte for byte.
		assertEquals(-1, Files.mismatch(downloaded[0].toPath(), new File("stubs/store/apk/maps.apk").toPath()));
		assertEquals(List.of("com.example.maps"), sessionPackages());
		finishInstall(maps, PackageInstaller.STATUS_SUCCESS);
		// The downloaded APK is deleted once the install succeeds.
		assertEquals(0, tempDir.listFiles().length);
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.name).getVisibility());

		// a newer version installed: it is uninstalled before the install
		install("com.example.notes", 4);
		grid.getChildAt(0).performClick();
		uninstallUntilInstallerIsReached();
		// The uninstall of the newer Notes has completed before its install is finished.
		assertNull(Utils.getPackageInfo(app, "com.example.notes"));
		finishInstall(versionInfo(0), PackageInstaller.STATUS_SUCCESS);
	}

	@Test
	public void errorsAreShownAndTheItemGoesBackToNormal() throws Exception {
		File store = Files.createTempDirectory("store").toFile();
		// The config copy gets one md5 replaced and Clock's URL pointed at an APK the store lacks,
		// which StoreServer answers with 404.
		copy("versions.xml", store, "f08b2e242a32a33531390b80d20bca0f", "00000000000000000000000000000000", "apk/clock.apk", "apk/missing.apk");
		// The real APKs and icons are copied unchanged so the other downloads still succeed.
		for (String name : new String[] {"apk/notes.apk", "apk/clock.apk", "apk/maps.apk", "icon/notes.png", "icon/clock.png", "icon/maps.png"})
			copy(name, store);
		server.stop();
		server = new StoreServer(store, 8080);
		startMainActivity();

		// With no free blocks, the Maps download is refused before it starts.
		ShadowStatFs.registerStats("/sdcard/", 100, 0, 0);
		assertError(2, "Not enough SD card storage to download. Please free up some SD space, then try again.");
		ShadowStatFs.registerStats("/sdcard/", 100, 50, 50);
		assertError(0, "File is broken, please try again.");
		assertError(1, "error");
		grid.getChildAt(2).performClick();
		// The platform reports a storage failure for the Maps install, which has its own message.
		finishInstall(versionInfo(2), PackageInstaller.STATUS_FAILURE_STORAGE);
		assertDialog(2, "Not enough internal space to install. Please uninstall lesser used apps, then try again.");

		// the disk fills up mid-download: a file failure, not a network one
		String url = "http://localhost:8080/apk/maps.apk?id=3";
		// The temp file for this URL is named by the URL's MD5. Linking that name to /dev/full
		// makes every write fail with no space left.
		Files.createSymbolicLink(new File(tempDir, Md5.md5Str(url)).toPath(), Paths.get("/dev/full"));
		assertEquals(DownloadApk.STATUS_FAILED_FILE, new DownloadApk(url, 996, tempDir + "/").download());
	}

	@Test
	public void startToGetAppsReturnsTheListWithIconsEachTime() {
		DownloadInstallManager manager = newManager(URL);
		for (int call = 0; call < 2; call++) {
			// Calling twice shows that the same manager returns the full list with icons again.
			ArrayList<VersionInfo> apps = manager.startToGetApps();
			assertEquals(3, apps.size());
			assertEquals("Maps", apps.get(2).getApkName());
			for (VersionInfo vi : apps)
				assertEquals(48, ((BitmapDrawable) vi.getIcon()).getBitmap().getHeight());
		}
	}

	@Test
	public void dropStopsTheCatalogueLoad() {
		DownloadInstallManager manager = newManager(URL);
		// Dropping before start makes start return false and load nothing into the adapter.
		manager.drop();
		assertFalse(manager.start());
		assertTrue(manager.isDrop());
		idle();
		assertEquals(0, item.getCount());
	}

	private void startMainActivity() {
		// setup() runs create, start and resume, so the activity's loader thread is already
		// running.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		grid = activity.findViewById(R.id.grid);
		item = (AppItem) grid.getAdapter();
		tempDir = new File(activity.getExternalFilesDir(null), "temp");
		// Each try idles the looper so the main-thread work that fills the grid can run between
		// checks.
		waitUntil(() -> grid.getChildCount() == 3, true);
	}

	private DownloadInstallManager newManager(String url) {
		// The fresh adapter replaces the field so the helpers see this manager's list; no activity
		// is created.
		item = new AppItem(app, "R.layout.item");
		return new DownloadInstallManager(app, url, app.getExternalFilesDir(null) + "/temp/", item);
	}

	private VersionInfo versionInfo(int position) {
		return item.getVersionInfos().get(position);
	}

	private void install(String packageName, int versionCode) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = packageName;
		pi.versionCode = versionCode;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = packageName;
		// The package is registered with the shadow package manager, so Utils.getPackageInfo finds
		// it at this versionCode.
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	private BroadcastReceiver statusReceiver() {
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(new Intent(ACTION_INSTALL_STATUS));
		// This is null until the app registers its receiver, which the helpers take as the sign
		// that the installer has been reached.
		return receivers.isEmpty() ? null : receivers.get(0);
	}

	private List<String> sessionPackages() {
		List<String> names = new ArrayList<>();
		for (PackageInstaller.SessionInfo si : app.getPackageManager().getPackageInstaller().getAllSessions())
			names.add(si.getAppPackageName());
		return names;
	}

	// plays the platform: reports the pending uninstall's result until the app reaches the installer
	private void uninstallUntilInstallerIsReached() {
		waitUntil(() -> { shadowOf(app.getPackageManager()).doPendingUninstallCallbacks(); return statusReceiver() != null; }, false);
	}

	// plays the platform: reports the install's status to the app's status receiver, then waits for the item to be back to normal
	private void finishInstall(VersionInfo vi, int status) {
		waitUntil(() -> statusReceiver() != null, false);
		// onReceive is called directly, playing the platform's delivery of the session's status.
		statusReceiver().onReceive(app, new Intent(ACTION_INSTALL_STATUS).putExtra(PackageInstaller.EXTRA_STATUS, status));
		waitForQueue();
		assertEquals(0, vi.getState());
	}

	// the queue thread ends once its last app is handled
	private static void waitForQueue() {
		// Queue threads are found by type among all live threads.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DownloadInstallManager.Queue), false);
	}

	private void assertError(int position, String message) {
		grid.getChildAt(position).performClick();
		waitForQueue();
		assertEquals(0, versionInfo(position).getState());
		assertDialog(position, message);
	}

	private void assertDialog(int position, String message) {
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		// Resetting makes getLatestAlertDialog return null until a new dialog is shown.
		ShadowAlertDialog.reset();
		assertEquals(View.VISIBLE, grid.getChildAt(position).findViewById(R.id.name).getVisibility());
		// Every failure path must also leave the temp folder empty.
		assertEquals(0, tempDir.listFiles().length);
	}

	private void assertBadge(View view, int drawable) {
		ImageView badge = view.findViewById(R.id.cateicon);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertTrue(((BitmapDrawable) badge.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(app.getResources(), drawable)));
	}

	private static void copy(String name, File store, String... replacements) throws Exception {
		String from = "stubs/store/" + name;
		File to = new File(store, name);
		to.getParentFile().mkdirs();
		if (replacements.length == 0) {
			Files.copy(new File(from).toPath(), to.toPath());
			return;
		}
		String text = Files.readString(new File(from).toPath());
		// Replacements come in pairs of search and replacement strings, applied in order.
		for (int i = 0; i < replacements.length; i += 2)
			text = text.replace(replacements[i], replacements[i + 1]);
		Files.writeString(to.toPath(), text);
	}

	private static void idle() {
		// Runs main-looper tasks that fall due within 50 ms of shadow time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static void waitUntil(BooleanSupplier condition, boolean idle) {
		// 500 tries 20 ms apart give about ten seconds before the test fails.
		for (int i = 0; i < 500; i++) {
			if (idle)
				idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}
}
