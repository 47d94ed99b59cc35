/*
 * Backs the list of saved RSS feeds with two parallel lists, URLs and titles. addItem, clean and
 * the delete button change both lists together, so their indexes stay matched. Each row shows the
 * title and a delete button that removes the entry and refreshes the list. Positions given to
 * getItem index the URL list.
 */
package com.nordezo.jdownloaderrcrss;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordezo.jdownloaderrc.R;

import java.util.ArrayList;

public class LinksRssAdapter extends BaseAdapter {

	private final String TAG = "LinksRssAdapter";

	/*********** Declare Used Variables ********/
	private Context mContext;
	/**
	 * Both lists are the caller's own, held by reference, so deletions here change the caller's
	 * lists too.
	 */
	private ArrayList<String> mLinks;
	private ArrayList<String> mLinksTitle;

	private LayoutInflater mInflater;

	public LinksRssAdapter(Context c, ArrayList<String> aLinks,
			ArrayList<String> aLinksTitle) {
		mContext = c;
		mLinks = aLinks;
		mLinksTitle = aLinksTitle;

		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// The count follows the URL list; getView reads the title at the same index, so the title
		// list must be at least as long.
		return mLinks.size();
	}

	public void addItem(String link, String title) {
		mLinks.add(link);
		mLinksTitle.add(title);
	}

	@Override
	public Object getItem(int position) {
		return mLinks.get(position);
	}

	public Object getItemTitle(int position) {
		return mLinksTitle.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clean() {
		mLinks.clear();
		mLinksTitle.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LinearLayout layoutItem;

		if (convertView == null) {
			layoutItem = (LinearLayout) mInflater.inflate(R.layout.item_link_rss, parent, false);
		} else {
			layoutItem = (LinearLayout) convertView;
		}

		final String title = mLinksTitle.get(position);

		TextView tv_title = (TextView) layoutItem.findViewById(R.id.TextViewLinkRss);
		tv_title.setText(title);

		// Del button removes the link and its title
		Button buttonDel = (Button) layoutItem.findViewById(R.id.ButtonDelLinkRss);
		buttonDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entry is found by title text, not by row position: with titles
				// ["A","B","A"], deleting the third row removes index 0.
				int pos = mLinksTitle.indexOf(title);
				mLinks.remove(pos);
				mLinksTitle.remove(pos);
				// Update adapter
				notifyDataSetChanged();
			}
		});

		return layoutItem;
	}
}
