/*
 * Feeds a list view with one row per PackageInfo from the list given to the constructor. Each
 * getView call inflates the packagefileinfo layout or reuses a recycled row. It then fills the
 * file name, hoster, percent, speed and status, and sets a progress bar from the percent. The font
 * size word stored by setFontSize is read on every getView call, so a new size shows once the list
 * is drawn again.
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

public class PackageFileAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied; later changes the caller makes to this list appear once the
	 * adapter is told its data changed.
	 */
	private ArrayList<PackageInfo> mListF;
	private Context mContext;
	private LayoutInflater mInflater = null;

	/**
	 * Only "Medium" and "Big" are recognised; any other value, such as "Small", falls back to size
	 * 8 in getView.
	 */
	private String fontSize = "Medium";

	public PackageFileAdapter(Context aContext, ArrayList<PackageInfo> aListF) {
		mContext = aContext;
		mListF = aListF;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mListF.size();
	}

	public void setFontSize(String size) {
		fontSize = size;
	}

	public String getFontSize() {
		return fontSize;
	}

	@Override
	public Object getItem(int position) {
		return mListF.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when items before it are added
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout layoutItem;
		// A recycled row still holds the previous item's text and sizes, so every field below is
		// set again on each call.
		if (convertView == null) {
			layoutItem =  (LinearLayout) mInflater.inflate(R.layout.packagefileinfo, parent, false);
		}
		else {
			layoutItem =  (LinearLayout) convertView;

		}

		// The three sizes are 8, 12 and 16, in the scaled pixels that setTextSize(float) uses.
		int _fontSize = 8;
		if (fontSize.equals("Medium")) {
			_fontSize = 12;
		}
		else if (fontSize.equals("Big")) {
			_fontSize = 16;
		}

		// - file name
		TextView tv_info_filename = (TextView) layoutItem.findViewById(R.id.info_filename);
		tv_info_filename.setText(mListF.get(position).getFilename());
		tv_info_filename.setTextSize(_fontSize);

		// - file hoster
		TextView tv_info_filehostname = (TextView) layoutItem.findViewById(R.id.info_filehoster);
		tv_info_filehostname.setText(mListF.get(position).getFilehoster());
		tv_info_filehostname.setTextSize(_fontSize);

		// - file percent
		TextView tv_info_filepercent = (TextView) layoutItem.findViewById(R.id.info_filepercent);
		tv_info_filepercent.setText(mListF.get(position).getPercent()+"%");
		tv_info_filepercent.setTextSize(_fontSize);

		ProgressBar pg_info_filepercent = (ProgressBar) layoutItem.findViewById(R.id.ProgressBarFilePercent);
		// A percent such as "45,6" becomes "45.6", parses to 45.6 and rounds to 46. The percent
		// must be a number with a dot or a comma as separator, or parseFloat throws.
		pg_info_filepercent.setProgress(Math.round(Float.parseFloat(mListF.get(position).getPercent().replace(",", "."))));

		//- file speed
		TextView tv_info_filespeed = (TextView) layoutItem.findViewById(R.id.info_filespeed);
		tv_info_filespeed.setText(mListF.get(position).getSpeed());
		tv_info_filespeed.setTextSize(_fontSize);

		//- file status
		TextView tv_info_filestatus = (TextView) layoutItem.findViewById(R.id.info_filestatus);
		tv_info_filestatus.setText(mListF.get(position).getStatus());
		tv_info_filestatus.setTextSize(_fontSize);

		// - labels
		((TextView) layoutItem.findViewById(R.id.label_filehoster)).setTextSize(_fontSize);
		((TextView) layoutItem.findViewById(R.id.label_filename)).setTextSize(_fontSize);
		((TextView) layoutItem.findViewById(R.id.label_filepercent)).setTextSize(_fontSize);
		((TextView) layoutItem.findViewById(R.id.label_filespeed)).setTextSize(_fontSize);
		((TextView) layoutItem.findViewById(R.id.label_filestatus)).setTextSize(_fontSize);

		return layoutItem;

	}

}
