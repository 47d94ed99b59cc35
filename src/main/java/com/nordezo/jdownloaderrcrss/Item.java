package com.nordezo.jdownloaderrcrss;

/**
 * Holder for one feed entry's title, description and link. Every field is null until set.
 */
public class Item{
	String mtitle;
	String mdescription;
	String mlink;

	/**
	 * Item title
	 * @return String
	 */
	public String getTitle() {
		return mtitle;
	}

	/**
	 * Define item title
	 * @param title
	 */
	public void setTitle(String title) {
		this.mtitle = title;
	}

	/**
	 * Item description
	 * @return String
	 */
	public String getDescription() {
		return mdescription;
	}
	/**
	 * Define item description
	 * @param mdescription
	 */
	public void setDescription(String mdescription) {
		this.mdescription = mdescription;
	}
	/**
	 * Item link
	 * @return String
	 */
	public String getLink() {
		return mlink;
	}
	/**
	 * Define item link
	 * @param link
	 */
	public void setLink(String link) {
		this.mlink = link;
	}
}
