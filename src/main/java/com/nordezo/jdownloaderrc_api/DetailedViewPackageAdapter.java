/*
 * List adapter that shows one row per file of a download package, filling the package_detailed
 * layout from PackageInfo getters. The list given to the constructor is kept as the same reference
 * rather than copied. The font size name set through setFontSize becomes a point size each time a
 * row is drawn, so a change shows on the next redraw.
 */
package com.nordezo.jdownloaderrc_api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordezo.jdownloaderrc.R;

import java.util.ArrayList;

public class DetailedViewPackageAdapter extends BaseAdapter {


	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<PackageInfo> mListF ;
	/**
	 * Only "Medium" and "Big" are recognised in getView; any other string falls back to the
	 * smallest size.
	 */
	private String fontSize = "Medium";

	
	/**
	 *  Constructeur
	 * 
	 * @param context (context parent)
	 */
	public DetailedViewPackageAdapter(Context context,ArrayList<PackageInfo> aListF) {
		mContext = context;
		mListF = aListF;
		mInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		return mListF.size();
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
		return mListF.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layoutItem;
		if (convertView == null) {
			// The list may hand back an old row for reuse, so every text, size and progress value
			// below is set again on each call, not only when the row is inflated.
			layoutItem = (LinearLayout) mInflater.inflate(R.layout.package_detailed, parent, false);
		} else {
			layoutItem = (LinearLayout) convertView;
		}
		
		// Maps the size name to points: "Medium" gives 12, "Big" gives 16, and anything else,
		// "Little" included, keeps 8.
		int _fontSize=8;
		if (fontSize.equals("Medium")) {
			_fontSize=12;
		}
		else if (fontSize.equals("Big")) {
			_fontSize=16;
		}
		
		// check filename
		TextView tv_info_filename = (TextView) layoutItem.findViewById(R.id.info_filename);
		// Each field is read from the same PackageInfo at this position, one getter per row
		// widget.
		tv_info_filename.setText(mListF.get(position).getFilename());
		tv_info_filename.setTextSize(_fontSize);
		
		// check package hoster
		TextView tv_info_filehostname = (TextView) layoutItem.findViewById(R.id.info_filehoster);
		tv_info_filehostname.setText(mListF.get(position).getFilehoster());
		tv_info_filehostname.setTextSize(_fontSize);
		
		// check package percent
		TextView tv_info_filepercent = (TextView) layoutItem.findViewById(R.id.info_filepercent);
		tv_info_filepercent.setText(mListF.get(position).getPercent()+"%");
		tv_info_filepercent.setTextSize(_fontSize);
		
		// progressbar percent
		ProgressBar pg_info_filepercent = (ProgressBar)layoutItem.findViewById(R.id.ProgressBarFilePercent);
		// The percent text may use a comma decimal, e.g. "37,5" becomes 37.5 and rounds to 38 for
		// the bar; text that does not parse throws NumberFormatException.
		pg_info_filepercent.setProgress(Math.round(Float.parseFloat(mListF.get(position).getPercent().replace(",", "."))));
		
		// check package speed
		TextView tv_info_filespeed = (TextView) layoutItem.findViewById(R.id.info_filespeed);
		tv_info_filespeed.setText(mListF.get(position).getSpeed());
		tv_info_filespeed.setTextSize(_fontSize);
		
		// check package status
		TextView tv_info_filestatus = (TextView) layoutItem.findViewById(R.id.info_filestatus);
		tv_info_filestatus.setText(mListF.get(position).getStatus());
		tv_info_filestatus.setTextSize(_fontSize);
		
		// set TextView fontsize
		((TextView) layoutItem.findViewById(R.id.label_filehoster)).setTextSize(_fontSize);
		((TextView) layoutItem.findViewById(R.id.label_filename)).setTextSize(_fontSize);
		((TextView) layoutItem.findViewById(R.id.label_filepercent)).setTextSize(_fontSize);
		((TextView) layoutItem.findViewById(R.id.label_filespeed)).setTextSize(_fontSize);
		((TextView) layoutItem.findViewById(R.id.label_filestatus)).setTextSize(_fontSize);
		
		return layoutItem;
	}


}
