/*
 * Builds a Package from XML through SAX events. Each PACKAGE element starts a new DownloadPackage
 * filled from its attributes, and each FILE element becomes a PackageInfo attached to the most
 * recent PACKAGE. A package joins the result only when the next PACKAGE starts or the document
 * ends, since endElement does nothing. Call getPackage after the parse; startDocument replaces the
 * result, so one handler can serve several parses.
 */
package com.nordezo.jdownloaderrc_api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxPackageHandler	extends DefaultHandler{

	private static final String TAG = "SaxPackageHandler";
	private Package mPackages = new Package();
	/**
	 * The package now being filled. FILE elements are attached here, so every FILE needs a PACKAGE
	 * before it in the document.
	 */
	private DownloadPackage mDownloadPackage = null;
	private PackageInfo mPackageInfo = null;
	private Attributes mCurrentAttList = null;

	/**
	 * Compared with equalsIgnoreCase against localName, so "package" or "Package" match as well; a
	 * subclass can set other element names.
	 */
	protected String TAG_PACKAGE = "PACKAGE";
	protected String TAG_FILE = "FILE";


	public Package getPackage() {
		return mPackages;
	}

	@Override
	public void startDocument() throws SAXException {
		// Start each parse with an empty result and no package left from the last parse.
		mPackages = new Package();
		mDownloadPackage = null;
	}

	@Override
	public void endDocument() throws SAXException {
		// Adds the last package, since no later PACKAGE start will add it.
		if (mDownloadPackage != null) mPackages.addPackage(mDownloadPackage);
	}

	@Override
	public void startElement(String namespaceURI,
			String localName,
			String qName,
			Attributes list)
	throws SAXException
	{
		if (localName.equalsIgnoreCase(TAG_PACKAGE)) {

			// Nesting is ignored: in <PACKAGE a><FILE/></PACKAGE><FILE/><PACKAGE b>, both files go
			// to a, and a is added here when b starts.
			if (mDownloadPackage != null) mPackages.addPackage(mDownloadPackage);

			mDownloadPackage = new DownloadPackage();
			mCurrentAttList = list;
			// Attribute names are matched ignoring case, and unknown names are skipped. Two names
			// that differ only in case set the same field, and the later one wins.
			for (int i=0; i<mCurrentAttList.getLength(); i++) {

				String aName = mCurrentAttList.getLocalName(i);
				String value = mCurrentAttList.getValue(i);

				if (aName.equalsIgnoreCase("package_ETA")) {
					mDownloadPackage.setPackageEta(value);
				}
				else if (aName.equalsIgnoreCase("package_linksinprogress")) {
					mDownloadPackage.setPackageLinksinprogress(value);
				}
				else if (aName.equalsIgnoreCase("package_linkstotal" )){
					mDownloadPackage.setPackageLinkstotal(value);
				}
				else if (aName.equalsIgnoreCase("package_loaded" )){
					mDownloadPackage.setPackageLoaded(value);
				}
				else if (aName.equalsIgnoreCase("package_name" )){
					mDownloadPackage.setPackageName(value);
				}
				else if (aName.equalsIgnoreCase("package_percent" )){
					mDownloadPackage.setPackagePercent(value);
				}
				else if (aName.equalsIgnoreCase("package_size" )){
					mDownloadPackage.setPackageSize(value);
				}
				else if (aName.equalsIgnoreCase("package_speed" )){
					mDownloadPackage.setPackageSpeed(value);
				}
				else if (aName.equalsIgnoreCase("package_todo" )){
					mDownloadPackage.setPackageTodo(value);
				}

			}

		}
		else if (localName.equalsIgnoreCase(TAG_FILE)) {


			mPackageInfo = new PackageInfo();
			mCurrentAttList = list;
			for (int i=0; i<mCurrentAttList.getLength(); i++) {

				String aName = mCurrentAttList.getLocalName(i);
				String value = mCurrentAttList.getValue(i);

				if (aName.equalsIgnoreCase("file_hoster")) {
					mPackageInfo.setFilehoster(value);
				}
				else if (aName.equalsIgnoreCase("file_name")) {
					mPackageInfo.setFilename(value);
				}
				else if (aName.equalsIgnoreCase("file_package")) {
					mPackageInfo.setPackage(value);
				}
				else if (aName.equalsIgnoreCase("file_percent")) {
					mPackageInfo.setPercent(value);
				}
				else if (aName.equalsIgnoreCase("file_speed")) {
					mPackageInfo.setSpeed(value);
				}
				else if (aName.equalsIgnoreCase("file_status")) {
					mPackageInfo.setStatus(value);
				}

			}
			if (mPackageInfo != null) mDownloadPackage.addPackageInfo(mPackageInfo);
			mPackageInfo = null;
		}
	}

	@Override
	 public void endElement(java.lang.String uri,
             java.lang.String localName,
             java.lang.String qName)
throws SAXException
{
}



}
