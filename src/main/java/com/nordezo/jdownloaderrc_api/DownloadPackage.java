/*
 * Serializable record of one download package: its summary values kept as strings exactly as set,
 * plus the list of PackageInfo entries for its files. Callers fill it through the setters and
 * addPackageInfo, and the adapters read it back, parsing the percent string themselves.
 * Serializing it needs every PackageInfo in the list to be serializable as well.
 */
package com.nordezo.jdownloaderrc_api;

import java.io.Serializable;
import java.util.ArrayList;

public class DownloadPackage implements Serializable{

	/**
     * ID Série
     */
    private static final long serialVersionUID = 1L;

	/**
	 * Each value is stored as text with no parsing or checking; a percent such as "45,6" keeps its
	 * comma until an adapter converts it for display.
	 */
	private String mpackage_name;
	private String mpackage_size;
	private String mpackage_loaded;
	private String mpackage_percent;
	private String mpackage_speed;
	private String mpackage_eta;
	private String mpackage_linksinprogress;
	private String mpackage_linkstotal;
	private String mpackage_todo;

	// stockage des fichiers.
	private ArrayList <PackageInfo> mpackageinfos = new ArrayList<PackageInfo>();
	
	/**
	 * Appends in call order and keeps duplicates.
	 */
	public void addPackageInfo( PackageInfo mpackageinfo) {
		mpackageinfos.add(mpackageinfo);
	}

	/**
	 * Returns the internal list itself, so additions or removals made through it change this
	 * package.
	 */
	public ArrayList <PackageInfo> getPackagesInfo() {
		return mpackageinfos;
	}

	/**
	 * Indexes the file list directly; an index outside 0 to size minus 1 throws
	 * IndexOutOfBoundsException.
	 */
	public PackageInfo getFile(int i) {
		return mpackageinfos.get(i);
	}

	public String getPackageEta() {
		return mpackage_eta;
	}
	public void setPackageEta(String pEta) {
		mpackage_eta = pEta;
	}

	public String getPackageLinksinprogress() {
		return mpackage_linksinprogress;
	}
	public void setPackageLinksinprogress(String pLinksinprogress) {
		mpackage_linksinprogress = pLinksinprogress;
	}

	public String getPackageLinkstotal() {
		return mpackage_linkstotal;
	}
	public void setPackageLinkstotal(String pLinkstotal) {
		mpackage_linkstotal = pLinkstotal;
	}

	public String getPackageLoaded() {
		return mpackage_loaded;
	}
	public void setPackageLoaded(String mpackageLoaded) {
		mpackage_loaded = mpackageLoaded;
	}

	public String getPackageName() {
		return mpackage_name;
	}
	public void setPackageName(String mpackageName) {
		mpackage_name = mpackageName;
	}

	public String getPackagePercent() {
		return mpackage_percent;
	}
	public void setPackagePercent (String mpackagePercent) {
		mpackage_percent = mpackagePercent;
	}

	public String getPackageSize() {
		return mpackage_size;
	}
	public void setPackageSize(String mpackageSize) {
		mpackage_size = mpackageSize;
	}

	public String getPackageSpeed() {
		return mpackage_speed;
	}
	public void setPackageSpeed(String mpackageSpeed) {
		mpackage_speed = mpackageSpeed;
	}

	public String getPackageTodo() {
		return mpackage_todo;
	}
	public void setPackageTodo(String mpackageTodo) {
		mpackage_todo = mpackageTodo;
	}
	
}
