/*
 * Builds the app screen. An AppItem adapter fills the GridView. A DownloadInstallManager is built
 * from the versions URL, a temp folder under the external files dir and that same adapter. It
 * loads the catalogue, and both tap listeners hand the tapped entry to it. onDestroy drops the
 * manager before the activity goes away.
 */
package com.evtara.apps.downloadandinstall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

public class MainActivity extends Activity {
	private DownloadInstallManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		final AppItem item = new AppItem(this, "R.layout.item");
		((GridView) findViewById(R.id.grid)).setAdapter(item);
		// The temp path ends in a slash because the download code appends file names straight onto
		// it.
		manager = new DownloadInstallManager(this, getString(R.string.versions_url), getExternalFilesDir(null) + "/temp/", item);
		item.setOnIconClickListener(new AppItem.OnIconClickListener() {
			@Override
			public void onIconClick(View view, int position) {
				manager.start(item.getVersionInfos().get(position));
			}
		});
		item.setOnReplaceClickListener(new AppItem.OnReplaceClickListener() {
			@Override
			public void onReplaceClick(int position) {
				manager.start(item.getVersionInfos().get(position));
			}
		});
		// The first load runs on its own thread, so onCreate returns without waiting for the
		// network.
		new Thread() {
			public void run() {
				manager.start();
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		manager.drop();
		super.onDestroy();
	}
}
