/*
 * A list adapter that binds each VersionInfo entry to a row view and shows the entry's icon, name,
 * download progress and category badge. Layout, view, drawable and color ids are given as strings
 * such as "R.id.icon" and resolved at runtime by reflection on the host app's R class. A snapshot
 * of installed packages decides whether a row shows the replace icon, and notifyDataSetChanged
 * refreshes that snapshot before redrawing. Rows stay empty until setPackageInfos supplies a list.
 * Clicks are passed to the optional icon and replace listeners with the row position.
 */
package com.evtara.apps.downloadandinstall;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.List;

public class AppItem extends BaseAdapter {
	private Context context;
	public List<VersionInfo> pis;
	private List<PackageInfo> installedApps;
	private PackageManager packageManager;
	private String item_layout;
	private Bitmap hotIcon;
	private Bitmap goIcon;
	private ColorDrawable chooseColor;
	private OnIconClickListener oicl;
	private OnReplaceClickListener orcl;
	private Class rc;
	private Hashtable<String,Class> rcs = new Hashtable();
	
	public interface OnIconClickListener {
		void onIconClick(View view, int position);
	}
	public interface OnReplaceClickListener{
		void onReplaceClick(int position);
	}
	
	public AppItem(Context context, String layout) {
		this.context = context;
		item_layout = layout;
		packageManager = context.getPackageManager();
		installedApps = packageManager.getInstalledPackages(0);
		try {
			// Uses the R class of the running app's own package, so the ids are those of whichever
			// app hosts this adapter; it falls back to this package's R.
			rc = Class.forName(context.getPackageName() + ".R");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			rc = R.class;
		}
		Class[] cs = rc.getClasses();
		for (int i = 0; i < cs.length; i++) {
			// Nested class names look like "pkg.R$drawable", so splitting on '$' gives ["pkg.R",
			// "drawable"] and the map is keyed by the resource type alone.
			String[] ids = cs[i].getName().split("\\$");
			rcs.put(ids[1],cs[i]);

			Log.v("=-------------------AppItem-------------", ids[1] + " " + cs[i]);
		}
		
		// Decoded once here and shared by every row, rather than decoded again in each getView
		// call.
		hotIcon = BitmapFactory.decodeResource(context.getResources(), getResouce("R.drawable.hot"));
		goIcon = BitmapFactory.decodeResource(context.getResources(), getResouce("R.drawable.go"));
		chooseColor = new ColorDrawable(context.getColor(getResouce("R.color.iconclickcolor")));
	}

	public List<VersionInfo> getVersionInfos() {
		return pis;
	}
	
	public void setOnIconClickListener(OnIconClickListener oicl) {
		this.oicl = oicl;
	}
	
	public void setOnReplaceClickListener(OnReplaceClickListener orcl) {
		this.orcl = orcl;
	}
	
	public void setPackageInfos(List<VersionInfo> pis) {
		this.pis = pis;
	}
	
	public void notifyDataSetChanged() {
		// Re-reads installed packages before redrawing so the replace icons reflect installs or
		// updates made since the last refresh.
		installedApps = packageManager.getInstalledPackages(0);
		super.notifyDataSetChanged();
		Log.v("=------------------------------------==", "AppItem notifyDataSetChanged");
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the adapter can be attached before setPackageInfos
		// is called.
		return pis == null ? 0 : pis.size();
	}

	@Override
	public Object getItem(int position) {
		return pis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A recycled row is reused as is, so every widget it holds must be reset below for the
			// current entry.
			view = View.inflate(context, getResouce(item_layout), null);
		}
		VersionInfo vi = pis.get(position);
		view.setTag(vi);
		// Rows are recycled, so one view may already have been given to an earlier entry; the tag
		// and stored view follow whichever entry was bound last.
		vi.setView(view);
		
		final View view2 = view;
		
		ImageView iconIV = view.findViewById(getResouce("R.id.icon"));
		TextView nameTV = view.findViewById(getResouce("R.id.name"));
		ImageView replaceIV = view.findViewById(getResouce("R.id.replace"));
		ProgressBar downloadPB = view.findViewById(getResouce("R.id.progress"));
		ProgressBar loadingPB = view.findViewById(getResouce("R.id.loading"));
		View padding = view.findViewById(getResouce("R.id.padding"));
		
		iconIV.setImageDrawable(vi.getIcon());
		nameTV.setText(vi.getApkName());
		
		// Each state shows exactly one of spinner, pending view, progress bar or name. INVISIBLE
		// keeps the name's space in the layout, while GONE removes the others.
		if( vi.getState() == VersionInfo.STATE_INSTALLING ) {
			nameTV.setVisibility(View.INVISIBLE);
			downloadPB.setVisibility(View.GONE);
			loadingPB.setVisibility(View.VISIBLE);
			padding.setVisibility(View.GONE);
		}
		else if( vi.getState() == VersionInfo.STATE_PADDING ) {
			nameTV.setVisibility(View.INVISIBLE);
			downloadPB.setVisibility(View.GONE);
			loadingPB.setVisibility(View.GONE);
			padding.setVisibility(View.VISIBLE);
		}
		else if( vi.getState() == VersionInfo.STATE_DOWNLOADING ) {
			nameTV.setVisibility(View.INVISIBLE);
			downloadPB.setVisibility(View.VISIBLE);
			// Multiplying before dividing, in long, keeps precision: 2,500,000 of 10,000,000 bytes
			// with a bar max of 100 gives 250,000,000 / 10,000,000 = 25.
			long du = vi.getDownloadSize() * downloadPB.getMax() / vi.getFileSize();
			downloadPB.setProgress((int)du);
			loadingPB.setVisibility(View.GONE);
			padding.setVisibility(View.GONE);
		}
		else {
			nameTV.setVisibility(View.VISIBLE);
			downloadPB.setVisibility(View.GONE);
			loadingPB.setVisibility(View.GONE);
			padding.setVisibility(View.GONE);
		}
		
		
		
		// Hidden first because a recycled row may still show the icon from another entry.
		replaceIV.setVisibility(View.GONE);
		if (installedApps != null) {
			for (int i = 0; i < installedApps.size(); i++) {
				// The replace icon appears only when the package is installed with a different
				// versionCode. A package that is not installed leaves it hidden, and the loop
				// stops at the first name match.
				if (installedApps.get(i).packageName.equals(vi.getPackageName())) {
					if (installedApps.get(i).versionCode != vi.getApkVersion())
						replaceIV.setVisibility(View.VISIBLE);

					break;
				}
			}
		}

		// The listener is attached only to a visible icon, so a hidden icon never needs its old
		// listener cleared.
		if (replaceIV.getVisibility() == View.VISIBLE) {
			replaceIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (orcl != null)
						orcl.onReplaceClick(position);
				}
			});
		}

		// view2 exists because view is reassigned above and so cannot be captured by the anonymous
		// class. The position is captured at bind time.
		if (oicl != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					oicl.onIconClick(view2, position);
				}
			});
		}
		
		ImageView cateIconIV = view.findViewById(getResouce("R.id.cateicon"));
		if( vi.getCate() == null ) {
			cateIconIV.setVisibility(View.GONE);
		}
		else {
			cateIconIV.setVisibility(View.VISIBLE);
			if( "hot".equals(vi.getCate()) )
				cateIconIV.setImageBitmap(hotIcon);
			else if( "go".equals(vi.getCate()) )
				cateIconIV.setImageBitmap(goIcon);
		}

		return view;
	}
	
	/**
	 * Empties the shared list in place without notifying; the caller must call
	 * notifyDataSetChanged for the list to redraw.
	 */
	public void clear() {
		if( pis != null )
			pis.clear();
	}
	
	private void setIconIV(ImageView iconIV, Drawable icon) {		
		
		Drawable[] layers = new Drawable[2];
		layers[0] = icon;
		layers[1] = chooseColor;
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[]{android.R.attr.state_pressed}, layerDrawable);
		bg.addState(new int[]{android.R.attr.state_enabled}, layers[0]);
		
		iconIV.setImageDrawable(bg);
	}

	// Resolves an "R.type.name" string to its resource id through reflection on the app's R class
	private int getResouce(String idStr) {
		// "R.id.icon" splits into ["R", "id", "icon"]: the nested class is found by "id" and the
		// static int field by "icon".
		String[] ids = idStr.split("\\.");
		try {
			return rcs.get(ids[1]).getField(ids[2]).getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as an unknown type or a missing field, gives -1 instead of an
			// exception.
			return -1;
		}
	}
}
