/*
 * Adapts a list of feed Items that the caller keeps to ListView rows, using the platform's
 * two-line item layout and reusing recycled rows.
 */
package com.nordezo.jdownloaderrcrss;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one row per feed item: its title, and its description below.
 */
public class ItemsAdapter extends BaseAdapter {

	/**
	 * Kept by reference, so clean() also empties the caller's list.
	 */
	private ArrayList<Item> mItems;

	private LayoutInflater mInflater;

	public ItemsAdapter(Context c, ArrayList<Item> aItems) {
		mItems = aItems;
		mInflater = LayoutInflater.from(c);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids follow the rows and not the items once the list
		// changes.
		return position;
	}

	public void clean() {
		mItems.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has the two-line layout, so only inflation is skipped; both texts
		// are always reset for the new position.
		View layoutItem = convertView;
		if (layoutItem == null) {
			// attachToRoot is false because the ListView adds the row itself.
			layoutItem = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		((TextView) layoutItem.findViewById(android.R.id.text1)).setText(mItems.get(position).getTitle());
		((TextView) layoutItem.findViewById(android.R.id.text2)).setText(mItems.get(position).getDescription());
		return layoutItem;
	}
}
