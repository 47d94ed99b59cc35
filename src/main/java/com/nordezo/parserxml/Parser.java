/*
 * Does all its work in the constructor: it builds a namespace-aware SAX reader, streams the URL
 * into SaxItemsHandler and keeps the handler's Items for getItems(). The network read runs on the
 * calling thread, and a failed call leaves no partial result.
 */
package com.nordezo.parserxml;

import com.nordezo.jdownloaderrcrss.Items;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Fetches an RSS feed and parses its items with SaxItemsHandler. Any fetch or parse failure is
 * thrown from the constructor.
 */
public class Parser {
	private Items mItems;

	public Parser(String url) throws Exception {
		// SaxItemsHandler matches local names, which only a namespace-aware parser reports.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		SaxItemsHandler handler = new SaxItemsHandler();
		xr.setContentHandler(handler);

		InputStream in = new URL(url).openStream();
		try {
			xr.parse(new InputSource(in));
		} finally {
			// Closing in finally releases the stream even when parse throws.
			in.close();
		}
		mItems = handler.getItems();
	}

	public Items getItems() {
		return mItems;
	}
}
