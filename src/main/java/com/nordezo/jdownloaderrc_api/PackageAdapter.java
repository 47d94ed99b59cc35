/*
 * List adapter that draws one row per DownloadPackage in the packageinfo layout: a title "[in
 * progress/total] name", bold while any link is in progress, an info line of loaded/size, speed,
 * time left and rounded percent, and a progress bar. update only replaces the context, list and
 * inflater, so redrawing is left to the caller. Font size names are read on every getView, so
 * setFontSize takes effect on the next redraw.
 */
package com.nordezo.jdownloaderrc_api;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordezo.jdownloaderrc.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PackageAdapter extends BaseAdapter {

	/**
	 * Static, so it is shared by every PackageAdapter; the latest constructor or update call sets
	 * it for all of them.
	 */
	private static Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<DownloadPackage> mListP;
	/**
	 * Rewritten on every getView with the title of the last row drawn; it holds no per-row state.
	 */
	private String mpackageName = null;
	private String fontSize = "Medium";

	
	private HashMap<String, String> packageViewStatus = null;

	/**
	 * Constructeur
	 * 
	 * @param context
	 *            (context parent)
	 */
	public PackageAdapter(Context context, ArrayList<DownloadPackage> aListP) {
		
		mContext = context;
		mListP = aListP;
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * On met à jour la liste
	 * 
	 * @param context
	 * @param aListP
	 */
	public void update(Context context, ArrayList<DownloadPackage> aListP) {
		// The inflater is rebuilt from the new context so that later inflations use it.
		mContext = context;
		mListP = aListP;
		mInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		return mListP.size();
	}

	/** mettre à jour la taille de la fonte */
	public void setFontSize(String _fontSize) {
		fontSize = _fontSize;
	}

	/** on recupère la taille de la police */
	public String getFontSize() {
		return fontSize;
	}

	public Object getItem(int position) {
		return mListP.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layoutItem;

		DownloadPackage dp = mListP.get(position);
		final String packageName = dp.getPackageName();
		// A reused row keeps the typeface, sizes and texts from its last use, so each of them is
		// set again below.
		if (convertView == null) {
			layoutItem = (LinearLayout) mInflater.inflate(R.layout.packageinfo,
					parent, false);
		} else {
			layoutItem = (LinearLayout) convertView;
		}

		if (packageViewStatus == null)
			packageViewStatus = new HashMap<String, String>();

		
		// files informations		
		ArrayList<PackageInfo> aListF = mListP.get(position).getPackagesInfo();
		int nbFilesInPackage = aListF.size();

		// Recherche TextView et ProgressBar
		TextView tv_package = (TextView) layoutItem.findViewById(R.id.packages);
		TextView tv_info = (TextView) layoutItem.findViewById(R.id.info);
		ProgressBar pg_percent = (ProgressBar) layoutItem
				.findViewById(R.id.progressbar_Horizontal);

		// android 2.3 et inférieur nous n'avons pas de progressbar h
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// On API level 10 or lower the bar is hidden; higher levels leave it as inflated.
			pg_percent.setVisibility(View.GONE);
		}

		// Package name
		mpackageName = "[" + mListP.get(position).getPackageLinksinprogress()
				+ "/" + mListP.get(position).getPackageLinkstotal() + "] "
				+ mListP.get(position).getPackageName();

			// txt view in Bold
			tv_package.setText(mpackageName);
			// A links-in-progress count of "0" gives normal weight and any other text gives bold,
			// e.g. "[2/5] name" is bold; a null count throws here.
			if (mListP.get(position).getPackageLinksinprogress().equals("0"))
				tv_package.setTypeface(null, Typeface.NORMAL);
			else
				tv_package.setTypeface(null, Typeface.BOLD);

		// choice the font size
		if (fontSize.equals("Little")) {
			tv_package.setTextSize(12);
			tv_info.setTextSize(8);
		} else if (fontSize.equals("Medium")) {
			tv_package.setTextSize(16);
			tv_info.setTextSize(12);
		} else {
			// Any name other than "Little" or "Medium", such as "Big", takes the largest pair, 20
			// for the title and 16 for the info line.
			tv_package.setTextSize(20);
			tv_info.setTextSize(16);
		}

		// rajout des informations des colones supplémentaires
		tv_info.setText(mListP.get(position).getPackageLoaded() + '/'
				+ mListP.get(position).getPackageSize() + " | "
				+ mListP.get(position).getPackageSpeed() + " | "
				+ mListP.get(position).getPackageEta() + " left | "
				+ Math.round(Float.parseFloat(mListP.get(position).getPackagePercent().replace(",", ".")))
				+ "%");
		// progressbar
		pg_percent.setProgress(Math.round(Float.parseFloat(mListP.get(position).getPackagePercent().replace(",", "."))));

		// By this point the percent text, e.g. "45,6", has had its comma swapped for a dot, parsed
		// to 45.6 and rounded to 46 for both the info line and the bar; a percent that does not
		// parse throws before the row is returned.
		return layoutItem;
	}
}
