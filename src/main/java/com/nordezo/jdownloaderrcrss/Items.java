/*
 * Wraps a list of Item objects; getItems hands out the live list, not a copy, so changes made
 * through it show in size and getItem.
 */
package com.nordezo.jdownloaderrcrss;

import java.util.ArrayList;

public class Items {
	private ArrayList<Item> mItems = new ArrayList<Item>();

	public int size() {
		return mItems.size();
	}

	public void add(Item item) {
		mItems.add(item);
	}

	public ArrayList<Item> getItems() {
		return mItems;
	}

	public Item getItem(int i) {
		return mItems.get(i);
	}
}
