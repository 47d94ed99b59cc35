/*
 * Collects the item entries of an RSS document into an Items list while a SAX parser streams it.
 * startElement opens a new Item on each item tag and resets the text buffer, characters appends
 * text chunks, and endElement copies the buffer into the open Item's title, description or link,
 * adding the Item when its item tag closes. getItems is meant to be read once parsing has
 * finished.
 */
package com.nordezo.parserxml;

import com.nordezo.jdownloaderrcrss.Item;
import com.nordezo.jdownloaderrcrss.Items;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxItemsHandler extends DefaultHandler {
	private static String TAG = SaxItemsHandler.class.getSimpleName();
	private static final String TAG_ITEMS = "channel";
	private static final String TAG_ITEM = "item";
	/**
	 * Starts empty, so a feed with no items yields an empty list rather than null.
	 */
	private Items mItems = new Items();
	/**
	 * Non-null only between an item's start and end tags, which keeps the channel's own title and
	 * link out of the results.
	 */
	private Item mItem = null;
	private Attributes mCurrentAttList = null;
	private String currentTag = null;
	private String currentCharacters = null;

	public Items getItems() {
		return mItems;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (currentTag != null) {
			// SAX may split one text node across several calls, so chunks are joined, e.g. "abc"
			// then "def" gives "abcdef".
			if(currentCharacters == null) {
				currentCharacters = new String(ch, start, length);
			} else {
				currentCharacters += new String(ch, start, length);
			}
		}
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void endElement(String nameSpaceURI, String localName, String rawName)
			throws SAXException {
		if (mItem != null) {
			if (localName.equalsIgnoreCase("title")) {
				// Set even when no text arrived, so an empty title element leaves the title null.
				mItem.setTitle(currentCharacters);
			} else if (localName.equalsIgnoreCase("description")) {
				if (currentCharacters != null) {
					// strip HTML markup from the description
					Document doc = Jsoup.parse(currentCharacters);
					currentCharacters = doc.text();
					mItem.setDescription(currentCharacters);
				}
			} else if (localName.equalsIgnoreCase("link")) {
				if (currentCharacters != null) {
					mItem.setLink(currentCharacters.trim());
				}
			} 
			else if (localName.equalsIgnoreCase(TAG_ITEM)) {
				mItems.add(mItem);
				mItem = null;
			} 
			// Reset only inside an item; outside one, the next startElement clears the buffer
			// instead.
			currentTag = null;
			currentCharacters=null;
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		currentTag=localName;
		currentCharacters = null;
		if(localName.equalsIgnoreCase(TAG_ITEMS)) {
			// the channel element itself is not collected
		} else if (localName.equalsIgnoreCase(TAG_ITEM)) {
			mItem = new Item();
			mCurrentAttList = atts;
		}
	}
}
